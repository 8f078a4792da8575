/*
 * Drives a radio screen: a RecyclerView of playlist tracks with play, pause and stop controls.
 * Playback runs in a bound AudioService, downloads in an AudioCacheService, and loading, expanding
 * and saving the playlist in the Radio92134_PlaylistManager service. onCreate inflates the
 * controls and either builds the playlist from resource arrays or asks the manager to load it;
 * onStart binds the playback service and registers local broadcast receivers, and onStop undoes
 * both. Results arrive asynchronously: manager broadcasts replace the playlist field,
 * onServiceConnected reconciles that field with the service's list and may auto play, and service
 * broadcasts update title, time and buttons. Because the playlist, audioService and the pending
 * permission and track-info fields are shared by these callbacks, most methods null-check them
 * first.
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

// Radio: the main activity (recycler view only)
public class Radio92134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; in the shown code it is used
     * only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name id has not been resolved yet; onCreate fills it from AppNameProvider,
     * and the share actions pass it back to AppNameProvider to build fallback share text.
     */
    int themeId = -1;
    private static boolean initialFlag = true;
    /**
     * Both pending fields use -1 for nothing pending. The action values 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound, the same numbers used as context menu group
     * ids and as permission request codes.
     */
    private int pendingPermissionAction = -1; // holds an action while waiting for permission result
    private int pendingPermissionCode = -1; // holds the item position while waiting for permission result
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int toolbarColor; // color that was last set for the toolbar
    /**
     * Starting value only; applyToolbarColors replaces it with the accent passed in or with the
     * text color of the toolbar theme.
     */
    private int toolbarAccent = 0xDFFFFFFF; // color computed to be used on top of toolbarColor
    private int toolbarSubtitleColor = 0xDFFFFFFF; // color computed to be used on top of toolbarColor
    /**
     * Set true only in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false; // state of binding to the playback service
    /**
     * Set before bindService is called, so onStop still unbinds when the connection callback has
     * not arrived yet; together with serviceBound it stops onStart from binding twice.
     */
    private boolean bindRequested = false; // if binding to the playback service was requested
    /**
     * The ringtone, notification and alarm flags decide which items onCreateItemContextMenu adds
     * and are rechecked in onContextItemSelected; all three start false here.
     */
    private boolean ringtoneEnabled = false; // state of corresponding menu item
    private boolean notificationEnabled = false; // state of corresponding menu item
    private boolean alarmEnabled = false; // state of corresponding menu item
    private boolean shareEnabled = true; // state of corresponding menu item
    private boolean shareOptionVisible = true; // if share has any visible presence in the options menu
    private Playlist playlist;
    /**
     * Restored from instance state in onCreate, and compared with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText; // last text shown in the trackTitleView TextView
    private AudioService audioService;
    /**
     * Written only by cacheConnection; the cache service reference itself is what CacheSyncTask
     * and the context menu actions check.
     */
    private boolean cacheBound; // whether binding the cache service has completed
    private AudioCacheService audioCacheService;
    private Toast toast = null; // the single toast that should be used in the activity
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheBinding pendingCache;
    private boolean blinkVisible = false; // state of blink background handler
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Filled in onCreate from the default display when one is available.
     */
    private int rotation = -1; // current screen rotation
    /**
     * Read once from the AutoPlayTrack extra on a fresh creation and reset to -1 as soon as
     * refreshAdapter or onServiceConnected consumes it.
     */
    private int autoPlayIndex = -1; // if set, autoplay starts with this index instead of 0

    // Runnable started to update progress while playing.
    // With newer controls (that have a seek bar), updates the time and progress bar.
    // With older controls (that don't have a seek bar), updates the time only.
    // Updates every second while playing.
    private Runnable progressTicker = new Runnable() {
        // A position of -1 from the service means nothing to report, so the text falls back to
        // "0:00". The ticker re-posts itself only while the service reports playing; a pause or
        // stop therefore ends the loop after at most one more tick. In the seek bar branch it
        // posts through seekBar, otherwise through timeCurrentView, which is why onStop removes it
        // from both views.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) { // newer controls with a seek bar
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Without this check the runnable would keep rescheduling itself every second
                    // after playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                } else { // older controls without a seek bar
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    // Blinks the progress TextView while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility and then the flag, so successive ticks alternate between
            // shown and hidden. Callers that stop the blinker set the view VISIBLE themselves,
            // because the last tick may have left it invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the playback service once bindService from onStart or playTrack completes, and
     * reconciles the activity's playlist with whatever list the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the value obtained can be null, which
            // is why the following steps check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons first, so the screen shows the service's current
            // state before any auto play is attempted.
            updatePlaybackUi();
            // When the service is paused on this very list, the time view starts blinking so it
            // looks the same as after a live Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // if we have a playlist, continue
            if (playlist != null && audioService != null) {
                // get the playlist that is currently loaded in the service
                Playlist serviceList = audioService.getPlaylist();
                // if there is no service list or it has no items, load ours
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance, so the current index and playback state it shows come
                    // from the service; a different non-empty list is left untouched in the
                    // service.
                    boolean result = playlist.isSameAs(serviceList);
                    if (result) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted list so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit AutoPlayTrack index wins over the plain start-from-0 auto play. Both
                // flags are consumed here. As in refreshAdapter, a track starts only when the
                // service is stopped, or paused on another list.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, the condition reads "stopped, or paused on a
                // different list". For example, if the service is paused on this same list,
                // nothing starts and the pause is kept; if it is paused on another list, the
                // requested track starts.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !same)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1; // don't do it again on the next onServiceConnected
                    // Also clears the plain auto play flag, so a later reconnection does not start
                    // track 0 after the explicit index has been handled.
                    autoPlayOnStart = false; // don't do it again on the next onServiceConnected
                } else if (autoPlayOnStart) {
                    // Same stopped-or-paused-elsewhere rule as above, starting from the first
                    // track.
                    if (audioService.isStopped() || audioService.isPaused() && !same)
                        playTrack(0);
                    autoPlayOnStart = false; // don't do it again on the next onServiceConnected
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the cache as bound and selects and preloads the two named cache files;
            // onServiceDisconnected reverses the flag.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio92134_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping pendingCache here means no cache work waits on a service that has gone
            // away.
            cacheBound = false;
            pendingCache = null;
        }
    };

    // Reacts to messages broadcast by the audio playback service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts from the playback service are local broadcasts registered in onStart; each
         * action updates one part of the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is bound and plays this activity's
            // list, so playback started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant, because valueOf
                // below throws for a missing or unknown name.
                String state = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                int type = intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the title the service will play, switches to the pause
                        // button, stops any blinking and resets the progress display to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing reuses updatePlaybackUi, which restarts the one-second progress
                        // ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being reset
                        // to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, unless the title already shows the
                        // no_track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused leaves the current time in place and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every row is redrawn, not only the changed one, because the previous and the new
                // current track both change their icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged(); // makes sure we always show the correct icon for the current track

            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as AudioService.getPosition, so
                // TimeFormatter formats both the same way; a missing extra shows as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text sent while the service is
                // stopped is replaced by an empty title, unless the title already reads no_track.
                // Example: a stopped service sends "Song" while the title shows "Song", so the
                // title becomes blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // neither result needs handling here
            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver type for cache service broadcasts; its handler takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives results from Radio92134_PlaylistManager. The manager hands over the Playlist object
     * through its static store rather than in the intent, so this receiver reads getLastPlaylist
     * for the loaded or expanded list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // called by PlaylistManager service to broadcast event
            String action = intent.getAction();
            if ("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // list or holds one equal to the old list, meaning the service should receive the
                // new instance too.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The loaded list always gets repeat OFF, while shuffle comes from the saved
                // preference via getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // the manager passes the Playlist in its static store
                Playlist newPlaylist = Radio92134_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service first gets the list with its index matched, then
                    // the adapter is rebuilt (which may auto play), and then the list is written
                    // back to the file.
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // if it was current, put it in the service
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Same paused-state blink as onServiceConnected, so a reload does not lose the
                    // blinking time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            if ("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save step, because expandPlaylist
                // asks the manager to save after expanding.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio92134_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager's store is empty, so the refresh indicator cannot
                // stay expanded.
                stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach this block; their status extra, if present, must name a
            // PlaylistStatus constant, and only ERROR_EXPANDING needs the refresh indicator
            // collapsed.
            if (!"com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    // Hands the new playlist to the service, keeping the current track if the service plays the same list
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. When the service has no
        // list, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match the activity's current list, the new list
                // is only handed over if it is the same as the service's list; otherwise the
                // method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played. Otherwise the playing item is searched in the new list, first as an
                    // item and then by its URI; -1 means not found. Example: the service plays
                    // item "b" at index 1, the new list holds "b" at index 3, so the new list's
                    // current index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports the same state as
                // the list it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" value to the shared helper, which decides whether the parent
        // screen can be reached.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the screen title for analytics, the same string set as the toolbar title in
        // onCreate.
        return getString(R.string.Radio92134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // -1 means no color was extracted; the controls bar then keeps its previous background.
        // Accent handling is delegated in either case.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    private void applyToolbarColors(int accentColor) {
        // An accent of -1 means it is taken from the text color of the toolbar theme; if that
        // theme attribute is not set, the previous accent (initially 0xDFFFFFFF) stays.
        if (accentColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarAccent = accentColor;
        }
        // The subtitle color starts as the accent and is replaced by a tint of it when the toolbar
        // theme exists.
        toolbarSubtitleColor = toolbarAccent;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSubtitleColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarAccent);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps the accent
        // color; the title and time text get the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarAccent);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarAccent);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity's base class is told this screen does not handle a custom window color.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub, the recycler view and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names used in error toasts; any other
        // type throws. setRingtone is only called with these three types.
        int resId;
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
        return getString(resId);
    }

    // True if the current Playlist is the current Playlist in the audioService
    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or there is no playlist; otherwise the list comparison
        // decides.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From Android M on, writing system sounds needs the WRITE_SETTINGS grant from the system
        // settings screen; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without it.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone setting is refused with a toast unless external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the file name is null or empty; otherwise
        // checks the path the cache service reports for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Setup text on Play controls: song title and time.
    // Starts refreshing time if playing.
    private void updatePlaybackUi() {
        // Does nothing unless the bound service is playing this activity's list.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is refreshed only when the cached view reference is null, which
                    // happens after playTrack and onStop clear it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Posts the ticker through timeCurrentView once; from then on the ticker
                    // re-posts itself each second.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Sets the text in the current time (progress) TextView
    private void setCurrentTimeText(String progress) {
        // The view is looked up lazily, because onCreate does not look it up and the reference may
        // not have been set yet.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(progress);
    }

    // Shows either the play or the pause button
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service plays and it plays this list. Example: the
        // service plays another screen's list, so this screen still shows the play button.
        boolean yes = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (yes)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (yes)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Plays the track at the specified index.
    // Binds to the service if it is not bound yet.
    private void playTrack(int position) {
        // The index is set on the activity's list before the service receives it, so the list the
        // service gets already points at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem track;
        // The track is read through the adapter; without an adapter or a track at that position
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem) adapter.getItem(position);
        else
            track = null;

        if (track != null) {
            if (audioService != null) {
                // send the playlist and set player type
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playIntent;
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);

                // Starting the service as well as binding keeps it running after this activity
                // unbinds in onStop.
                startService(playIntent);

                // Cleared so the next updatePlaybackUi looks the view up again and shows the new
                // track's title.
                trackTitleView = null;

                // If the service is not bound yet, binding with the play intent delivers
                // onServiceConnected, which updates the controls; otherwise they are updated right
                // away.
                if (!serviceBound) {
                    bindRequested = true; // reset in onStop
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Sets the text in the TextView that shows the song title or status
    private void setTrackTitle(String text) {
        // statusText keeps the shown text for onSaveInstanceState and for the no_track comparisons
        // in the receiver.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Builds the share text for an item: title, details in parentheses and the URL if it should be shared
    private String getNowPlayingText(AudioItem item) {
        // Details go in parentheses after the title: artist, then album, then year, comma
        // separated, skipping empty parts. Examples: artist "B" and year "2000" give "A (B,
        // 2000)"; album "C" only gives "A (C)"; year only gives "A (2000)". A remote item has its
        // URI appended after a space.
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
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop are forwarded to the service as start intents and do nothing while
        // it is unbound; previous and next fall back to moving the local list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The play button hands the current list to the service and starts it at the
                // list's current index, or at index 0 when there is no list.
                if (audioService != null) {
                    // send the playlist and set player type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the local
                // current index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // and a toast confirms the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. Each tap advances OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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

    // populate the context menu; the group id selects the action
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of each entry carries the row position, and the group id picks the action: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
        // position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires telephony, matching the check setRingtone
            // repeats later.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a row position, so the selection is passed to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the chosen track is stored as pendingTrack before showDialog, because
        // onPrepareDialog reads it to start loading the info.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type first needs WRITE_SETTINGS; when it is missing, the system
                // settings screen is opened and onActivityResult continues with the storage
                // permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // The share text comes from getNowPlayingText; an empty result is
                            // replaced by a listening_to text with the app name.
                            String article = getNowPlayingText(track);
                            if (article.length() == 0) {
                                article = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, article);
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
            case 11:
                // download the item and play it when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator;
                        // PendingIntents with equal intents and equal request codes are treated as
                        // the same, so distinct codes stop one download's intent from replacing
                        // another's.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio92134_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio92134_PlaylistManager.createLoadIntent(this, "Radio92134_playlist.json");
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the item without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it this action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both group ids start the track at that position through playTrack.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only if this list is the service's list and the row is its current
                // track; otherwise the item does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only for the service's current track in
                // this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Removing the playing track first stops playback. Removal happens only when the
                // track is the current one or the cache service is bound, and the cache progress
                // of the removed item is reset to 0 when the cache service is available.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.remove(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.remove(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file of the track, directly through the cache service or
                // through a DELETE intent when it is unbound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Sets a track as ringtone, notification or alarm sound through SetRingtoneService
    private void setRingtone(int position, int type) {
        // Checked in order: mounted storage, a playlist, a valid position, not a live stream, and
        // telephony for ringtones only; each failure shows its own toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the RingtoneManager type go to
                    // SetRingtoneService, whose results arrive through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the button code; the cancel
        // listener covers closing the dialog with back or outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Asks the user to allow changing system settings, needed to set sounds
    private void requestWriteSettingsPermission(final int action, final int position) {
        // The action and position are stored before the dialog so onActivityResult can continue
        // with them after the settings screen returns.
        pendingPermissionAction = action;
        pendingPermissionCode = position;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's settings write
                                // permission; request code 50 is the one onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any answer other than OK drops the pending action.
                                pendingPermissionAction = -1;
                                pendingPermissionCode = -1;
                                break;

                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionCode = -1;
                    }
                }));
    }

    // Asks for the storage permission if needed, then sets the sound;
    // the action doubles as the permission request code
    private void requestRingtonePermission(final int action, final int position) {
        // Stored first, so the permission result callback can find the position even though only
        // the action travels as the request code.
        pendingPermissionAction = action;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the app's own dialog is shown first and the
            // request happens only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionAction is read here, at click time, as
                                        // the request code, so it still holds 1, 2 or 3 unless the
                                        // dialog was dismissed.
                                        ActivityCompat.requestPermissions(Radio92134.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionAction = -1;
                                        pendingPermissionCode = -1;
                                        break;

                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // permission has been granted, do the action
            switch (action) {
                // Already granted: the sound is set immediately and the pending fields are
                // cleared, since no callback will follow.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionAction = -1;
            pendingPermissionCode = -1;
        }
    }

    // Handles the result of a permission request initiated in requestRingtonePermission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the actions; a grant sets the sound for the stored position,
        // and a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the base class, so a stale
        // position cannot be used by a later request.
        pendingPermissionAction = -1;
        pendingPermissionCode = -1;
    }

    // Returns from the system settings screen opened by requestWriteSettingsPermission
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if writing settings is now allowed and an action is
        // pending, the flow continues with the storage permission; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingPermissionAction, pendingPermissionCode);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Sets the (single) visible toast to show the message.
    private void showToast(String message) {
        // Reusing one Toast means quick repeated taps replace the shown text instead of queueing
        // several toasts; null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named preference file holds PLAYLIST_MODE and REPEAT_MODE; the scroll position and
        // player state go to the activity's own preferences instead.
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", MODE_PRIVATE);
    }

    // Creates or updates the list adapter, then starts auto play if requested
    private void refreshAdapter() {
        // Without a recycler view nothing happens. The first call creates the adapter, passing
        // this activity as click and context menu listener; later calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92134));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto play is consumed only while the service is bound; otherwise the flags stay set for
        // onServiceConnected. An explicit index takes priority over starting from track 0, and
        // both use the stopped-or-paused-on-another-list rule.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    // When auto play was not requested the method returns here, before the flag
                    // reset below, which is harmless since the flag is already false.
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void restoreScrollPosition() {
        // Reads the row index saved by saveState, defaulting to 0, and scrolls the list there.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int top = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }
    }

    // Saves the first visible list position and the playlist state
    private void saveState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the list's
        // playback state name and current index; commit writes synchronously.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        String event = "Radio";
        event = event.toLowerCase();
        return event + "_event";
    }

    private void expandPlaylist() {
        // A skeleton list with name, source, modes and owner is put into the manager's static
        // store before the service starts, and the track data goes by resource array ids. The
        // manager then broadcasts PLAYLIST_EXPANDED or an ERROR, and saves the result because of
        // SAVE_AFTER_EXPANDING.
        Intent refreshIntent = new Intent("com.evronor.manele2015.Radio92134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92134_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio92134/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio92134_PlaylistManager.setLastPlaylist(expander.build());
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92134_track_files);
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92134_track_titles);
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92134_track_descriptions);
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92134_track_types);
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92134_playlist.json");
        refreshIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // The refresh indicator stays expanded until stopRefreshProgress runs from the expanded or
        // error broadcast, or from onStop.
        startRefreshProgress();
    }

    // Instructs the PlaylistManager service to load from the playlist file,
    // passing the maximum age of the saved playlist in milliseconds.
    private void loadPlaylist(long maxAgeMillis) {
        // The age limit is passed unchanged to the manager; 86400000 milliseconds is 24 hours. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent;
        loadIntent = new Intent("com.evronor.manele2015.Radio92134.PlaylistManager.action.LOAD", null, this, Radio92134_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92134_playlist.json");
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // when done, the events will update the UI if need be
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The current playlist is put into the manager's static store before the service starts,
        // because the SAVE intent carries only the file name.
        Intent saveIntent = new Intent("com.evronor.manele2015.Radio92134.PlaylistManager.action.SAVE", null, this, Radio92134_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92134_playlist.json");
        // the Playlist is passed in the manager's static store
        Radio92134_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // Shows progress on the refresh item, or remembers to do so when the menu is created
    private void startRefreshProgress() {
        // When the menu item exists, its action view is expanded now; otherwise the flag makes
        // onCreateOptionsMenu start it once the item is created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        // The flag is cleared even without a menu item, so a later menu creation does not show
        // progress for a finished refresh.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    // true if refresh progress should be shown once the refresh item exists
    private boolean refreshInProgress;

    // true if the options menu should contain the refresh item
    private boolean refreshNeeded;

    /**
     * Set up once in onCreate; refreshAdapter, saveState and CacheSyncTask all rely on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean autoPlayOnStart; // set true for a fresh start that did not come from a notification

    /**
     * Only set in onCreateOptionsMenu when refreshNeeded is true; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources can be expanded through the manager; it decides whether onStop
     * saves and onRestart reloads, and survives recreation through instance state.
     */
    private boolean playlistExpandable;
    private boolean resumeFromRetain;
    /**
     * The button and view fields are looked up lazily and some are set to null in onStop, so their
     * users call findViewById again when needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar; // set for new controls with seek bar
    /**
     * The trackInfo fields hold the contents of the track info dialog; onSaveInstanceState stores
     * them and onCreate restores them, so an open dialog shows the same text after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // set before showing the getting track info dialog
    AudioItem pendingTrack;
    // task loading the track info
    TrackInfoLoader pendingTask;

    /**
     * Sets up the controls, the list and the playlist source, restores saved dialog and progress
     * state, and decides whether this start should auto play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92134_activity_title);

        ViewStub music_stub;
        music_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_stub != null) {
            music_stub.setLayoutResource(R.layout.radio_controls);
            music_stub.setInflatedId(View.NO_ID);
            // setInflatedId(View.NO_ID) leaves the inflated root with the id from radio_controls;
            // if nothing is inflated the stub is hidden.
            View inflated = music_stub.inflate();
            if (inflated == null) {
                music_stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is declared fixed size, so adapter content changes do not resize the recycler
        // view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;
        boolean fromNotification;

        if (themeId == -1) {
            themeId = AppNameProvider.getAppNameId(this);
        }

        // A null saved state means a fresh creation rather than a recreation after a configuration
        // change or process restore.
        boolean isCreating = (savedInstanceState == null);
        // true if track info is shown or being fetched
        boolean start_over = false;

        if (savedInstanceState != null) {
            // start_over becomes true when the track info dialog was showing or its info was still
            // being fetched; it shortens the load age below to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            start_over = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                start_over = true;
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

        intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack index is honored only on a fresh creation, so recreating the
            // screen does not start the track again.
            autoPlayIndex = isCreating ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // auto play only on a fresh start that did not come from a notification
        autoPlayOnStart = isCreating && !fromNotification;

        // When the manager is idle, expandable tracks are loaded from the saved file while fixed
        // tracks are built directly from the resource arrays. When it is still busy, only the
        // expandable flags are set and the running job's broadcast delivers the list.
        if (!Radio92134_PlaylistManager.isLoadingOrExpanding((this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92134_track_types, R.array.Radio92134_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a saved playlist younger than a day is reused unless track info is pending
                loadPlaylist(!showingTrackInfo && !start_over ? 86400000L : 0L);
            } else {
                // Fixed tracks: the list is built here from the files, titles, descriptions and
                // types arrays with shuffle from preferences and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio92134/radio_playlist_18";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio92134_track_files, R.array.Radio92134_track_titles, R.array.Radio92134_track_descriptions, R.array.Radio92134_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            if (isCreating) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92134_track_types, R.array.Radio92134_track_files);
            }
            if (Radio92134_PlaylistManager.isExpanding(this)) { // refresh item might not be created yet in onCreateOptionsMenu
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null here, in which case rotation keeps -1.
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy() {
        // Cancelling the loader and clearing pendingTrack keeps a late result from trying to show
        // a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        switch (item.getItemId()) {
            // The three repeat items change the mode only when a playlist exists, without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items update the list, the service list and the preference, and then
                // fall through to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // result remains false here to ensure that super is called
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so refreshAdapter can
                // restore it afterwards.
                saveState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String article = "";
                // Share text comes from the service's now playing text when a track is loaded,
                // skipping the no_track text, plus the URI for remote items; otherwise from the
                // local current item; as a last resort from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        article = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (article.length() > 0)
                            article += " ";
                        article += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    article = getNowPlayingText(playlist.getCurrentItem());
                }
                if (article.length() == 0) {
                    article = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, article);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Both the activity's list and the service's list get the new mode, so the change applies
        // whether or not playback is running, and the choice is saved for getShuffleMode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The repeat mode goes to the service through its setter, to the local list directly, and
        // to the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; it holds a name written by setPlaylistMode, which valueOf
        // turns back into the enum. Without one, the local list's mode, then the service's mode,
        // then SEQUENTIAL is used.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible it is always placed as an action button with the share icon;
        // otherwise the item is removed.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded; a refresh started
        // before the menu existed gets its progress shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // the last stream URL for which track info could not be fetched
    volatile String lastBadHtml;

    // Returns true if the URL differs from lastBadHtml.
    private boolean isNewHtml(String html) {
        // A null URL counts as not new, so no stream info task is started for it.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Fills the track info fields from the item and the stream metadata, then shows the track info dialog
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called from task listeners, so the dialog work is posted to uiHandler; the pending
        // fields are cleared first so onSaveInstanceState no longer saves this request.
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   removeDialog(3); // getting track info dialog
                                   String trackTitle;
                                   String shoutcast;
                                   // show stream metadata only if we have some
                                   if (info == null || info == StreamInfo.empty()) {
                                       trackTitle = item.title;
                                       shoutcast = "";
                                   } else {
                                       String mya = System.getProperty("line.separator");
                                       trackTitle = (info.getStreamTitle().length() > 0 ? item.title + mya + mya + info.getStreamTitle() : item.title);
                                       shoutcast =
                                               (getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + mya) +
                                                       (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + mya) +
                                                       (getString(R.string.metadata_peak_listeners, info.peakListeners) + mya) +
                                                       (getString(R.string.metadata_max_listeners, info.maxListeners) + mya) +
                                                       getString(R.string.metadata_bitrate, info.bitrate);
                                   }
                                   trackInfoTitle = trackTitle;
                                   trackInfoShoutcast = shoutcast;
                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";
                                   trackInfoDescription = item.description;
                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;
                                   // The text fields are filled before showDialog, because
                                   // onPrepareDialog reads them when the dialog opens.
                                   showDialog(2); // track info dialog

                                   // A live stream that returned no metadata is remembered, so the
                                   // next request for the same URL skips the network and shows the
                                   // empty info at once.
                                   if (item.type.isLiveStream() && (info == null || info == StreamInfo.empty()))
                                       lastBadHtml = item.uri;
                               }
                           }
            );
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the
        // info loads; other ids go to the base class.
        switch (id) {
            case 2: // track info dialog
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog by OK or by cancel clears the flag, so a recreated
                        // activity does not show it again.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case 3: // getting track info dialog
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running loader and forgets the
                        // track, so no info dialog follows.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info dialog

                // Each section (artist, album, year, stream data, description) is shown only when
                // its text is non-empty, together with its heading and separator line; the title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0)
                            titleText.setText(title);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: // getting track info dialog: start loading the info for the pending track

                // Picks a loader by item kind: live streams use StreamInfoTask unless the URL
                // failed before, assets use AssetInfoTask on a file descriptor, and everything
                // else uses RemoteInfoTask. Each one reports through showTrackInfo.
                final AudioItem playTrack = pendingTrack;
                if (playTrack != null) {
                    if (playTrack.type.isLiveStream()) {
                        if (isNewHtml(playTrack.uri)) {
                            pendingTrack = playTrack;

                            TrackInfoLoader.Listener onComplete = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo info) {
                                    showTrackInfo(playTrack, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(onComplete);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{playTrack.uri});
                        } else {
                            showTrackInfo(playTrack, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = playTrack;
                        TrackInfoLoader.Listener onComplete = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(playTrack, info);
                            }
                        };
                        if (playTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                            pendingTask = assetTask;
                            try {
                                String fileName = playTrack.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Asset tracks live under the playlist's folder when one is set;
                                // example: folder "radio" and file "a.mp3" open "radio/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending task is dropped and
                                // the dialog still opens with empty info.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(playTrack, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(onComplete);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{playTrack.uri});
                        }
                    }
                } else {
                    // Without a pending track, the progress dialog is removed through a posted
                    // runnable, outside this prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause sets
        // the flag back to false.
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the scroll position and player state each time the screen leaves the
        // foreground.
        saveState();
        resumeFromRetain = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // reload or expand the playlist depending on what the manager did last
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: a list that was last expanded is
        // expanded again, and a saved one is reloaded if it is at most a day old; any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio92134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is written out unless the manager is already saving or expanding it, which
        // would save anyway.
        if (playlistExpandable && !Radio92134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind still in progress, so the connection is released even before
        // onServiceConnected has run.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister local receivers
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

        // The blinker and the progress ticker stop here; onServiceConnected starts them again.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // The time view is made visible again because the blinker may have stopped while it was
        // hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        // Clearing these makes the next start look the views up again and refresh the title
        // through updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A track whose info was still being fetched is saved, so onCreate can reopen the loading
        // dialog for it.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view when the dialog is open; otherwise
        // the last stored value is saved.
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

        // The keys match those read in onCreate; a changed key on either side loses that value on
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type 3; the playback connection then updates the UI
        // and may auto play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent pendingIntent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            pendingIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(pendingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // register the local receivers
        if (audioReceiver == null) {
            // These five actions are those AudioServiceReceiver handles, sent through
            // LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // These are the manager actions PlaylistManagerReceiver tests; PLAYLIST_SAVED is
            // registered but needs no handling there.
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio92134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once, even before the bind completes, when the service is
        // already known.
        updatePlaybackUi();
    }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled in onStop so a sync does not keep running after the screen stops.
     */
    private CacheSyncTask cacheTask;

    // Brings the cache states of the playlist items in line with the cached files and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads and updates the activity through this field; its fields and the cache
         * service are used from the background thread.
         */
        Radio92134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bound to both services, each cached item is checked: a pinned item whose file is
            // gone is unpinned, and a downloaded unpinned item is pinned if its file exists or
            // reset to NONE if not. Example: downloaded, unpinned, storage ready and file present
            // means the item is pinned and changed is true.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the playing track is compared with an
                    // empty item, so the current-track updates below are skipped.
                    AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(current);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed;
                                // items marked playing or streaming that are not the service's
                                // current track become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left as is.
                            if (isCurrentList && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pinned and downloaded checks run;
                    // items that need no change are skipped with continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean result is boxed and reaches onPostExecute, which casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
