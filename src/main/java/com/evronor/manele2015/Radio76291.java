/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound beside it for downloads and cache state. An expandable playlist is
 * requested from Radio76291_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
 * installs it, syncs it into the service and refreshes the list; any other playlist is built at
 * once from resource arrays. Buttons, the options menu and the context menu mostly send action
 * intents to the services. AudioServiceReceiver keeps the title, time label, seek bar and
 * play/pause buttons in step with the service. onStart binds and registers receivers, and onStop
 * undoes both.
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
 * Serves as its own click, item-click and item-context-menu listener: refreshList passes this
 * activity to the PlaylistAdapter, and onCreate attaches it to the transport buttons. All of these
 * callbacks read and write the shared playlist and audioService fields.
 */
public class Radio76291 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper instance is shared by every instance of this activity; its only use
     * here is the isParentReachable check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean enableFeature = true;

    /**
     * Yields "radio_event": the type name "Radio" lowercased, followed by a fixed suffix.
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gets the title of the activity used for analytics
     *
     * @return the title of the activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76291_activity_title);
    }

    /**
     * Gets the activity type used for analytics
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The parent class names come from a string array resource, so changing navigation parents
     * needs no code change here.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Indicates if the current activity is a detail activity
     *
     * @return true if the current activity is a detail activity,
     *         false otherwise.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed "material" style key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The audio_main layout must supply the music_controls stub, the recycler, the contentAdLayout
     * and the play, pause, stop, track_title and time_current views that later lookups expect;
     * most lookups tolerate a missing view, but the recycler does not.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the setup in a fixed order: views first, then any saved instance state, then the launch
     * intent, and only then the playlist. The playlist branch reads showingTrackInfo and the other
     * flags restored earlier, so those steps must stay ahead of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76291_activity_title);

        // The stub is swapped for the radio_controls layout. With the inflated id set to
        // View.NO_ID, the inflated root keeps whatever id its own layout gives it. If inflation
        // yields no view, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null, and each routes its clicks
        // to onClick, which tells them apart by view id.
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

        // The recycler is dereferenced without a null check, so the layout must contain it. Fixed
        // size lets the RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not yet looked up. The id feeds the fallback
        // "listening to" share text built from the app name.
        if (defaultAppId == -1) {
            defaultAppId = AppNameProvider.getAppNameId(this);
        }

        // Becomes true when the saved state shows the info dialog was visible or a track info
        // lookup was still running. In either case the first playlist load below is asked to use a
        // maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // Restoring the last stream that failed a lookup stops onPrepareDialog from fetching
            // it again after a restart.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // This parcelable is saved only while a lookup is in progress, so its presence alone
            // marks a pending lookup.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Replays the last status text into the title label so the label survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a refresh spinner request that arrived before the menu existed;
            // onCreateOptionsMenu starts the spinner when it sees the flag.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        boolean fromNotification;
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is played once the service is
            // bound or the list is refreshed, whichever comes first with a service available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-playing the first track is armed only on a fresh launch. A restored instance or a
        // launch from the playback notification leaves the current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the playlist manager is idle, this instance starts the work itself; while it is
        // busy, the pending broadcast will deliver the playlist later.
        if (!Radio76291_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio76291_track_types,
                R.array.Radio76291_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Requests a cached load with a maximum age of one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms), or 0 when the track info dialog is showing or pending.
                startPlaylistLoad(
                    !showingTrackInfo && !trackInfoPending ? STD_RELOAD_MILLISECONDS : 0L
                );
            } else {
                // A non-expandable playlist is built in place from the four parallel resource
                // arrays (files, titles, descriptions, types) and needs no manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76291/radio_playlist_14";
                Playlist.PlaylistExpander resources = expander.addTracks(
                    this,
                    R.array.Radio76291_track_files,
                    R.array.Radio76291_track_titles,
                    R.array.Radio76291_track_descriptions,
                    R.array.Radio76291_track_types
                );
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                // The service is usually not bound yet at this point, so refreshList only fills
                // the adapter; auto-play then happens in onServiceConnected.
                playlist = resources.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, a fresh launch still needs to know whether the
            // playlist is expandable, so the options menu keeps its refresh action. A restored
            // instance already has both flags from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio76291_track_types,
                    R.array.Radio76291_track_files
                );
            }

            // Shows the refresh spinner for an expansion started by an earlier instance; if the
            // menu is not built yet, the request is deferred through refreshPending.
            if (Radio76291_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the current display rotation; it stays -1 if no default display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 selects the theme-derived default colors until onToolbarSwatchReady supplies
        // a swatch color.
        applyToolbarColor(-1);
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding cacheBinding;

    /**
     * Last non-default toolbar swatch color, which is also used as the background of the controls
     * bar.
     */
    private int toolbarSwatch;

    /**
     * Looked up lazily only when a Stopped broadcast arrives, and cleared in onStop; most progress
     * code therefore falls back to the time label when this is null.
     */
    private SeekBar seekBar;

    /**
     * Set from the binder in onServiceConnected. It is not cleared on disconnect, so every use
     * checks for null and relies on audioBound for the connection status.
     */
    private AudioService audioService;

    /**
     * Set from the binder in onServiceConnected. Several actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Last text written through setTrackTitle; it is saved in the instance state and compared with
     * the no_track string to decide when the title gets cleared.
     */
    private String statusText;

    /**
     * -1 means the app name id has not been resolved yet.
     */
    int defaultAppId = -1;

    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied when dialog 2 is
     * prepared.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog (id 2), filled in by showTrackInfo and saved across
     * recreation. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across the permission dialogs and
     * the settings round trip; -1 means no request is pending.
     */
    private int pendingType = -1;

    /**
     * Playlist position that goes with pendingType; -1 means none.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so that quick shuffle and repeat taps replace the message instead
     * of stacking.
     */
    private Toast toast = null;

    private int accentColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;

    private boolean cacheBound = false;

    /**
     * Set as soon as bindService is called so that onStart does not bind twice before the
     * connection callback arrives; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * These switches control which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Only sharing and the share action start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility for the blinking time label: false means the next tick hides it.
     */
    private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo posts through
     * it so dialog work runs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * One day in milliseconds, used as the maximum age for playlist loads.
     */
    private static long STD_RELOAD_MILLISECONDS = 24 * 60 * 60 * 1000L;

    private int autoPlayTrack = -1;

    private Playlist playlist;

    /**
     * Connects the UI to the playback service: it stores the service, refreshes the controls,
     * reconciles the two playlists and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service, read through serviceRef.get(); the
            // result may be null, which the checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();

            // Resumes blinking the time label when this activity's playlist is already paused in
            // the service.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // When the service holds a non-empty playlist equal to ours, this activity adopts the
            // service's instance so both share the same index and state. When the service has no
            // playlist or an empty one, ours is handed to it. A different non-empty playlist in
            // the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The playlist is the same, uses the one already existing
                        // in the service
                        playlist = servicePlaylist;
                        // Turns auto-start off, as every other place does that hands this playlist
                        // to the service, so the service does not begin playing on its own;
                        // playback starts only through the explicit play intents.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launch intent takes priority over the fresh-launch
                // auto-play of track 0. Both flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

    /**
     * Once bound, the cache service is told which cache file to use and which file to preload; a
     * disconnect drops the binding reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Radio76291_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the time label between visible and hidden; starting from blinkState false,
     * the first tick hides it, the second shows it, and so on. It runs while playback is paused
     * and is stopped on any other state and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the position display once per second and reposts itself only while the service
     * reports playing, so it ends on its own once playback stops. It is hosted on the seek bar
     * when one has been looked up, otherwise on the time label.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dispatches on the clicked view id. Play, pause and stop need a bound service. Previous and
     * next go through the service only when this playlist is the one it is playing; otherwise they
     * just move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the current playlist to the service before the play intent so the
                    // index in the intent refers to this list. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist or none is loaded in the service, only the local current
                // index moves and the list redraws, which highlights the new selection without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or an unset mode
                // counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes the mode to this activity's playlist and to the service's playlist, which can be
     * different objects, then stores its name under PLAYLIST_MODE, where getShuffleMode reads it
     * back with valueOf. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        {
            SharedPreferences preferences = getPlayerPrefs();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    // commit writes synchronously, so the new mode is on disk before any later
                    // getShuffleMode call.
                    editor.commit();
                }
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE. A null message, as the options menu passes, suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        {
            SharedPreferences preferences = getPlayerPrefs();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which plays only if
     * the adapter has an item there.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids start from Menu.FIRST, which is 1: ringtone is group 1, notification 2, alarm 3,
     * share 4 and track info 6, and onContextItemSelected matches these numbers. The item id
     * carries the playlist position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The track info entry is offered only when the position resolves to an item;
                // otherwise a generic header is shown.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices that report no phone radio.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id selects the action. Groups 1 to 4 and
     * 6 match onCreateItemContextMenu, while groups 11 to 19 cover download, playback and cache
     * actions. Any unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Records the item and shows the progress dialog (id 3); onPrepareDialog then starts the
        // lookup for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        // Set when the selected action started playback or download
        boolean notifyAnalytics = false;

        // Groups 1 to 3 share one flow, with the group number also used as the permission request
        // code. If system settings are writable, the flow goes straight to the storage permission;
        // otherwise the user is first sent to the write-settings screen.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares a plain-text description of the chosen track. An empty description, which
            // happens only when getNowPlayingText returns an empty string, is replaced by the
            // app-name message.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String linkText = getNowPlayingText(track);
                            if (linkText.length() == 0) {
                                linkText = getString(R.string.listening_to,
                                    AppNameProvider.getAppName(this, defaultAppId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it afterwards: the play intent is
            // wrapped in a PendingIntent handed to the cache service, directly when bound or
            // through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate IdGenerator.next() values keep the play PendingIntent and
                        // the nested playlist load PendingIntent apart. PendingIntent.getService
                        // with an equal intent and the same request code returns the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio76291_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                        }
                        // The nested load intent lets the play request reload this playlist from
                        // its JSON file through the manager named by PLAYLIST_MANAGER_PREFIX.
                        Intent loadIntent = Radio76291_PlaylistManager.createLoadIntent(this,
                            "Radio76291_playlist.json");
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request could not be packaged, so
                        // the user sees an error instead of a download.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(downloadIntent);
                            }
                            notifyAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download with AUTOPLAY false; it uses the bound service when
            // available and an intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                "com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none bound, this group does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups simply play the selected position.
            case 14:
            case 15:
                playTrack(itemId);
                notifyAnalytics = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the saved playback progress of a track to 0. For the current track, playback
            // is stopped first; for any other track, the reset needs the bound cache service. The
            // list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Deletes the cached file of the track, directly through the bound service or through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                "com.evronor.manele2015.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (notifyAnalytics) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that requestStoragePermission used; a grant
     * applies the stored position to the matching RingtoneManager type. The pending request is
     * cleared on every path, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by the which
     * argument; dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelClickListener)
            .create()
            .show();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the UI thread. It returns true when any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio76291 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When Wi-Fi is not available, cacheExists is false for every item, so pinned
                // items lose their flag and downloaded items revert to NONE.
                boolean cacheEnabled = NetworkState.isWifiAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Playing states are compared only against this playlist; if the service plays
                    // another list, the empty item stands in as the current track so that no row
                    // matches.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentUrl = item.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item whose file is missing, or whose file is not
                                // checked because Wi-Fi is off, loses its pinned flag.
                                if (cacheItem.pinned) {
                                    boolean cacheExists = cacheEnabled &&
                                        activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheEnabled &&
                                        activity.cacheFileExists(cacheItem.fileName);

                                    if (cacheExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is a downloadable non-live track.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !currentUrl) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state its record is left
                            // as it is.
                            if (playlistPlaying && currentUrl) {
                                // This is the current track

                                CacheItem.CacheState stateToSet = null;

                                // If the player is playing,
                                // set the current track status to PLAYING
                                if (activity.audioService.isPlaying()) {
                                    // Check if we're streaming
                                    boolean streaming = activity.audioService.isStreaming();
                                    stateToSet = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    // Set PAUSED instead
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }

                                if (stateToSet != null) {
                                    activity.cacheService.setStatus(url, stateToSet);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Do not look for playing tracks, just update the cache status
                    int itemCount = activity.playlist.size();
                    // Without a service, only the file checks for pinned and downloaded items run;
                    // playing states are left alone.
                    for (int position = 0; position < itemCount && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean cacheExists = cacheEnabled &&
                                        activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheEnabled &&
                                        activity.cacheFileExists(cacheItem.fileName);

                                    if (cacheExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The boolean is boxed to Boolean because the raw AsyncTask returns Object;
            // onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task, as onStop cancels it, does not touch the list.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to.
     */
    private boolean cacheFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * A color of -1 means the theme default: the text color of the toolbar theme becomes the
     * accent, when that theme resolves. Any other value is used as the accent directly. The accent
     * then tints the play, pause and stop icons and colors the title and time labels.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            // Default color, use the theme's primary color, turn it into a text color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            // Some swatch color, just use it
            accentColor = color;
        }

        // The highlight starts as the accent and is replaced by the toolbar theme's tint of the
        // accent when that theme resolves.
        highlightColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the title text color is still
     * applied, and -1 there again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        if (color != -1) {
            toolbarSwatch = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * The share action is forced into the action bar when enabled and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a spinner requested earlier starts
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            // Clearing refreshItem makes later spinner requests fall back to setting
            // refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled action sets processed; anything left unprocessed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String linkText = "";

                // Prefers the service's now-playing text unless it equals no_track, and appends
                // the current item's URI when that item is remote. For example, a title "Song"
                // with a remote URI gives the listening_to text for "Song", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        linkText += (linkText.length() > 0 ? " " : "") + currentItem.uri;
                    }
                } else {
                    // Without a track in the service, the share text is built from the playlist's
                    // current item, if an index is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        linkText = getNowPlayingText(currentItem);
                    }
                }

                // Falls back to a message built from the app name when no track text is available.
                if (linkText.length() == 0) {
                    linkText = getString(R.string.listening_to, AppNameProvider.getAppName(this, defaultAppId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(sendIntent);

                processed = true;
                break;
            }

            // The scroll position is saved first because the expanded playlist replaces the
            // adapter data and refreshList restores the saved position.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            // This action always answers with the "no current track" message and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The shuffle cases leave processed false, so the superclass is also offered these
            // items.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The repeat cases count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            // Stop is reported as handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
        }

        if (!processed) {
            // Dispatch to parent only if not processed
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * True when the resource arrays describe a playlist that the manager must expand and persist
     * rather than a fixed list.
     */
    private boolean playlistExpandable;

    /**
     * Armed by a fresh launch and cleared once track 0 has been started, or once refreshList has
     * handled it with a bound service.
     */
    private boolean autoPlayPending;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Binds the playback service, registers the three local receivers if they are not already
     * registered, and syncs the controls. onStop reverses each step, so the two must stay paired.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type travel
        // with the bind intent.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                "com.evronor.manele2015.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is non-null only while registered, and onStop nulls them, so the
        // next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference is held now; onServiceConnected refreshes again once the
        // binding completes.
        refreshPlaybackUi();
    }

    /**
     * Asks the manager to load the playlist from its JSON file, passing the maximum age in
     * milliseconds. If the file cannot be loaded, the manager answers PLAYLIST_NOT_LOADED, and the
     * receiver then expands the playlist.
     */
    private void startPlaylistLoad(long update_interval)
    {
        Intent pl_intent = new Intent(
            "com.evronor.manele2015.Radio76291.PlaylistManager.action.LOAD",
            null,
            Radio76291.this,
            Radio76291_PlaylistManager.class);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76291_playlist.json");
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", update_interval);
        startService(pl_intent);
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same as this one, as judged by isSameAs.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is handed to the manager through a static before the SAVE intent is sent, so
     * the service saves this exact list.
     */
    private void savePlaylistToFile()
    {
        Intent pl_intent = new Intent(
            "com.evronor.manele2015.Radio76291.PlaylistManager.action.SAVE",
            null,
            Radio76291.this,
            Radio76291_PlaylistManager.class);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76291_playlist.json");
        Radio76291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pl_intent);
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds, unregisters the receivers and stops all timed UI work. The cached
     * title and seek bar views are dropped so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio76291_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called when a bind was merely requested too, since a pending bind must
        // also be released.
        if (audioBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The label is forced visible because the blink timer may have stopped on a hidden tick.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Loads the ad into the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED triggers a fresh
     * expansion and SAVED triggers a load with a one-day maximum age. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio76291_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(STD_RELOAD_MILLISECONDS);
            }
        }
    }

    /**
     * Expansion runs inside the manager service from the four resource array ids. The playlist
     * built here has no tracks; it only carries the name, source and modes, and is stored as the
     * manager's current playlist before the intent goes out.
     */
    private void expandPlaylist()
    {
        Intent pl_intent = new Intent(
            "com.evronor.manele2015.Radio76291.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio76291_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76291/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio76291_PlaylistManager.setCurrentPlaylist(newPlaylist);

        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio76291_track_files);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio76291_track_titles);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio76291_track_descriptions);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio76291_track_types);
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76291_playlist.json");
        // Asks the manager to write the result to the JSON file once expanded, so the next launch
        // can load it.
        pl_intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pl_intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets the playlist on the list adapter, restores the list scroll position
     * and starts a pending auto play, if any.
     */
    private void refreshList()
    {
        // Called after every playlist change; without a recycler there is nothing to refresh.
        if (recyclerView == null) return;

        // The adapter is created only once and later only receives the new playlist, which keeps
        // the RecyclerView from being reset on each reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio76291
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Checks if the service playlist is the same as this one
                boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only while the service is preparing, or is paused on a
                // different playlist. If the service is paused on this same playlist or is already
                // playing, nothing starts, but the request is still used up.
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !playlistEquals)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Checks if the service playlist is the same as this one
                boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing()
                    || (audioService.isPaused() && !playlistEquals)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, autoPlayPending is already false and needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the local index first so the adapter highlights the row, then plays only when the
     * adapter has an item at that position and the service exists. A position beyond the list
     * therefore changes the index but plays nothing.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // If the service is not actually bound, the play intent doubles as a bind intent, and
            // onServiceConnected refreshes the UI later.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps playback broadcasts onto the controls and the list, but only while the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped so they cannot overwrite this
            // screen's title or position.
            if (!isPlaylistPlaying()) {
                return; // Ignore messages from another playlist
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

                // The state travels as an enum constant name; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing resets the position display to zero, shows the pause button and
                    // stops blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink of the time label, which Preparing, Playing and
                    // Stopped all stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, since they show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and the label shows something other than no_track is blanked instead,
                // which keeps a stopped player from showing stale metadata.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; an error without a message is ignored.
                String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the state of the audio service and syncs the UI with the current
     * track and state.
     */
    private void refreshPlaybackUi()
    {
        // Syncs title, position and buttons only when the service is playing this playlist. The
        // title is rewritten only when trackTitleView is null, which playTrack and onStop force.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1
                    ? TimeFormatter.format(currentPosition) : "0:00");
                // Starts the once-per-second position updates; the runnable stops reposting when
                // playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the status text and shows it in the track title label.
     */
    private void setTrackTitle(String text)
    {
        // Stores the text first so it is saved even when the label view cannot be found yet.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the text of the current time label.
     */
    private void setCurrentTimeText(String currentTime)
    {
        // The label is looked up lazily, so calls made before the controls are inflated simply do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes the Play/Pause combo control update its state.
     * <p>
     * The pause button is only shown if the playlists are the same.
     *
     * @param playing if true, pauseButton should be displayed, if false, playButton instead.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is reported and the service holds this
        // playlist; otherwise play shows. Exactly one of the two is visible whenever both views
        // exist.
        boolean validPlaylist = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (validPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (validPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the last one whose lookup failed, so only that single
     * failed stream is skipped.
     */
    private boolean isNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Fills in the track information and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Ensure onPrepareDialog begins with null member
        infoLoader = null;
        // Clearing trackInfoItem also keeps it out of the saved state, so a recreated activity
        // does not restart the lookup.
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed rather than dismissed so that it is
                    // rebuilt fresh for the next lookup.
                    removeDialog(3);

                    String infoText;
                    // This is a reference comparison, so only the very object that
                    // StreamInfo.empty() returns counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        // Use system's line separator
                        String newLine = System.getProperty("line.separator");

                        // online is treated as a flag, where any non-zero value means online; the
                        // listener counts and bitrate go into formatted lines.
                        int metadataStatus = info.online;
                        int currentListeners = info.currentListeners;
                        int peakListeners = info.peakListeners;
                        int maxListeners = info.maxListeners;
                        int uniqueListeners = info.uniqueListeners;
                        int bitrate = info.bitrate;

                        // Store the title, maybe appending the stream's name
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title
                            + newLine + newLine + info.getStreamTitle() : item.title;

                        // Build the info text
                        infoText = getString(metadataStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        infoText += newLine;
                        infoText += getString(R.string.metadata_current_listeners,
                            currentListeners, uniqueListeners);
                        infoText += newLine;
                        infoText += getString(R.string.metadata_peak_listeners,
                            peakListeners);
                        infoText += newLine;
                        infoText += getString(R.string.metadata_max_listeners,
                            maxListeners);
                        infoText += newLine;
                        infoText += getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        // Store the title as is
                        trackInfoTitle = item.title;

                        // Empty info text
                        infoText = "";
                    }
                    // Stream lookups fill only the title, the info text and the description;
                    // artist, album and year are blanked so that old values do not show in dialog
                    // 2.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag marks the info dialog as open; it is saved and cleared by the
                    // dialog's OK and cancel handlers.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshPending;

    /**
     * The refresh menu item, or null when the menu is not built or has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * Non-null only while registered, between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Synchronizes the given playlist with the one in the audio service and
     * hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Copies the service's current position and playback state into a newly loaded playlist
        // before handing it to the service, so a reload does not reset what is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                // The position is carried over only when the service's playlist differs from this
                // activity's playlist object but is the same as the new list. If it is neither,
                // the method returns and the service keeps its own playlist.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index is still its
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI; for example, a track that moved from index 3 to
                    // index 5 ends up at 5.
                    int position = currentPlaylist.getCurrentIndex();

                    if (position == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(position),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when no
                // index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Broadcast receiver for the {@code SetRingtone} service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both the success and the error broadcast are accepted without further action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Broadcast receiver for the {@code PlaylistManager} service.
     * <p>
     * Handles the not-loaded message by invoking {@code expandPlaylist()}.
     * When a load or expansion completes, applies the repeat and shuffle
     * modes to the new playlist and synchronizes it with the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Installs playlists delivered by the manager. A successful load is applied and saved back
         * to the file, while an expansion is applied and then ends the refresh spinner.
         * PLAYLIST_NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Synchronize with audio service
                boolean playlistWarmedUp = audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)
                    );
                // Each load resets repeat to OFF, while shuffle comes from the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio76291_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saving right after a load refreshes the JSON file with the repeat and
                    // shuffle modes just applied.
                    savePlaylistToFile();

                    if (playlistWarmedUp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restarts the paused-state blink for the reloaded list, as onServiceConnected
                    // does.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file turns into a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Synchronize with audio service
                boolean playlistWarmedUp = audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)
                    );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio76291_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistWarmedUp) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to deliver.
                stopRefreshSpinner();
            } else if ("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.evronor.manele2015.Radio76291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; a missing status is ignored, and valueOf
                // throws for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running track info task, kept so cancelling the progress dialog can cancel it.
     */
    TrackInfoLoader infoLoader;
    /**
     * URI of the last stream whose lookup failed. It is volatile because the failure callback may
     * set it off the thread that reads it, and it is saved under "LastBad7Html", the same key
     * onCreate reads.
     */
    volatile String lastBadHtml;

    @Override
    protected void onUserLeaveHint()
    {
        // No-op
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows an indeterminate "getting track info"
     * progress; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            // Closing by OK or by cancel both clear the flag, so the dialog is not
                            // reopened after recreation.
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
                    });
                dialog = builder
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup, drops the pending item and removes
                        // the dialog so a new lookup starts from scratch; without a running
                        // loader, the cancel only dismisses.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;

                            removeDialog(3);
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

    /**
     * Track whose info is being looked up; it is non-null only between the context menu choice and
     * showTrackInfo or a cancel.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;

    /**
     * Dialog 2 is filled from the trackInfo fields each time it appears. Dialog 3 starts the
     * lookup that eventually calls showTrackInfo, which replaces the progress dialog with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, info text and description follow one pattern: heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Posting delays the scroll until the dialog has been laid out, since
                        // scrolling earlier would have no content height to scroll within.
                        if (scrollView != null) {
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
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is queried over the network unless it is the stream that last failed.
            // Assets are read from the APK, and anything else is fetched as remote metadata.
            // Without an item, an empty dialog is shown.
            final AudioItem finalTrackInfoItem = trackInfoItem;
            if (finalTrackInfoItem != null) {
                if (finalTrackInfoItem.type.isLiveStream()) {
                    // For the stream recorded in lastBadHtml, the lookup is skipped and empty info
                    // is shown at once.
                    boolean newHtml = isNewHtml(finalTrackInfoItem.uri);
                    if (newHtml) {
                        trackInfoItem = finalTrackInfoItem;

                        // A failed stream lookup records its URI in lastBadHtml and shows the
                        // dialog with empty info; success shows the fetched stream info.
                        TrackInfoLoader.Listener resultHandler = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo trackInfo)
                            {
                                Radio76291.this.showTrackInfo(
                                    finalTrackInfoItem, trackInfo);
                            }

                            @Override
                            public void onError()
                            {
                                // The failing stream is recorded, so it is not fetched again.
                                lastBadHtml = finalTrackInfoItem.uri;
                                Radio76291.this.showTrackInfo(
                                    finalTrackInfoItem, StreamInfo.empty());
                            }

                            public void handleFinish()
                            {
                                Radio76291.this.removeDialog(3);
                            }

                            public void handleCancel()
                            {
                                Radio76291.this.removeDialog(3);
                            }
                        };

                        // Get track info from stream
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                        // Stored so that cancelling the progress dialog can cancel this task.
                        infoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{finalTrackInfoItem.uri});
                    } else {
                        showTrackInfo(finalTrackInfoItem, StreamInfo.empty());
                    }
                } else {
                    // Get metadata from file
                    trackInfoItem = finalTrackInfoItem;

                    // File metadata arrives as a StreamInfo and goes through the same
                    // showTrackInfo path as stream data.
                    TrackInfoLoader.Listener resultHandler = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo metadata)
                        {
                            Radio76291.this.showTrackInfo(
                                finalTrackInfoItem,
                                metadata
                            );
                        }

                        public void handleFinish()
                        {
                            Radio76291.this.removeDialog(3);
                        }

                        public void handleCancel()
                        {
                            Radio76291.this.removeDialog(3);
                        }
                    };

                    if (finalTrackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                        infoLoader = assetInfoTask;

                        try {
                            String assetName = finalTrackInfoItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder: folder "music" and
                            // name "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // the name as given.
                            String fullPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + assetName : assetName;

                            // Gets the track's meta data and displays it
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the loader is dropped and an empty
                            // info dialog is posted instead of leaving the progress dialog
                            // spinning.
                            e.printStackTrace();

                            infoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(finalTrackInfoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultHandler);
                        infoLoader = remoteInfoTask;

                        /* Gets the track's meta data and displays it */
                        remoteInfoTask.execute(new String[]{finalTrackInfoItem.uri});
                    }
                }
            } else {
                // With no item to look up, for example after a restore that lost it, an empty info
                // dialog is posted.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            showTrackInfo(AudioItem.empty(), StreamInfo.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Everything saved in onSaveInstanceState is read back in onCreate, where it must be available
     * before the playlist logic runs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // This is handled in onCreate(Bundle) instead
    }

    /**
     * Every key written here must match the key onCreate reads, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving refreshPending lets a spinner requested before the menu existed survive
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list scroll position is saved on every pause so restoreListScroll can return to it after
     * a reload or restart.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Player-wide settings live in a named preferences file, separate from the per-activity
     * getPreferences file that holds list position and track.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored preference, then this activity's playlist, then the service,
     * then SEQUENTIAL. Note that a playlist whose shuffleMode is null still yields null here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        // The stored value is an enum name written by setShuffleMode; valueOf throws for any
        // string that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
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
     * If the refresh item is not available yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a stop also cancels a spinner that was requested but not
     * yet shown.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhone()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast gets its text replaced and is
     * shown again.
     */
    private void showToast(String message)
    {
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

    /**
     * Builds the shared "listening to" text: the title, then artist, album and year in
     * parentheses, joined by ", ", then the URI for remote items. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the URI is used,
     * and a null item yields listening_to with an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String linkText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Append optional metadata
                linkText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    linkText += " (";
                    if (hasArtist) {
                        linkText += artist;

                        if (hasAlbum) {
                            linkText += ", " + album;
                        }

                        if (hasYear) {
                            linkText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        linkText += album;

                        if (hasYear) {
                            linkText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            linkText += year;
                        }
                    }
                    linkText += ")";
                }

                if (item.isRemote()) {
                    linkText += " " + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    linkText = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, so callers never get an empty string back
        // from this method.
        linkText = getString(R.string.listening_to, linkText);

        return linkText;
    }

    /**
     * Stores the request first so the permission callbacks can find it. When permission is already
     * granted, the sound is applied at once and the pending request is cleared.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation is shown first, and the system
            // request starts only after OK; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Radio76291.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }

                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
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
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // The sound type doubles as the request code, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens this app's write-settings screen with request code 50;
     * onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evronor.manele2015"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }

                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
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
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so this always
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present,
     * the stored request moves on to the storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for ringtones. Only then does SetRingtoneService receive the item, the playlist
     * folder and the sound type. Each failed check shows its own message.
     */
    private void setAsSound(int trackSelected, int ringtoneType)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackSelected)
                    ? playlist.getItem(trackSelected)
                    : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones need telephony, while notification and alarm sounds are
                        // allowed on devices without a phone.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Show message
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        } else {
                            // Start service to set track as ringtone
                            Intent setAsRingtoneIntent = new Intent(
                                Radio76291.this,
                                SetRingtoneService.class
                            );
                            setAsRingtoneIntent.putExtra(
                                "com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                            setAsRingtoneIntent.putExtra(
                                "com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setAsRingtoneIntent.putExtra(
                                "com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setAsRingtoneIntent);
                        }
                    } else {
                        // Show message
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    // Show message
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                // Show message
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            // Show message
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage blocks setting a sound.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other type.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringRes);
    }
}
