/*
 * Runs a playlist screen for radio-style audio and controls playback through a bound AudioService.
 * The playlist is either built at once from resource arrays or loaded or expanded by
 * Radio75978_PlaylistManager, which reports back by local broadcast to PlaylistManagerReceiver.
 * Playback commands go to the service as intents. AudioServiceReceiver turns the service's
 * broadcasts into button, elapsed-time, blinking and title updates, and drops them unless the
 * service holds this screen's playlist. onStart binds the service and registers the receivers;
 * onStop saves, unbinds and unregisters them.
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
import android.support.v4.view.MenuItemCompat;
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

// ============================================================================

public class Radio75978
    extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean initialFlag = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

// ============================================================================

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Playlist shown in the list. It is replaced by the manager's copy after a load or expand, and
     * by the service's own instance when onServiceConnected finds the two are the same list
     * (isSameAs). A reference taken earlier can therefore go stale.
     */
    private Playlist playlist;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field so a stopped
     * activity has no task still writing cache state.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Replaced by applyToolbarColors with either the theme's toolbar text color or the swatch
     * color; secondaryTextColor starts from the same value there and is then tinted.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * serviceBindPending is set whenever bindService is called, and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both. Together they keep one bind per start/stop cycle.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; it is null before the first
     * connection, when that reference yields null, and after onDestroy, so each use has to guard
     * against null.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set only by cacheServiceConnection; cache menu actions use it directly when present and
     * otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinderHolder;

    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these starting values the menu offers the
     * track-info and share entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes the item.
     */
    private boolean shareActionVisible = true;
    /**
     * Mirror of the title text last given to setTrackTitle. It is saved and restored with instance
     * state, and receivers compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    private int toolbarColor;

    private boolean titleBlinkOn = false;
    /**
     * Flashes the elapsed-time text while playback is paused. It is started for the Paused state
     * and stopped for Stopped, Preparing and Playing, and each stop is followed by making the time
     * view visible, so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Shows the view when titleBlinkOn is true and then flips the flag, so successive
                // ticks alternate: visible, invisible, visible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
                                                           : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, which is the main thread; results from
     * track-info loading are posted through it so dialog work runs there after the current
     * callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track-info dialog is showing. The dialog's OK and cancel listeners clear it,
     * onPrepareDialog fills the dialog only when it is true, and it is carried through instance
     * state under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill its child views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    private int screenRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

// ============================================================================

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75978_activity_title);
    }

// ============================================================================

    private static String getAnalyticsEventName()
    {
        // Lower-cases the type name and appends a suffix, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's playlist is
     * the same list by isSameAs. The receivers, button states and now-playing updates depend on
     * it, so while the service plays some other playlist this screen ignores its broadcasts and
     * shows the play button.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the parent activities come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

// ============================================================================

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless isPlaylistActive is true. STATE_CHANGED updates the
         * controls for the new state and then redraws all rows. POSITION_CHANGED moves the seek
         * bar and time text. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title, and
         * TRACK_CHANGED has no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant; an unknown name throws IllegalArgumentException and a missing extra
                // throws NullPointerException, both inside onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        // The seek bar is looked up again here because onStop sets the cached
                        // reference to null; it stays null if the layout has no such view.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Passing false always shows the play button and hides pause, whatever the
                        // service reports.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title only when it shows real text. If statusText already
                        // equals the no_track placeholder, that message stays; if it reads "Song
                        // A", the title becomes empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While preparing, the pause button is already shown (true is passed) and the
                    // position is reset, so the controls look like playback even before audio
                    // starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // Refreshes the elapsed time from the service and, while playing, starts
                        // the one-second progressUpdater chain.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // The timer starts blinking but the time text is left as it is, so the
                        // paused position stays on screen.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Make sure the playlist is refreshed...
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only the Stopped case looks the seek bar up, so it may still be null here; the
                // time text is updated in both branches from the same SEEK_POSITION extra, which
                // defaults to 0.
                if (seekBar != null)
                {
                    int currentPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    int currentPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            }
            else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track placeholder. Real text is replaced
                // by "" when the service is stopped and the title already holds something other
                // than the placeholder, so a stopped player keeps a blank title rather than the
                // old track name.
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evronor.manele2015.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title unchanged.
                if (error != null) setTrackTitle(error);
            }
        }
    }

// ============================================================================

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the list scroll position, and the playlist's playback state name and current index
     * when a playlist exists, to this activity's private preferences. It is called from onPause
     * and before a refresh, and restoreScrollPosition reads the listIndex key back.
     */
    void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0 so the restore scrolls to the top.
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREFS_LIST_LAST_POSITION, firstVisible);

                    if (playlist != null)
                    {
                        editor.putString(PREFS_PLAYER_STATE,
                                         playlist.playbackState.name());
                        editor.putInt(PREFS_PLAYER_CURRENT_TRACK,
                                      playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

// ============================================================================

    private TextView trackTitleView;
    /**
     * The control views are found lazily and cached. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so they are looked up again on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Play hands the playlist to the service and starts its play action at the current index.
     * Pause and stop only send actions. Prev and next go to the service when its playlist is this
     * one, and otherwise only move the local current index and redraw. The repeat and shuffle
     * indicators cycle their modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Radio75978.this,
                                               audioService.getClass());

                    // With no playlist the service is asked to start at index 0.
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            Radio75978.this,
                                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Radio75978.this,
                                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            Radio75978.this,
                                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // The service is not told: only the highlighted row of the local playlist
                    // moves, and the next play click starts from it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio75978.this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            Radio75978.this,
                                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio75978.this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, and a missing playlist or a null
                // mode counts as OFF. For example, a playlist on ONE_TRACK moves to ALL_TRACKS and
                // shows the repeating_all_songs toast.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
                                                                          : Playlist.RepeatMode.OFF)
                {
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the mode through getPlaylistModeOrDefault, so a saved
                // preference wins over the playlist's own field: a saved SHUFFLE turns shuffle off
                // even if the playlist says SEQUENTIAL.
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playback runs on this screen's playlist; otherwise play is
        // shown. For example, playing=true while the service plays another playlist gives
        // active=false, so the play button shows.
        boolean active = playing && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)Radio75978.this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)Radio75978.this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved instance state
     * still carries the text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Works only while isPlaylistActive. With a track loaded it shows the position, with -1
     * meaning unknown and shown as "0:00", and schedules progressUpdater one second later while
     * playing. Without a track it shows "0:00". The play/pause buttons always follow isPlaying.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                // trackTitleView is null until setTrackTitle finds the view and again after onStop
                // or playTrack clear it, so the title is copied from the service only in those
                // cases.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

// ============================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the binder is this app's ServiceBinder, which holds for a service
            // bound inside the same process.
            ServiceBinder sb = (ServiceBinder)binder;
            // The reference may yield null, so the later steps each check audioService before use.
            audioService = (AudioService)sb.serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Without a playlist yet, the reconciliation and autoplay below are skipped and the
            // autoplay flags stay set; updateAdapter runs them once the playlist arrives,
            // whichever of the two events comes last.
            if (playlist == null) return;

            if (audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // When the service holds a non-empty playlist that isSameAs this one, the activity
                // adopts the service's instance so index and state changes made by the service
                // show in the list. When the service's playlist is null or empty, the activity's
                // playlist is handed over. When it holds a different non-empty playlist, nothing
                // changes.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent plays at once. Otherwise a pending
                // autoplay starts track 0 only when the service is stopped, or paused on another
                // playlist. Both flags are cleared, so autoplay runs at most once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActive))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Moves the current index, then plays only if the adapter returns an item at that index, so
     * with no adapter yet the index moves but nothing starts. The service gets the playlist with
     * autostart off and a play intent for the index. If the service is not bound yet, the same
     * intent is also used to bind it; otherwise the now-playing views are refreshed at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Radio75978.this,
                                       audioService.getClass());

            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;  // to refresh the Now Playing text

            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

// ============================================================================

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();

            cacheBound = true;

            // Selects the shared cache file and then preloads this activity's own cache file, in
            // that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio75978_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Also drops the binder holder so no reference to the disconnected service remains.
            cacheBinderHolder = null;
        }
    };

    /**
     * False without touching the disk when the cache service is missing or the path is null or
     * empty; otherwise the path is resolved through the cache service before the file check.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
               && new File(audioCacheService.getFilePath(path)).exists();
    }

// ============================================================================

    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the request and shows a rationale dialog. OK opens the system write-settings screen
     * for this package with FILE_CHOOSE_INTENT_REQUEST, so onActivityResult continues the request
     * when the user comes back; Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evronor.manele2015"));
                        startActivityForResult(intent, FILE_CHOOSE_INTENT_REQUEST);
                        break;
                    }

                    // The negative button and any other button value drop the request in the same
                    // way.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal without pressing either button.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
            .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // resultCode is ignored because the write-settings screen is left with back; the
            // permission is checked again instead. If it was granted and a request is pending, the
            // flow moves on to the storage permission step, otherwise the request is dropped.
            case FILE_CHOOSE_INTENT_REQUEST:
            {
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the menu group id, because setRingtoneWithPermission passes the group id
     * as the request code; each one maps to a RingtoneManager type. Empty grantResults, as when
     * the request is interrupted, counts as denied. The index is read before the pending fields
     * are cleared at the end, which happens on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        int itemIndex = pendingItemIndex;

        switch (requestCode)
        {
            case MENU_GROUP_ID_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_ID_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ID_ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

// ============================================================================

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23 (M); on older versions the
        // write-settings permission is granted at install, so true is returned.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? Settings.System.canWrite(this) : true);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only or missing storage blocks setting a ringtone.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Takes a RingtoneManager type, not a menu group id; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    /**
     * type is a menu group id (1 to 3), used both as the permission request code and to choose the
     * ringtone type. Without storage permission a rationale dialog or a direct request follows,
     * and the pending fields stay set until onRequestPermissionsResult. With permission the
     * ringtone is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(Radio75978.this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio75978.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is read from the field when OK is tapped,
                                    // not from the parameter, so a dialog cancel that cleared it
                                    // in between would send -1.
                                    ActivityCompat.requestPermissions(
                                        Radio75978.this,
                                        new String[]
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRingtoneType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]
                    {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            }
        }
        else
        {
            // A group id other than the three ringtone ids starts nothing, but the pending fields
            // are still cleared.
            switch (type)
            {
                case MENU_GROUP_ID_RINGTONE:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case MENU_GROUP_ID_NOTIFICATION:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case MENU_GROUP_ID_ALARM:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, track not a live stream,
     * and telephony when the type is RINGTONE. Each failure shows its own toast. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (!playlist.isValidIndex(index)) ? null
                                                                 : playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())  // Cannot set live streams as ringtones.
                    {
                        // The toast text is formatted with the readable type name, such as the
                        // alarm_sound string for TYPE_ALARM.
                        Toast.makeText(Radio75978.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio75978.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Radio75978.this, SetRingtoneService.class);

                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Radio75978.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio75978.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio75978.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

// ============================================================================

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

// ============================================================================

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

// ============================================================================

    private void expandPlaylist()
    {
        // Builds an empty playlist shell with the fixed name, AUTOMATIC source, the saved shuffle
        // mode and repeat OFF, and puts it in the manager's current-playlist slot before starting
        // the expand action. The resource array ids go as extras, so the manager reads track
        // files, titles, descriptions and types itself. The spinner shown here is hidden by the
        // PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with ERROR_EXPANDING status.
        Intent intent = new Intent("com.evronor.manele2015.Radio75978.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio75978_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio75978/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to the playlist manager before expanding
        Radio75978_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio75978_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio75978_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75978_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio75978_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",            PREFS_PLAYLIST_FILENAME);
        // Asks the manager to save the result under PREFS_PLAYLIST_FILENAME after expanding, so a
        // later startPlaylistLoad can find it.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    // Asks the playlist manager to load the saved playlist
    private void startPlaylistLoad(long timeoutMillis)
    {
        Intent intent = new Intent("com.evronor.manele2015.Radio75978.PlaylistManager.action.LOAD",
                                   null,
                                   Radio75978.this,
                                   Radio75978_PlaylistManager.class);


        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME",          PREFS_PLAYLIST_FILENAME);
        // onCreate passes 86400000 ms (24 hours), or 0 when track-info dialog state is being
        // restored, and onRestart passes 24 hours. The outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the second one falls back to expandPlaylist.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);

        startService(intent);
    }

    // Keeps the service's current track and state when a new copy of the playlist arrives
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null)
            {
                Playlist.ensureInitialized();

                // This runs when the service's list does not match the current one. If the
                // service's list is not the same list as newPlaylist (isSameAs), the method
                // returns without touching the service.
                if (!svcList.matches(playlist))
                {
                    if (!svcList.isSameAs(newPlaylist)) return;

                    // Try to use the same track as the service...
                    int svcIndex = svcList.getCurrentIndex();

                    // The service's index is kept when the item there is still the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item and then by uri. For example, if the current track moved
                    // from index 4 to 2 in the new copy, indexOf returns 2; a null current item
                    // gives -1.
                    if (svcIndex == -1 ||
                        !AudioItem.areSame(svcList.getItem(svcIndex),
                                           audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            svcIndex = newPlaylist.indexOf(current);

                            if (svcIndex == -1)
                            {
                                svcIndex = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            svcIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(svcIndex))
                    {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }

                // The service's playback state is copied whenever the service had a playlist,
                // including when the lists already matched.
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the service with the new playlist
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service sets playerType to 3, the same value
            // used for the player type extras in this class.
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED take the manager's current playlist,
     * set repeat OFF and the saved shuffle mode, sync it into the service and refresh the list.
     * LOADED also saves it and refreshes the now-playing views. NOT_LOADED falls back to
     * expanding. EXPANDED and an ERROR_EXPANDING status hide the refresh spinner, and SAVED is
     * ignored.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced, and true also when the
                // service has no playlist at all; in both cases the new playlist is handed to the
                // service again after syncing.
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSameAs(playlist)));

                // Repeat mode is reset to OFF on each load, while shuffle comes from the saved
                // preference or falls back through getPlaylistModeOrDefault.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                // The manager's static slot may be empty, in which case the current playlist and
                // the adapter are left unchanged.
                Playlist p = Radio75978_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Make sure the latest version is saved
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restarts the blinking time text when the reloaded list is the one the
                    // service holds and playback is paused.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            }
            else if ("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist available, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                Playlist p = Radio75978_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager's slot was empty.
                hideRefreshSpinner();
            }
            else if ("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException if STATUS does not name a
                    // PlaylistStatus constant; a missing STATUS is skipped by the null check.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uri of the last live stream whose info fetch failed; it is volatile so a write from another
     * thread is seen here, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean isDifferentFromLastBadHtml(String html)
    {
        // A null uri returns false, so it is treated like a known failure. For example, with
        // lastBadHtml "u1", a request for "u1" returns false and skips the fetch, while "u2"
        // returns true.
        return (html != null && !html.equals(lastBadHtml));
    }

// ============================================================================

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, separate from the per-activity file that getPreferences
        // returns, which holds the list position; shuffle and repeat modes are stored here.
        return getSharedPreferences("com.evronor.manele2015.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the current playlist's mode, then the service's, and
     * SEQUENTIAL only when none of them exists. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault()
    {
        String savedMode = getAudioPreferences().getString(PREFS_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistModeToPrefs(Playlist.ShuffleMode mode)
    {
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // mode must not be null because its name is stored; commit writes synchronously.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode mode)
    {
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * The mode is set on the service and on the local playlist separately because the two may be
     * different objects, and then persisted. Options-menu callers pass a null message to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        saveRepeatModeToPrefs(repeatMode);

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        // Set on both the local playlist and whatever list the service holds, since those may be
        // different objects.
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }

        savePlaylistModeToPrefs(shuffleMode);

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

// ============================================================================

    private void updateAdapter()
    {
        // Creates the adapter the first time, with this activity as both click and context-menu
        // listener, or else swaps the playlist into the existing one, and then restores the scroll
        // position. Autoplay then plays an explicit track, or track 0 when only autoPlayPending is
        // set, but only if the service is stopped or paused on another playlist. Without a service
        // the flags are kept for onServiceConnected.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75978));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the saved list scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isActive))
                {
                    playTrack(autoPlayTrack);
                }

                // The explicit track request is used up even when playback was not started because
                // the service was already busy.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isActive))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

// ============================================================================

    private void savePlaylist()
    {
        // The current playlist is put in the manager's static slot, then the save action is
        // started. The PLAYLIST_SAVED broadcast that answers it is ignored.
        Intent intent = new Intent("com.evronor.manele2015.Radio75978.PlaylistManager.action.SAVE",
                                   null,
                                   Radio75978.this,
                                   Radio75978_PlaylistManager.class);

        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PREFS_PLAYLIST_FILENAME);

        Radio75978_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

// ============================================================================

    TrackInfoLoader trackInfoTask;
    /**
     * Item whose info is being fetched. A non-null value survives recreation under
     * "GettingTrackInfo", and showTrackInfo or cancelling the loading dialog clears it.
     */
    AudioItem trackInfoItem;

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Reads the listIndex stored by saveListState; with nothing stored it scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREFS_LIST_LAST_POSITION, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Every entry uses the row position as its item id and the action as its group id;
        // onContextItemSelected reads them back that way.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem track = playlist.getItem(position);

        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        // The ringtone entry also needs telephony, since a device without a phone cannot use a
        // ringtone; notification and alarm entries do not.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position; -1 means the item was not added by this menu, so
        // it goes to super.
        int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_GROUP_ID_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // Without write-settings permission the settings screen comes first, and
                    // onActivityResult then continues into setRingtoneWithPermission. Either way
                    // the storage permission is checked before the ringtone is set.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_ID_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ID_RINGTONE, position);
                    }
                }

                // The selection counts as handled even when the ringtone entry is disabled and
                // nothing happens.
                return true;
            }

            case MENU_GROUP_ID_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_ID_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ID_NOTIFICATION, position);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_ID_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ID_ALARM, position);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_SHARE:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    int messageId;
                    String text;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            // Builds the share text from the selected row's metadata; an empty
                            // result falls back to the app name, formatted through the
                            // listening_to string.
                            text = buildNowPlayingText(selected);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                                 AppNameProvider.getAppName(this,
                                                                            accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Radio75978.this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(Radio75978.this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_INFO:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null)
                    {
                        // The item is stored first because showDialog then runs onPrepareDialog
                        // for the loading dialog, which reads trackInfoItem and starts the fetch.
                        trackInfoItem = selected;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_CACHE_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    // Only downloadable items that are not live streams are cached; other items do
                    // nothing, and the selection still counts as handled.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones; PendingIntents with the same request code and an equal intent are
                        // reused even when their extras differ.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);

                        playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio75978_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                        }

                        // The manager's load intent is wrapped in its own service PendingIntent
                        // with another fresh request code and sent inside the play intent under
                        // PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio75978_PlaylistManager.createLoadIntent(this, PREFS_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A bound cache service gets the request directly; otherwise the same
                            // uri and autoplay PendingIntent go by intent to AudioCacheService,
                            // which starts it if needed.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();

                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Radio75978.this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case MENU_GROUP_ID_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Without a bound cache service, an intent asks AudioCacheService to
                        // download with AUTOPLAY false.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);

                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                return true;
            }

            case MENU_GROUP_ID_CACHE_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_CACHE_DELETE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);

                    if (selected != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);

                            intent.putExtra("com.evronor.manele2015.extra.FROM_URI", selected.uri);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(selected.uri);
                        }
                    }
                }
                return true;
            }

            case MENU_GROUP_ID_CACHE_CLEAR_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    // The track counts as current only when the service holds this playlist and
                    // the row is its current index. A current track is stopped before its saved
                    // progress is set to 0. Without a cache service and a non-current row nothing
                    // changes and the list is not redrawn.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    else
                    {
                        return true;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            }

            case MENU_GROUP_ID_PLAYBACK_PAUSE:
            {
                // Pause and stop act only on the track the service is playing from this playlist;
                // any other row is ignored.
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   Radio75978.this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_PLAYBACK_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Radio75978.this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                }

                return true;
            }

            case MENU_GROUP_ID_PLAYBACK_START_CURRENT:
            case MENU_GROUP_ID_PLAYBACK_START_NEW:
            {
                // Both start groups simply play the row through playTrack.
                playTrack(position);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                return true;
            }

            default:
            {
                break;
            }
        }

        // Unknown groups go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Joins title and any non-empty artist, album and year in that order, and adds the uri for
     * remote items. For example, title "Song", artist "A", year "1999" gives "Song (A, 1999)".
     * Without a title the uri alone is used, and a null item gives "". The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = item.title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        // Clearing both first means a later cancel of the loading dialog finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing rather than dismissing makes the next show of the loading dialog
                    // rebuild it and run onPrepareDialog again, which starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String line = System.getProperty("line.separator");

                    String shoutcast;

                    // StreamInfo.empty() is compared by reference as the empty result.
                    if (trackInfo == null || trackInfo == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        // A non-empty stream title is put under the item title after a blank line,
                        // such as "Radio", two separators, "Morning Show"; otherwise only the item
                        // title is used.
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + line + line + trackInfo.getStreamTitle()
                                                                              : item.title;

                        // online != 0 selects the online status string; then one line each for
                        // current and unique listeners, peak, max and bitrate, each formatted from
                        // the StreamInfo counts.
                        shoutcast = getString((trackInfo.online != 0) ? R.string.metadata_status_online
                                                                      : R.string.metadata_status_offline)
                                    + line + getString(R.string.metadata_current_listeners,
                                                       trackInfo.currentListeners, trackInfo.uniqueListeners)
                                    + line + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                    + line + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                    + line + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog starts scrolled to the top; only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog the first time and then runs onPrepareDialog,
                    // which copies the fields just set into its views.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

// ============================================================================

    private void showRefreshSpinner()
    {
        // If the options menu has not been built yet, the request is remembered in
        // progressStartPending and onCreateOptionsMenu calls this method again once the refresh
        // item exists.
        boolean needProgress = false;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            needProgress = true;
        }

        progressStartPending = needProgress;
    }

    private void hideRefreshSpinner()
    {
        // Also clears progressStartPending so a later menu build does not restart the spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * refreshMenuItem is non-null only while the menu has a refresh item, which is kept only when
     * needRefresh is true; progressStartPending survives recreation with instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean progressStartPending;

// ============================================================================

    private static final String PREFS_PLAYLIST_FILENAME = "Radio75978_playlist.json";
    /**
     * REPEAT_MODE and PLAYLIST_MODE live in the audio preferences file, while listIndex,
     * playerState and currentTrack go to this activity's own preferences.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_LIST_LAST_POSITION = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_PLAYER_CURRENT_TRACK = "currentTrack";


    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * The ringtone, notification and alarm ids also serve as permission request codes and as
     * pendingRingtoneType, so they must stay distinct from each other and from other request codes
     * handled by the superclass.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_INFO = 6;

    private static final int MENU_GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_CACHE_DELETE_FILE = 19;

    private static final int MENU_GROUP_ID_CACHE_CLEAR_PROGRESS = 18;

    private static final int MENU_GROUP_ID_PLAYBACK_PAUSE = 16;
    private static final int MENU_GROUP_ID_PLAYBACK_STOP  = 17;
    private static final int MENU_GROUP_ID_PLAYBACK_START_CURRENT  = 14;
    private static final int MENU_GROUP_ID_PLAYBACK_START_NEW  = 15;

    /**
     * Request code for the write-settings screen opened by requestWriteSettingsPermission.
     */
    private static final int FILE_CHOOSE_INTENT_REQUEST = 50;

    /**
     * -1 means no explicit track. autoPlayTrack comes from the "AutoPlayTrack" extra on first
     * creation, and autoPlayPending asks for track 0 on a first launch that is not from a
     * notification. Either onServiceConnected or updateAdapter uses them up, whichever runs when
     * both the service and the playlist are ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Decides whether the playlist goes through the manager. It controls saving in onStop and
     * reloading in onRestart, and survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Each run reads the service position, updates the time text and, when present, the seek bar,
     * and posts itself again one second later while the service is playing. Playback stopping ends
     * the chain, and onStop removes pending runs from both views. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Shuffle items change the mode but leave handled false, so the superclass also sees them.
        // Repeat items count as handled only when a playlist exists. goto_current_track only shows
        // a toast.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.stop:
            {
                handled = true;

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Radio75978.this,
                                            audioService.getClass()));
                }
                break;
            }

            case R.id.refresh:
            {
                handled = true;

                // The scroll position is saved before expanding so updateAdapter can restore it
                // when the expanded list arrives.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder, with the uri added for remote items. Without a service track the
                // local current item is described, and an empty result falls back to the app name.
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem selected = playlist.getCurrentItem();
                    text = buildNowPlayingText(selected);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                                     AppNameProvider.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;

                break;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

// ============================================================================

    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the two must
     * stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Texts shown by the info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * views, and they go through instance state so a recreated dialog shows the same content and
     * scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and cached by the activity until removeDialog;
        // onPrepareDialog runs before every show.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO_LOADING:
            {
                ProgressDialog pdialog = new ProgressDialog(this);

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the loading dialog stops the fetch task and removes the
                        // dialog so the next request builds it again; with no task running the
                        // dialog is just dismissed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                dialog = pdialog;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The root view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its children after this method returns.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both closing paths clear the flag, which tells
                                        // onSaveInstanceState whether a scroll offset needs
                                        // saving.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skips filling when the dialog is not meant to be showing or was built without
                // its view.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title is shown as the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                       ? trackInfoTitle
                                       : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty, and all three are hidden otherwise. For example, an empty
                // artist hides the artist heading, line and text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descrHeading != null) descrHeading.setVisibility(View.VISIBLE);
                    if (descrLine != null) descrLine.setVisibility(View.VISIBLE);
                    if (descrText != null)
                    {
                        descrText.setText(trackInfoDescription);
                        descrText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling before layout would have no room to move.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descrHeading != null) descrHeading.setVisibility(View.GONE);
                    if (descrLine != null) descrLine.setVisibility(View.GONE);
                    if (descrText != null) descrText.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_TRACK_INFO_LOADING:
            {
                // Loading begins here each time the loading dialog is shown: live streams use
                // StreamInfoTask, assets AssetInfoTask and other items RemoteInfoTask. Each
                // delivers to showTrackInfo.
                final AudioItem item = trackInfoItem;

                if (item == null)
                {
                    // With no item to load, the dialog is removed on a later pass of the message
                    // loop, not while it is being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream())
                {
                    // A stream whose last fetch failed is not fetched again; the dialog goes
                    // straight to empty info.
                    if (!isDifferentFromLastBadHtml(item.uri))
                    {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = item;

                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo info)
                        {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError()
                        {
                            // The failing uri is recorded so the next request skips the fetch.
                            lastBadHtml = item.uri;
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(listener);

                    trackInfoTask = task;

                    task.execute(new String[] { item.uri });
                }
                else
                {
                    trackInfoItem = item;

                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask = task;

                        try
                        {
                            String path = item.uri;
                            // A non-empty playlist folder is put before the asset name. For
                            // example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder)))
                            {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the pending state is cleared and
                            // empty info is shown through the handler, so the loading dialog still
                            // closes.
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

// ============================================================================

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int textColor)
    {
        // -1 means no swatch color, which leaves the controls background unchanged while text
        // colors are still applied.
        if (lightColor != -1)
        {
            toolbarColor = lightColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor)
    {
        // With -1 the toolbar theme's text color is used when the theme attribute resolves; if it
        // does not, the field keeps its previous value.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        secondaryTextColor = this.textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            secondaryTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId),
                                                                  this.textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon shape and replaces its pixels with the text color, so the
            // play, pause and stop icons match the title text.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The content layout is audio_main; the controls are added later in onCreate from a
        // ViewStub.
        setContentView(R.layout.audio_main);
    }

// ============================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar or removed. The refresh item is kept only for
        // expandable playlists, and a spinner requested before the menu existed starts now.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

// ============================================================================

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls, buttons and list, restores saved state, works out the autoplay
        // requests, and then gets a playlist: directly from resources for a fixed list, through a
        // manager load for an expandable one, or by waiting for a manager that is already busy.
        // Ads, rotation and toolbar colors come last.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75978_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            int layoutResId = R.layout.radio_controls;
            controlsStub.setLayoutResource(layoutResId);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            View addedView = controlsStub.inflate();
            if (addedView == null) controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) stopButton.setOnClickListener(this);


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1, so a value assigned earlier is kept.
        if (accentColor == -1)
        {
            accentColor = AppNameProvider.getAppNameId(this);
        }

        boolean hasSavedTrackInfo;

        if (savedInstanceState != null)
        {
            hasSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasSavedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still waiting for info counts as saved track-info state, which makes the
            // playlist load below use a maximum age of 0.
            if (trackInfoItem != null) hasSavedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored text back into the title view before any service broadcast
            // arrives.
            if (statusText != null) setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hasSavedTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean notIntent = false;
        if (intent != null)
        {
            // -1 means no explicit track was asked for, or the activity is being recreated.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1)
                                                         : -1;
            notIntent = intent.getBooleanExtra("fromNotification", false);
        }

        // True only on a first creation that did not come from a notification. For example,
        // reopening from the playback notification leaves it false, so the current track is not
        // restarted at track 0.
        autoPlayPending = ((savedInstanceState == null && !notIntent));

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built at once from the resource arrays. When the manager is busy, its broadcast
        // will deliver the playlist, and only the refresh and spinner state is set up here.
        if (!Radio75978_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                                     this,
                                     R.array.Radio75978_track_types,
                                     R.array.Radio75978_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours. The load uses 0 when track-info dialog state is being
                // restored.
                startPlaylistLoad(!showingTrackInfo && !hasSavedTrackInfo ? 86400000L
                                                                          : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75978/radio_playlist_7";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                                                      R.array.Radio75978_track_files,
                                                                      R.array.Radio75978_track_titles,
                                                                      R.array.Radio75978_track_descriptions,
                                                                      R.array.Radio75978_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistModeOrDefault();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();
                updateAdapter();
            }
        }
        else
        {
            // After recreation the saved expandable and refresh flags are kept; they are computed
            // again only on first creation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                                         this,
                                         R.array.Radio75978_track_types,
                                         R.array.Radio75978_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio75978_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Radio75978.this,
                            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) screenRotation = display.getRotation();

        // Applies theme-based colors at once; onToolbarSwatchReady can replace them later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout again when the superclass asks for a delayed load.
        AdHelper.loadAd(Radio75978.this,
                            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3, and only when neither a connection nor a
        // bind is in progress, so a restart does not bind twice.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;

            Intent intent = new Intent("com.evronor.manele2015.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);

            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

            bindService(intent,
                        audioServiceConnection,
                        BIND_AUTO_CREATE);
        }

        // The three receivers are registered with LocalBroadcastManager, so they only get
        // broadcasts sent inside this app process.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                       intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                       intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evronor.manele2015.Radio75978.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                       intentFilter);
            }
        }

        // Refreshes the views from the service reference kept since the previous connection;
        // before the first connection it does nothing.
        updateNowPlayingUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position and player state are written on every pause, which also covers leaving
        // the screen.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is saving or expanding.
        if (playlistExpandable && !Radio75978_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled with interruption allowed, and the field cleared so nothing keeps the old
        // task.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding happens after a completed connection or a pending bind. Both flags are reset
        // so onStart binds again.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removes pending progress updates from both views, since either may have posted
        // progressUpdater.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        if (titleBlinker != null) titleBlinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Clearing these cached views makes the next use look them up again, and makes
        // updateNowPlayingUi copy the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // A running track-info fetch is cancelled so it cannot post dialog work to a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Dropping the service reference means later callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the same keys onCreate reads back. The dialog's scroll offset
        // is read from the live view only while the dialog is showing; otherwise the last stored
        // offset is kept.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            // Written only when non-null, so a missing key restores as null.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

// ============================================================================

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expand, SAVED a load with a 24-hour maximum age, and any other status nothing.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Radio75978_PlaylistManager.readStatus(Radio75978.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

// ============================================================================

    int accentColor = -1;

    /**
     * Set in onCreate and then read by every adapter and redraw path, and by CacheStateTask
     * through its activity field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

// ============================================================================

    final class CacheStateTask
        extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be assigned before
         * execute, because doInBackground dereferences it at once.
         */
        Radio75978 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null)
            {
                boolean storageReady = NetworkState.isStorageReady();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); isCurrent is then only read together with isActive, so no
                    // row counts as current.
                    AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned record loses its flag when storage is not ready or its
                                // file is gone. An unpinned DOWNLOADED record gets the flag when
                                // its file exists and is reset to NONE otherwise. Either
                                // DOWNLOADED outcome counts as a change.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not live. A record marked PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                         && (!isActive || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused. In any other service state its record is
                            // left as it is.
                            if (isActive && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                                   : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. A pinned record with its file
                    // present, or an unpinned record not marked DOWNLOADED, is skipped and does
                    // not count as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String uri = track.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The list is redrawn only when the task finished without cancellation and reported a
            // change.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
