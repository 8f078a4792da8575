/*
 * Shows a radio playlist in a list with play, pause and stop controls and sends every playback
 * request to AudioService as an intent, while AudioService reports back through local broadcasts
 * that AudioServiceReceiver turns into title, time, button and list updates. The playlist is
 * either built at once from resource arrays in onCreate or requested from
 * Radio75841_PlaylistManager, whose loaded or expanded result arrives as a broadcast in
 * PlaylistManagerReceiver and is then handed to the bound service through syncServicePlaylist and
 * refreshAdapter. Binding and receiver registration happen in onStart and are undone in onStop. A
 * track's context menu uses its group id to pick the action and its item id to carry the track
 * position, leading to a track info dialog filled by a background loader, a share intent, cache
 * work, or a two-step permission flow (system write settings, then storage) before
 * SetRingtoneService is started.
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

public class Radio75841 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; in this class it is used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so they only hear broadcasts sent through the in-process LocalBroadcastManager,
     * not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Bundle key for statusText, written in onSaveInstanceState and read back in onCreate so the
     * controls title survives recreation.
     */
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * Intent extra read only on a fresh launch (no saved state) to pick a track index to start
     * automatically; -1 means none.
     */
    private final static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Bundle key under which lastBadUrl is saved and restored, so a stream that failed to give
     * info is not queried again after rotation.
     */
    static final String LAST_BAD_URL_KEY = "LastBad7Html";

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each once and onPrepareDialog
     * refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts the track info loader, because onPrepareDialog
     * launches the task for pendingTrackItem.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Group id for the track info item; onContextItemSelected tests it before the switch, so it
     * must not equal any other group id below.
     */
    private static final int MENU_GROUP_LIST = 6;
    /**
     * Holds the playlist rows; its adapter is created lazily in refreshAdapter and is notified
     * after most state changes so row states are redrawn.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreScrollPosition to store and restore the first fully
     * visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Context menu group ids choose the action, and each item id is the track's playlist position
     * (see onCreateItemContextMenu). The group ids must stay distinct from each other. Ringtone,
     * notification and alarm also double as permission request codes, so they must stay 1, 2 and 3
     * and differ from REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * onCreateItemContextMenu adds none of these cache groups, but onContextItemSelected still
     * acts on them, so any menu item in these groups must carry the track position as its item id.
     */
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Both list play groups run the same path, playTrack on the given position.
     */
    private static final int MENU_GROUP_LIST_PLAY = 14;
    private static final int MENU_GROUP_LIST_PLAY_HOLD = 15;

    /**
     * Pause and stop act only when the service is playing this playlist and the position is the
     * current track.
     */
    private static final int MENU_GROUP_PLAYER_PAUSE = 16;
    private static final int MENU_GROUP_PLAYER_STOP = 17;

    /**
     * Clears the saved resume position for a track, stopping playback first if it is the current
     * one.
     */
    private static final int MENU_GROUP_RESET_RESUME = 18;

    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult; it must differ from 1, 2 and 3, which are used for runtime permission
     * requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share paths pass it to AppNameProvider.
     */
    int appNameId = -1;

    /**
     * Pending sound action (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * dialogs; -1 means nothing is pending, and every denial, cancel or completion resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for a permission result, paired with
     * permissionRequestCode and reset to -1 together with it.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created lazily by showMessage and reused, so a new message replaces the text of the existing
     * toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Background color from the toolbar swatch, applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Starting values only; applyThemeColor, which onCreate calls, overwrites both from the
     * toolbar theme or an explicit color.
     */
    private int themeTextColor = -536870913;
    private int themeAltColor = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; onStart and
     * playTrack read it to avoid binding twice.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a bind that is still connecting is
     * not started again and is still unbound.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches read both when the context menu is built and when its items are handled;
     * with these values only the share item is offered among them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Whether share is shown as a toolbar action or removed from the menu.
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver is null while unregistered; onStart creates and registers any that are null,
     * and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most code checks it
     * for null because actions can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Set to true when the system retains state for a configuration change and reset to false in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so loader callbacks can post dialog changes
     * back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is compared with
     * the "no track" string when playback stops.
     */
    private String statusText;
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once both the playlist and the service are ready; consumed once by
     * onServiceConnected or refreshAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start when
     * the service and playlist are both available, and is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays need expansion by the playlist manager; then the list arrives
     * asynchronously and is saved and reloaded around stops and restarts.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefresh;
    /**
     * Refresh item whose action view is expanded while the manager expands the playlist; null when
     * the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is showing; it is cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Scroll offset of the info dialog, saved from the live view and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Fields shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * May be replaced by the service's own instance in onServiceConnected, or by a loaded list
     * from the playlist manager, so do not cache references to it elsewhere.
     */
    private Playlist playlist;
    private CacheBinding serviceHandle;

    /**
     * Inflated once in onCreateDialog and reused each time onPrepareDialog fills the dialog.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown and cleared when
     * info arrives or the load is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Written from the loader's error callback and read on the main thread, hence volatile.
     */
    volatile String lastBadUrl;
    /**
     * Set by cacheConnection; when cacheService is null the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;


    // controls
    private SeekBar seekBar;
    /**
     * Controls looked up by id on first use; onStop nulls seekBar and trackTitleView so they are
     * looked up again later.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with this activity's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may return null, so the checks
            // below test audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Called first so the title, time and buttons reflect playback that was already
            // running before this activity bound.
            updateNowPlaying();

            // A track paused in this playlist makes the current time blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing is reconciled until both a playlist and a service exist; if the playlist
            // arrives later, PlaylistManagerReceiver and refreshAdapter do this work.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list is either adopted or left alone; an empty or missing
                // one is replaced by this activity's list in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs compares list identity, not object identity. When the lists match,
                    // the adapter is also switched to the service's instance, so index and state
                    // changes made by the service show in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist instance from now on.
                        playlist = servicePlaylist;
                        // Same player type value that every play intent here sends as PLAYER_TYPE.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } // if on aligned playlists...
                } else {
                    // The service has no usable list, so it takes this one; playback does not
                    // start until a play request arrives.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } // service has a playlist?

                // An explicit track from the launch intent wins over the default start; for
                // example autoPlayTrack 4 plays index 4 and clears both flags, and the return
                // skips the track 0 start.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launch with no explicit track: start from the first track once, then clear
                // the flag so reconnecting does not restart it.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                } // if auto start
            } // if have playlist and service

        } // onServiceConnected();


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; the service reference stays until onDestroy.
            audioBound = false;
        } // onServiceDisconnected();


    }; // audioConnection


    /**
     * Connects to the cache service and tells it which cache file to use and which one to preload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // selectCache runs before preload so the preload goes into the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Radio75841_cache.dat");
        } // onServiceConnected();


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the handle tied to the lost cache connection.
            serviceHandle = null;
        } // onServiceDisconnected();

    }; // cacheConnection


    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time, so while paused the time flashes on and off;
        // it does nothing if the time view was never found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }); // blinker


    /**
     * Updates the seek bar and time text from the service position, then reposts itself every 1000
     * ms while playing; onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Without a service nothing is updated and nothing is reposted, so the loop ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00 instead
                    // of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repeat is tied to isPlaying, so pausing or stopping ends the loop after
                    // one more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    } // still playing?
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    } // if still playing
                } // if no seek bar
            } // if have service
        } // run();

    }; // progressRunnable


    /**
     * Back from the system write-settings screen; the code re-checks canWriteSettings rather than
     * reading resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; other codes just reach the base class.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // Granted: continue with the storage permission step for the action and track saved
            // before leaving.
            if (canWriteSettings()) {
                // Both values must still be set; they were stored by
                // requestWriteSettingsPermission and are -1 if that flow was cancelled.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                } // if have pending reason and track index
            } else { // permission denied
                // Denied: forget the pending action so a later result cannot act on a stale track.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            } // if can write settings now
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult()


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()


    /**
     * Routes the control buttons; play, pause and stop go to the service as intents, while
     * previous and next either drive the service or just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int viewId = view.getId();
        // Play hands the service this playlist and asks it to play the current index, or 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with the playlist on index 2 the intent carries TRACK_INDEX 2; with no
                // playlist it carries 0.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } // if have audioService
        } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if not null audioService?
            } else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    } // if not null audioService?
                } else if (viewId == R.id.prev) {
                        // When the service plays this list, the service moves to the previous
                        // track; otherwise only the playlist index moves and the list is redrawn,
                        // with no playback.
                        if (isPlayingThisPlaylist()) {
                            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            // Without a playlist there is nothing to move, so the user gets an
                            // error toast.
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } // if active in player?
                    } else if (viewId == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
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
                            } // active in player?
                        } else if (viewId == R.id.indicator_shuffle) {
                            // Toggles between the two shuffle modes, taking the current one from
                            // resolvePlaylistMode, which prefers the saved preference.
                            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                            } else {
                                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                            } // if shuffle is currently on?
                        } else if (viewId == R.id.indicator_repeat) {
                            // A null repeat mode or no playlist counts as OFF, so the first tap
                            // then selects ONE_TRACK.
                            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                            // a toast naming the new mode.
                            switch (repeatMode) {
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
                            } // switch repeat mode
                        } // switch on view


    } // onClick()


    /**
     * Tapping a row plays that position.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // onItemClick();


    /**
     * Builds the per-track menu; every item uses the track position as its item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing playlist produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return; // no position and track index to work with
        }

        // The track info item needs an item to load, so it is only added when one exists;
        // otherwise the generic title is used.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_LIST, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone also needs a telephony-capable device, so the item is hidden on
        // devices with no phone type.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    } // onCreateItemContextMenu()


    /**
     * Dispatches context items by group id, using the item id as the playlist position; groups not
     * handled here go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means no track position was attached, so the item is not ours to handle.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } // if no position

        // The track info group is checked first because it returns early and never reaches the
        // analytics logging.
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_LIST) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // pendingTrackItem must be set before showDialog, since onPrepareDialog reads
                    // it to start the loader.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                } // if have item
            } // if playlist
            return true;
        } // if track info

        // Set only by the play paths, so only those record an analytics event.
        boolean logEvent = false;
        Intent intent;
        switch (groupId) {
            // The three sound groups share one flow: the group id is the reason code, write
            // settings is checked first (it always passes below API 23), then
            // setRingtoneWithPermission handles storage permission.
            case MENU_GROUP_RINGTONE:
                // Each action is checked again here in case a menu item exists while its feature
                // flag is off.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                break;

            // Shares text describing the chosen track; errors are shown as toasts and no chooser
            // is started in that case.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // formatListeningTo wraps the item in the listening_to string; the app
                            // name fallback covers an empty result.
                            String text = formatListeningTo(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameId));
                            } // if nothing to say!
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } // if have item
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if playlist
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads the track and asks the cache to start playback when done, passing a
            // ready-made play request for that moment.
            case MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be cached; others are
                    // silently ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // an existing one and keep its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names AudioService directly and carries everything
                        // needed to play later without this activity: position, player type,
                        // playlist id, manager prefix and title.
                        Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75841_PlaylistManager.getPrefix());
                        // The title extra is sent only when non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload this playlist from its
                        // saved JSON file if needed; it also gets its own request code.
                        Intent loadIntent = Radio75841_PlaylistManager.createLoadIntent(this,
                                "Radio75841_playlist.json");
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // If no PendingIntent can be made, the user sees an error and nothing is
                        // downloaded.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY true and the play intent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            } // if cache service bound
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } // if have pending intent
                    } // if cacheable
                } // if playlist
                break;

            // Download only, no playback, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same rule as the play path: live streams and non-downloadable items are
                    // skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        } // if cache service bound
                    } // if cacheable
                } // if playlist
                break;

            // Cancel needs a bound cache service; there is no intent fallback, so without one the
            // item is ignored.
            case MENU_GROUP_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both list play groups just play the position and are logged.
            case MENU_GROUP_LIST_PLAY:
            case MENU_GROUP_LIST_PLAY_HOLD:
                playTrack(position);
                logEvent = true;
                break;

            // The checks ensure the service is on this list and this track, so pausing a row never
            // pauses a different track.
            case MENU_GROUP_PLAYER_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Same guard as pause; a stop for a track that is not current is ignored.
            case MENU_GROUP_PLAYER_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the stored resume position to 0 for the track at this position.
            case MENU_GROUP_RESET_RESUME:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track playback is stopped first, then its saved progress is
                    // zeroed if the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // For any other track only the stored progress is reset; without a cache
                        // service nothing changes and the list is not redrawn.
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } // if current track
                    // Redraw only when something changed, so rows show the new progress state.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } // if list needs to show new state
                }
                break;

            // Deletes the cached file, through the bound service or a DELETE intent to
            // AudioCacheService.
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        } // if cache service bound
                    }
                }
                break;

            // Unknown groups go to the base class; handled groups always return true even when
            // their guards did nothing.
            default:
                return super.onContextItemSelected(item);
        } // switch on group

        // Only play requests reach here with logEvent set.
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    } // onContextItemSelected()


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75841_activity_title);
    } // getActivityTitleForAnalytics();


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    } // getActivityTypeForAnalytics();


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()


    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity()


    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    } // isParentReachable();


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()


    /**
     * Sets up the controls and list, restores saved state, decides auto play, then either builds
     * the playlist or asks the manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the layout views used below can be looked up.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75841_activity_title);

        // Hook up the radio controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; without the stub the activity runs with no controls
        // bar.
        if (viewStub != null) {
            // Controls layout inflated in place of the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            View layout = viewStub.inflate();
            // If inflation returned nothing, the stub is hidden so no empty space is left.
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            } // if control layout not loaded
        } // if control stub exists

        // Hook up the buttons.
        if (playButton == null) {
            // The buttons may already exist from an earlier lookup, so each is fetched only if
            // still null; this activity handles all their clicks in onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        } // if button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // if button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        } // if button

        // The list view must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance, used by the share fallbacks.
        if (appNameId == -1) {
            appNameId = AppNameProvider.getAppNameId(this);
        }

        // Records whether an info load was in progress before recreation; it affects the max age
        // chosen for loading below.
        boolean showingInfo = false;
        // Restoring after recreation: dialog state, the failing stream URL, info fields, status
        // text and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
            // A non-null item means the progress dialog was loading info when the activity was
            // recreated.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            } // if getting
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is pushed back into the title view right away, before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            } // if have status text
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if resuming

        // Stays false when there is no intent.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The explicit track is honored only on a fresh launch, so rotating does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } // if intent

        // Default start is skipped after recreation and when launched from the notification, where
        // playback is already under way.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, likely for an earlier instance, no new
        // request is made; its result arrives as a broadcast to this instance's receiver.
        boolean alreadyBusy = Radio75841_PlaylistManager.isLoadingOrExpanding(this);
        if (!alreadyBusy) { // not loading or expanding the list already...
            // Checks the track type and file arrays to see whether the list must be expanded by
            // the manager instead of built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75841_track_types, R.array.Radio75841_track_files);
            if (playlistExpandable) { // should expand on demand instead of the default playlist
                // Expandable lists get the refresh action.
                needRefresh = true;
                // Max age is 0 ms while track info is shown or loading, otherwise 86400000 ms (one
                // day); a fresh launch without a dialog therefore passes one day.
                long maxAgeMilliseconds = (showingTrackInfo || showingInfo ? 0 : 86400000);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built right away from the four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio75841/radio_playlist_0";
                builder = builder.addTracks(this,
                        R.array.Radio75841_track_files,
                        R.array.Radio75841_track_titles,
                        R.array.Radio75841_track_descriptions,
                        R.array.Radio75841_track_types);
                // Mode values: saved shuffle preference, repeat always OFF for a new list.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // The service is not bound yet here, so refreshAdapter only creates the adapter;
                // auto play waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            } // if expand via list files or predefined list
        } else { // already expanding...
            // A fresh instance recomputes the flags; a restored one keeps the ones read from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75841_track_types, R.array.Radio75841_track_files);
                needRefresh = playlistExpandable;
            } // if fresh instance
            // Expansion in progress: show progress now, or defer it until the menu exists.
            if (Radio75841_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            } // if expanding
        } // if not busy with loading or expanding

        // Volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad container filled by AdHelper; it is refilled in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Current rotation of the default display is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        } // if display

        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    } // onCreate()


    /**
     * Builds the managed dialogs once; the platform reuses them until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Only the two track info ids are built here; other ids go to the base class.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info layout is kept in trackInfoView so onPrepareDialog can fill it each
                // time.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            // Indeterminate progress shown while a loader fetches track info.
            case DIALOG_PROGRESS_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling stops the loader, forgets the pending item, and removes the
                        // dialog so it is rebuilt fresh next time; if no task exists the cancel
                        // does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        } // if getting info
                    } // onCancel();

                }); // setOnCancelListener();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch on id
        return dialog;
    } // onCreateDialog()


    /**
     * Inflates the options menu, sets up the share and refresh items, and starts refresh progress
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                } // if item
            } // if item
        } else { // no share from the menu
            menu.removeItem(R.id.share);
        } // if share from menu
        // The refresh item is kept and remembered only when a refresh is possible.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested earlier could not be shown without the item, so it is started
            // now.
            if (progressWhenReady) {
                startRefreshProgress();
            } // if need to show progress
        } else {
            // Without a refresh item startRefreshProgress only records a pending request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // if refresh action is needed
        // The base overload is given the already inflated menu.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    } // onCreateOptionsMenu()


    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    } // onDelayedAdLoad();


    /**
     * Cleans up info loading and drops the service reference before the base class finishes
     * destruction.
     */
    @Override
    public void onDestroy() {
        // The running loader is cancelled so its result no longer has a task to report to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // if getting track info
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy();


    /**
     * Handles options items; items left unhandled here fall back to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        switch (id) {
            // Builds share text from what is playing; example: service title "Song" with a remote
            // current item gives the listening_to text for "Song", then a space and the item's
            // uri.
            case R.id.share:
                String text = "";
                // The service's now playing text is used only when it is set and is not the "no
                // track" placeholder.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        } // if have a real title
                    } // if there's a title
                    // Only remote items add their uri, since local or asset paths are not useful
                    // to others.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        } // if something already
                        text += audioItem.uri;
                    } // if current item
                } else if (playlist != null) {
                    // Without a playing service, the playlist's current track is used if one is
                    // selected.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        text = formatListeningTo(playlist.getCurrentItem());
                    } // if have a current track
                } // if audio
                // If nothing could be described, the app name fills the listening_to text.
                if (text.length() == 0) {
                    String appName = AppNameProvider.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                } // if nothing to say!
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // Shuffle items update the mode silently (no toast) and still pass to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat items need a playlist; without one the item passes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                } // if have a playlist
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                } // if have a playlist
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                } // if have a playlist
                break;

            // Jumping to the current track only shows the no-current-track toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Scroll state is saved first so the list can return to the same row after the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Stops the service through an intent, like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if not null audioService?
                break;

            default:
                handled = false;
                break;
        } // switch on menu item Id
        // The base class is consulted only when this switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected()


    /**
     * Saves scroll and playback state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // saveListState writes before configChanging is reset.
        saveListState();
        configChanging = false;
    } // onPause()


    /**
     * Fills the track info dialog from the stored fields, or starts loading info for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (DIALOG_TRACK_INFO) :
                // Fields are only applied while info is meant to be shown and the layout exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title shows the track_has_no_title string.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        } // if no title
                        textView.setText(title);
                    } // if textView

                    View heading;
                    View line;

                    // Artist, album, year, trackShoutcast and description each have a heading, a
                    // divider and a text view, all shown when the field is non-empty and all set
                    // to GONE otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        } // if line
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        } // if textView
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        } // if line
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if textView
                    } // if have an artist

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        } // if line
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        } // if textView
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        } // if line
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if textView
                    } // if there's an album?

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        } // if line
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        } // if textView
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        } // if line
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if textView
                    } // if we have a year for the track

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        } // if line
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        } // if textView
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        } // if line
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if textView
                    } // if have Shoutcast info?

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        } // if line
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied inside a posted runnable, because
                            // scrolling before the dialog is laid out would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            } // if scrollView
                        } // if textView
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        } // if heading
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        } // if line
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // if textView
                    } // if have description?
                } // if infoView
                break;

            case (DIALOG_PROGRESS_TRACK_INFO) :
                // Picks a loader by item kind: live streams use StreamInfoTask, assets
                // AssetInfoTask and other items RemoteInfoTask; all report to showTrackInfo.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried for stream info unless this URL just failed.
                    if (item.type.isLiveStream()) {
                        // After stream X failed, lastBadUrl is X, so the next request for X skips
                        // the network and shows empty info at once.
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError() {
                                    // The failing stream is remembered, so it is not queried again.
                                    lastBadUrl = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            // The task is stored before execute so cancelling the dialog can stop
                            // it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else { // URL already known to be bad
                            // Known bad URL: the dialog is replaced by an info dialog with no
                            // stream details.
                            showTrackInfo(item, StreamInfo.empty());
                        } // if not a "bad URL"
                    } else { // not a stream
                        pendingTrackItem = item;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset tracks are read through a file descriptor from the app's assets.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // Assets may sit in the playlist's folder.
                                String assetName = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String filePath = (assetName != null && !"".equals(assetName)) ? assetName + "/" + fileName : fileName;
                                // openFd can throw before the task starts, which the catch below
                                // handles.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // On failure the loader state is cleared and the info dialog is
                                // shown with empty details, posted so it runs after this prepare
                                // call finishes.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                } // if we still have a handler
                            } // try asset
                        } else {
                            // Any other item is fetched remotely by its uri.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } // if local or remote track
                    } // if not a stream
                } else {
                    // With nothing to load (for example after recreation without a pending item),
                    // the progress dialog is removed in a posted runnable, after the current show
                    // completes.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }

                        }); // removeDialog() later
                    } // if have a handler
                } // if pending track info
                break;

            default:
                break;
        } // switch on id
    } // onPrepareDialog()


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()


    /**
     * Result of a storage permission request; request codes 1, 2 and 3 are the sound reasons
     * passed by setRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // grantResults can be empty if the request was interrupted, so each case checks its length
        // first.
        switch (requestCode) {
            case 1: // RINGTONE
                // Granted: set the track saved in permissionTrackIndex with the sound type
                // matching the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch on request Id
        // The pending action is cleared after every result, granted or not, so one permission
        // answer cannot trigger a second set.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    } // onRequestPermissionsResult()


    /**
     * Refreshes an expandable playlist when the activity comes back after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable lists were built from resources and need no reload.
        if (playlistExpandable) {
            AdHelper.resume();
            // The manager's status decides the action: expanded lists are expanded again, saved
            // ones are loaded, and other states do nothing.
            PlaylistStatus status = Radio75841_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // The same one-day limit used on a normal launch.
                    long maxAgeMilliseconds = 86400000; // one day
                    loadPlaylist(maxAgeMilliseconds);
                } // if list saved
            } // if expanded already
        } // if expandable
    } // onRestart()


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()


    @Override
    public void onResume() {
        super.onResume();
    } // onResume();


    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()


    /**
     * Saves the info dialog state, the failing URL, the refresh flags and the status text for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate know an info load was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        } // if getting info
        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if scrollView
        } // if showing track info
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    } // onSaveInstanceState();


    /**
     * Binds to AudioService and registers the three receivers each time the activity becomes
     * visible; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference may have changed while the activity was stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags guard against a second bind while one is bound or still connecting.
        if (!audioBound && !bindRequested) { // not bound or in progress
            bindRequested = true;
            // The bind intent names AudioService with the START action and the same player type
            // used for playback.
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; results arrive in
            // audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if not bound already

        // Register for playing state broadcasts from the AudioService.
        if (audioReceiver == null) {
            // Playback state, title, position, track and error broadcasts from AudioService all go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            // Each filter adds the default category; intents without categories still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            } // if have receiver
        } // if receiver to set up

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            } // if have receiver
        } // if receiver to set up

        // Load, save, expand and error broadcasts from the playlist manager, which drive
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            } // if have receiver
        } // if receiver to set up

        // Updates from the service are skipped while audioService is null, and onServiceConnected
        // calls this again once bound.
        updateNowPlaying();
    } // onStart()


    /**
     * Saves an expandable list, cancels sync, unbinds, unregisters receivers and stops UI timers;
     * each step is guarded so calling onStop without a matching onStart is harmless.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since a save started
        // now could overlap that work.
        if (playlistExpandable && !Radio75841_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        } // if playlist is expandable and not busy

        // Cancellation asks the background loop to stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // if sync task running

        // Unbind from the service.
        if (audioBound || bindRequested) {
            // A bind that is still connecting is also unbound, which cancels the pending
            // connection.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        } // if audio bound

        // Unregister the broadcast receivers.
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Nulling the title view makes updateNowPlaying rewrite the title after the next start.
        trackTitleView = null;
        // The progress runnable may be posted on either view, so callbacks are removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Set after its callbacks are removed; the seek bar is looked up again by resetProgress.
        seekBar = null;

        // Collapses refresh progress and stops blinking so no visual state is left running while
        // stopped.
        stopRefreshProgress();
        stopBlinking();
    } // onStop()


    /**
     * Applies the toolbar palette to the controls bar and icons once the base class reports it.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background color was found, so the controls keep their current background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(toolbarColor);
            } // if background
        } // if have a color
        // fgColor may be -1, in which case the theme text color is used.
        applyThemeColor(fgColor);
    } // onToolbarSwatchReady()


    @Override
    protected void onUserLeaveHint() {

    } // onUserLeaveHint()


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()


    /**
     * Used to hide or refuse the ringtone action on devices without telephony.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as unavailable; a missing TelephonyManager is treated as
        // available.
        boolean available = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    } // isPhoneAvailable()


    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks which of the five broadcast types is handled below.
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so this screen never shows a different
            // list's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Applies each playback state to the title, buttons, seek bar and blinking, then
            // redraws the list rows.
            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf throws on null or unknown names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        } // if we have a service
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        } // if seekBar
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position, shows the play button, and clears the title
                    // unless it already shows the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keeping "no track" lets an empty playlist still show that message after
                        // stopping.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            } // if not the "no track" text
                        } // if have status text
                        break;

                    // Playing refreshes everything through updateNowPlaying, which also restarts
                    // the once-a-second progress updates.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                } // switch on playback state name

                // Row states such as the playing marker depend on playback state, so the list is
                // redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if live adapter
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing SEEK_POSITION extra reads as 0, shown as 0:00.
                if (seekBar != null) {
                    int touchPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(touchPos);
                    setCurrentTimeText(TimeFormatter.format(touchPos));
                } else {
                    int touchPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(touchPos));
                } // if seek bar

            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The service's new title is shown, with two exceptions handled below.
                String title = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // While stopped a real title is blanked unless "no track" is showing, the same
                    // rule the Stopped state applies.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            title = "";
                        } // if not the "no track" text
                    } // if Stopped?
                } // if title is null
                setTrackTitle(title);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; without a message the title is left as is.
                String message = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                } // if have a message
            } // if error

        } // onReceive();


    } // class AudioServiceReceiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        } // onReceive();


    } // class AudioCacheServiceReceiver


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
            } // if result intent

        } // onReceive();


    } // class SetRingtoneReceiver


    /**
     * Installs playlists that the manager loaded or expanded, keeps the service in step with them
     * and stops refresh progress when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded from the saved file: the new list replaces the current one, is synced and
            // shown, then saved again.
            if ("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is using this list (or none).
                boolean calledFrom = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) ? true : false;

                // Loaded lists always restart with repeat OFF and the saved or current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                // The manager hands the list over through a static getter, not the intent.
                Playlist loadedPlaylist = Radio75841_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must follow the assignment to playlist, because syncServicePlaylist compares
                    // the service list with the playlist field.
                    syncServicePlaylist(playlist);

                    // refreshAdapter also performs any pending auto play now that the list exists.
                    refreshAdapter();

                    // Resaving refreshes the stored copy with the reset modes.
                    savePlaylist();

                    // calledFrom was computed before playlist was replaced, so it reflects whether
                    // the service was on the old list or had none; only then does the service
                    // switch to the new one.
                    if (calledFrom) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    } // if paused in player
                } // if we have a playlist now

            } else if ("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built by expansion instead.
                expandPlaylist();

            } else if ("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the service is using this list (or none).
                boolean calledFrom = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) ? true : false;

                // Same handling as a load, without saving here, since expandPlaylist already asked
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist loadedPlaylist = Radio75841_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (calledFrom) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } // if we have a playlist now

                // Expansion is over whether or not a list came back, so the spinner stops.
                stopRefreshProgress();
            } else if ("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evronor.manele2015.Radio75841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; other error statuses leave the screen
                // unchanged.
                String statusName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    } // switch on status
                } // if status

            } // if error

        } // onReceive();


    } // class PlaylistManagerReceiver


    /**
     * Background task that reconciles cache records for every playlist track with the files on
     * disk and the player's state, returning whether any record changed so the list can be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Radio75841 activity;

        /**
         * Runs in the background; the result is a Boolean telling onPostExecute whether rows need
         * redrawing.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean needsNotification = false;

            // With no playlist or no bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifiAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // With a service the current track's record is also updated; without one only file
                // state is reconciled.
                if (activity.audioService != null) {
                    // Only when the service plays this same list can its current item match a
                    // playlist row; otherwise an empty item is used so no row matches.
                    boolean matching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = matching ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled each pass so onStop can end it early.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        } // if stopping the loop
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        } // if no item yet
                        String sourceUrl = audioItem.uri;
                        // Marks the row the service is on, used for stale-state and live-state
                        // updates below.
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        // Only tracks the cache already records are reconciled.
                        if (activity.cacheService.isTracked(sourceUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
                            // A pinned record loses its flag unless Wi-Fi is available and its
                            // file exists.
                            if (cacheItem.pinned) {
                                // Example: pinned, file present, no Wi-Fi: the flag is cleared and
                                // the row is marked for redraw.
                                if (!(wifi && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(sourceUrl, false);
                                    needsNotification = true;
                                } // if not cached
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned record is pinned when Wi-Fi is available
                                // and the file exists, otherwise reset to NONE; either way the row
                                // changes.
                                if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(sourceUrl, true);
                                } else { // not cached
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                } // if cached
                                needsNotification = true;
                            } // if pinned or downloaded

                            // The state read from the record before the updates above decides the
                            // next steps.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloadable tracks start downloading when downloads are
                            // allowed; live streams never download.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                } // if not a stream
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!matching || !isCurrent)) {
                                // A record left as PLAYING or STREAMING for a track the service is
                                // not on is marked STOPPED.
                                activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                needsNotification = true;
                            } // if stale playing state
                        } // if we know about this file
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (matching && isCurrent) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused: the record is left unchanged.
                                continue;
                            } // if playing or paused

                            activity.cacheService.setStatus(sourceUrl, newState);
                            needsNotification = true;
                        } // if this is the current item
                    } // for each item
                } else { // no audio service
                    // Without a service, only the pin and download reconciliation runs, using the
                    // same rules.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        } // if stopping the loop
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        } // if no item yet
                        String sourceUrl = audioItem.uri;
                        if (activity.cacheService.isTracked(sourceUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
                            // A pinned record with Wi-Fi and a file on disk is already correct and
                            // is skipped.
                            if (cacheItem.pinned) {
                                if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                } // if cached
                                activity.cacheService.setItemFlag(sourceUrl, false);
                            } else {
                                // Unpinned records that are not downloaded are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } // if not downloaded
                                if (wifi && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(sourceUrl, true);
                                } else {
                                    activity.cacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                } // if cached
                            } // if pinned
                            needsNotification = true;
                        } // if we know about this file
                    } // for each item
                } // if have an audio service
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            } // if we can sync

            // Boxed to Boolean, which onPostExecute casts back.
            return needsNotification;
        } // doInBackground()


        @Override
        protected final void onCancelled() {

        } // onCancelled()


        /**
         * Runs on the main thread and redraws the list only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean needsNotification = (Boolean) arg;
            if (!isCancelled()) {
                if (needsNotification && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // if live adapter
                } // if list needs to show new state
            } // if not cancelled
        } // onPostExecute()


    } // CacheSyncTask class


    /**
     * Example: "Radio" lowercased gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    } // getAnalyticsEventName()


    // Creates the adapter or gives it the current playlist, then handles any pending auto play.
    private void refreshAdapter() {
        // Called before the list exists is a no-op.
        if (recyclerView == null) {
            return;
        } // if no list no refresh

        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls just swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio75841;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else { // have an adapter already
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            } // if have an adapter
        } // if first time for an adapter

        // Restore the last set position if we saved one.
        restoreScrollPosition();

        // Auto play needs both the list and the service; if the service is not bound yet,
        // onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {
            // An explicit track is tried once and then forgotten even if it did not start.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isActive() || (isPaused() && !sameList): an active service always
                // starts it, a paused one only when paused on a different list; example: paused on
                // this same list, nothing starts.
                if (audioService.isActive() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else { // no auto play track
                // No explicit track and no pending default start means nothing to do.
                if (!autoPlayPending) {
                    return;
                } // if auto starting is not pending
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } // if using explicit autoPlayTrack
            // The pending start is cleared after one attempt, whether or not it played.
            autoPlayPending = false;
        } // if have a playlist and audio service

    } // refreshAdapter()


    /**
     * One named preference file for the whole app, unlike saveListState, which uses this
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("com.evronor.manele2015.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    } // getPrefs()


    /**
     * Shuffle mode by priority: saved preference, then the playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        // A stored name must match a ShuffleMode constant, since valueOf throws otherwise.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // With a playlist present its own value is returned as is, without checking the service.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } // if have a service to get the mode from
            } // if have a playlist with a mode to get
        } // if no mode yet
        return shuffleMode;
    } // resolvePlaylistMode()


    /**
     * Sets the shuffle mode on this list and on the service's list (they may be different objects)
     * and saves it so resolvePlaylistMode prefers it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        } // if playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        } // if service playlist
        // commit writes synchronously, so the saved mode is on disk before a later
        // resolvePlaylistMode call.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            } // if editor
        } // if preferences
        // Toggle buttons pass a message; options menu items pass null and stay silent.
        if (message != null && message.length() > 0) {
            showMessage(message);
        } // if there's a message to show
    } // setPlaylistMode()


    /**
     * Applies a repeat mode to the service and this playlist and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        } // if service
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } // if playlist to set on
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            } // if editor
        } // if preferences
        if (message != null && message.length() > 0) {
            showMessage(message);
        } // if there's a message to show
    } // setRepeatMode()


    /**
     * Empty or null messages show nothing.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so its text is replaced for
            // each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // if no toast yet
            if (toast != null) {
                toast.setText(message);
                toast.show();
            } // if toast
        } // if message
    } // showMessage()


    /**
     * Whether this app may change system settings, which setting a ringtone requires.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        // The runtime check exists from API 23; older versions grant the permission at install, so
        // it is treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        } // if checking
        return allowed;
    } // canWriteSettings()


    /**
     * Builds share text: the title, an optional parenthesized album, artist and year, and the uri
     * for remote items, all wrapped in the listening_to string.
     */
    private String formatListeningTo(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                // Example: title "Song", album "Hits", no artist, year "2001" gives "Song (Hits,
                // 2001)"; with only an artist "Artist" it gives "Song (Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist) {
                            audioTitle += ", " + artist;
                        } // if we have both album and artist
                        if (hasYear) {
                            audioTitle += ", " + year;
                        } // if we have a year too
                    } else { // no album
                        if (hasArtist) {
                            audioTitle += artist;
                            if (hasYear) {
                                audioTitle += ", " + year;
                            } // if have both
                        } else { // no artist
                            if (hasYear) {
                                audioTitle += year;
                            } // if have year
                        } // if do or don't have artist
                    } // if do or don't have album
                    audioTitle += ")";
                } // if one of the three

                // Remote items append their uri after a space so the recipient can open the
                // stream.
                if (audioItem.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    } // if need separator
                    audioTitle += audioItem.uri;
                } // if shareable

                message = audioTitle;
            } else {  // no title
                // A track with no title is described by its uri alone; with no uri either, an
                // empty string is wrapped.
                String sourceUrl = audioItem.uri;
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    message = audioItem.uri;
                } // if have a URL
            } // if have a title
        } // if have a track
        // The result is always passed through listening_to, even when empty.
        message = getString(R.string.listening_to, message);
        return message;
    } // formatListeningTo()


    /**
     * False when either the service or the playlist is missing, or when the service holds a
     * different list by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean active = (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return active;
    } // isPlayingThisPlaylist()


    /**
     * True unless url is null or equals the last URL whose stream info failed; only that most
     * recent failure is remembered.
     */
    private boolean isNewBadUrl(String url) {
        boolean isNew = (url != null && !url.equals(lastBadUrl));
        return isNew;
    } // isNewBadUrl()


    /**
     * True only for a non-empty name whose file exists at the path the cache service gives; false
     * without a bound cache service.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    } // isCachedFile()


    /**
     * Asks the playlist manager to load the saved JSON list; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.evronor.manele2015.Radio75841.PlaylistManager.action.LOAD",
                null, this, Radio75841_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75841_playlist.json");
        // Passed through to the manager as the age limit for the saved list.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    } // loadPlaylist()


    /**
     * Asks the playlist manager to expand the resource arrays into a full list and save it; the
     * result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evronor.manele2015.Radio75841.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75841_PlaylistManager.class);
        // An empty list with this playlist's name, modes and owner is built here for the manager
        // to fill.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio75841/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The seed list is handed over through a static setter before the service starts, since
        // the intent carries only resource ids and the file name.
        Radio75841_PlaylistManager.setPlaylist(builder.build());
        // Resource ids of the four parallel arrays; position i in each describes track i.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75841_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75841_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75841_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75841_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75841_playlist.json");
        // Saving is part of the expand request, so the EXPANDED handler does not save again.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshProgress();
    } // expandPlaylist()


    /**
     * Writes the current playlist to the JSON file through the manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.manele2015.Radio75841.PlaylistManager.action.SAVE", null, this,
                Radio75841_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75841_playlist.json");
        // The list is passed through a static setter before startService, because the intent
        // carries only the file name.
        Radio75841_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    } // savePlaylist()


    // Hands the loaded playlist to the service, keeping the current track when the lists match.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds a different list (isSameAs fails), it keeps its own list and index
        // and the method returns early. Only a matching or absent service list is replaced by the
        // loaded one.
        if (audioService != null && loadedPlaylist != null) {
            // With no service list, the loaded list is simply handed to the service below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares Playlist's shared state before the comparisons.
                Playlist.ensureInitialized();
                // matches and isSameAs are separate comparisons; a service list that already
                // matches the playlist field is left to the final handover without any index
                // recovery.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    } // if a different list
                    // The service list's index is trusted only when it points at the item the
                    // service is actually on.
                    int index = servicePlaylist.getCurrentIndex();
                    // Index -1, or an index whose item differs from the service's current item,
                    // triggers a search in the loaded list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is searched by item first, then by uri, so a
                            // reloaded copy with changed fields is still found by address.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            } // if no match so try URL
                        } else {
                            index = -1;
                        } // whether have current item
                    } // if need to find the track
                    // A track not found (-1) leaves the loaded list's own index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    } // if have a track to set
                } // if not the same list
                // The loaded list takes the service's playback state so rows show it as playing or
                // paused.
                loadedPlaylist.playbackState = audioService.getState();
            } // if service has a playlist
            // Runs whether or not the service had a list; the loaded list becomes the service's
            // list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        } // if have a service
    } // syncServicePlaylist()


    /**
     * Plays a playlist position through the service, binding first if the service connection has
     * been lost.
     */
    private void playTrack(int position) {
        // The index is set before the service receives the list, so the service and list agree on
        // the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        } // if playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Both an adapter item at this position and a service are required; otherwise only the
        // index changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play intent carries only the index; the list was given to the service directly
            // above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again and
            // onServiceConnected refreshes the screen.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            } // if not bound
            updateNowPlaying();
        } // if have a track and a service
    } // playTrack()


    /**
     * Refreshes the title, time, progress loop and buttons from the service, only while it is
     * playing this playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view reference is null (first use, after
                // playTrack or after onStop); otherwise title broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } // if title not shown yet
                // -1 means no position, shown as 0:00.
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                } // if playing
            } else {
                setCurrentTimeText("0:00");
            } // if have a current track
            updatePlayPauseButtons(audioService.isPlaying());
        } // if active in player
    } // updateNowPlaying()


    /**
     * Exactly one of play and pause is visible; pause shows only while playing and only when the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        } // if play button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        } // if pause button
    } // updatePlayPauseButtons()


    /**
     * Starts toggling the time visibility through the blink timer.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        } // if blinker
    } // startBlinking()


    /**
     * Stopping requires the time view, so blinking is only stopped when that view exists.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time is forced visible, since blinking may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        } // if blinking is available
    } // stopBlinking()


    /**
     * Zeroes the seek bar and time text, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        } // if seekBar
        setCurrentTimeText("0:00");
    } // resetProgress()


    /**
     * Shows a title in the controls bar and records it as statusText, even when the view cannot be
     * found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle()


    /**
     * Looks up the time view once and then only updates its text.
     */
    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        } // if current text view
    } // setCurrentTimeText()


    /**
     * Saves the first fully visible row, the playback state and the current track into this
     * activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible or the list is empty; that case is stored as
            // 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            // Per-activity preferences, separate from the shared file used for shuffle and repeat.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // Stored by enum name next to the current track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if have a playlist
                    editor.commit();
                } // if editor
            } // if preferences

        } // if layout manager
    } // saveListState()


    /**
     * Scrolls to the row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            } // if have layout manager
        } // if preferences

    } // restoreScrollPosition()


    /**
     * Expands the refresh item's action view, or, if the menu is not created yet, leaves
     * progressWhenReady set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean hidePending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            hidePending = false;
        }
        // True only when the item was missing and progress is still owed.
        progressWhenReady = hidePending;
    } // startRefreshProgress()


    /**
     * Collapses the refresh action view and drops any owed progress request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    } // stopRefreshProgress()


    /**
     * Second permission step: with storage permission granted the sound is set at once; otherwise
     * the request is made, with an explanation first when the platform asks for one.
     */
    private void setRingtoneWithPermission(int reasonCode, int trackIndex) {
        permissionRequestCode = reasonCode;
        permissionTrackIndex = trackIndex;
        // The action and track are stored first so a later permission result knows what to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a dialog explains why before the system
            // prompt is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, so it is the reason code stored above.
                                ActivityCompat.requestPermissions(Radio75841.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining the explanation cancels the pending action.
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }; // clickListener
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }; // cancelListener
                // Explain the permission request before making it.
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed: the system prompt is shown directly with the reason code as
                // its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reasonCode);
            } // if show permission rationale
        } else { // have permission, just do it now
            // Already granted: the reason code picks the sound type and the pending state is
            // cleared right after.
            switch (reasonCode) {
                case 1: // RINGTONE
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // NOTIFICATION
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // ALARM
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // switch on reason code
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } // if we have permission
    } // setRingtoneWithPermission()


    /**
     * First permission step: explains why, then opens the system screen where the user lets this
     * app modify system settings.
     */
    private void requestWriteSettingsPermission(int reasonCode, int trackIndex) {
        permissionRequestCode = reasonCode;
        permissionTrackIndex = trackIndex;
        // The pending action is stored before the dialog and kept until onActivityResult or a
        // cancel.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This settings screen is the only way to grant write-settings permission
                        // on API 23 and later.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the screen for this app directly instead of the
                        // full app list.
                        intent.setData(Uri.parse("package:com.evronor.manele2015"));
                        // The result returns to onActivityResult with this request code.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                } // switch on which button pressed
            } // onClick()
        }; // clickListener
        // Dismissing the dialog clears the pending action, the same as pressing cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dlgInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            } // onCancel()

        }; // cancelListener
        showPermissionDialog(message, clickListener, cancelListener);
    } // requestWriteSettingsPermission()


    /**
     * Shows a two-button dialog; both buttons share one click listener, which tells them apart by
     * the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    } // showPermissionDialog()


    /**
     * The sound service needs mounted external storage; any other storage state counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted()


    /**
     * Checks storage, playlist, index, stream type and telephony in that order, showing a toast
     * for the first failure, then starts SetRingtoneService with the track, folder and sound type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Storage is checked first because the error message names the sound type but needs no
        // track.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Invalid indexes are treated like a missing item.
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams have no file to copy, so they cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else { // not a stream
                        // The ringtone type needs telephony; notification and alarm sounds work
                        // without it.
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, its playlist folder and the sound type are all passed so
                            // the service can find the file.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } // if we have a phone if needed
                    } // if not a stream
                } else { // no audio item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // if have selected item?
            } else { // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // if havePlaylist
        } else { // not mounted
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } // if can write to external drive
    } // startSetRingtone()


    /**
     * Maps a RingtoneManager sound type to its display name for error messages.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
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
                // Callers here only pass the ringtone, notification and alarm types, so this is
                // reached only for other values.
                throw new IllegalArgumentException("Invalid type: " + type);
        } // switch on type
        String typeName = getString(resId);
        return typeName;
    } // getRingtoneTypeName()


    /**
     * Sets the text color and a tint color, then tints the control icons and labels with the text
     * color.
     */
    private void applyThemeColor(int foregroundColor) {
        int themeResourceId;
        // -1 means take the text color from the toolbar theme; if no theme is found the previous
        // themeTextColor is kept.
        if (foregroundColor == -1) {
            themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                themeTextColor = foregroundColor;
            } // if have a toolbar theme
        } else { // have an explicit theme text color
            themeTextColor = foregroundColor;
        } // if need to look up the color

        // The tint color defaults to the text color and is replaced when a toolbar theme exists.
        themeAltColor = themeTextColor;
        // The theme is looked up again because the explicit-color branch above skips the first
        // lookup.
        themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            themeAltColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResourceId), themeTextColor);
        } // if theme ID

        ImageView buttonView;

        // SRC_IN keeps each icon's shape and replaces its color with the text color.
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        } // if buttonView

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        } // if buttonView

        TextView buttonLabel;

        buttonLabel = (TextView) findViewById(R.id.track_title);
        if (buttonLabel != null) {
            buttonLabel.setTextColor(themeTextColor);
        } // if buttonLabel

        buttonLabel = (TextView) findViewById(R.id.time_current);
        if (buttonLabel != null) {
            buttonLabel.setTextColor(themeTextColor);
        } // if buttonLabel

        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        } // if buttonView

    } // applyThemeColor()


    /**
     * Called from loader callbacks: clears the loading state, then on the main thread swaps the
     * progress dialog for the info dialog built from the item and any stream info.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // The task and item are cleared first so cancel and onDestroy no longer treat the load as
        // running.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The handler moves the dialog work to the main thread, where showDialog and removeDialog
        // must run.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String description;
                    // Compared by reference: only the exact instance returned by
                    // StreamInfo.empty() counts as having no info.
                    if (info != null && info != StreamInfo.empty()) {
                        // The system line separator splits the title from the stream's current
                        // title and separates the status lines.
                        String separator = System.getProperty("line.separator");
                        // Example: item "Radio A" with stream title "Song" gives "Radio A", a
                        // blank line, then "Song".
                        if (info.getStreamTitle().length() > 0) {
                            description = audioItem.title + separator + separator + info.getStreamTitle();
                        } else { // no description
                            description = audioItem.title;
                        } // if have description
                        // Five lines built from the stream info: online or offline status, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else { // no info
                        description = audioItem.title;
                        trackShoutcast = "";
                    } // if have stream info
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this info.
                    trackTitle = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // A new track starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the view when it is set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(audioItem.uri);
                } // run();
            }); // handler.post()
        } // if have a handler

    } // showTrackInfo()


} // class Radio75841
