/*
 * Runs a radio screen that lists a playlist built from resource arrays, plays it through a bound
 * AudioService, and mirrors the player's state in play/pause/stop buttons, a title line and a time
 * display. onCreate either builds the playlist at once or, when the track arrays are expandable,
 * asks Radio92133_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result and hands it to the player. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them. onServiceConnected
 * reconciles the activity's playlist with the player's and may auto-play a track. Context-menu
 * entries lead to setting a sound (behind write-settings and storage permission prompts), sharing,
 * a track-info dialog fed by background tasks, and cache downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio92133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    // Data members
    int listenerCode = -1;
    // Internal data members
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection.onServiceConnected; the context-menu download and delete
     * paths fall back to startService intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) waiting on a permission
     * answer, or -1 when nothing is pending; it is always set and cleared together with
     * pendingPermissionCode.
     */
    private int pendingRequestCode = -1;
    /**
     * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
     * string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Playlist position of the track that the pending sound request applies to, or -1; setAsSound
     * receives it once the permissions are granted.
     */
    private int pendingPermissionCode = -1;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice, and onStop nulls each one after unregistering
     * it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter; it can be replaced by the player's own playlist object on
     * connection, or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Turns true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet; onStart binds only when
     * this and serviceBound are both false, and onStop unbinds when either is true.
     */
    private boolean bindRequested = false;
    private boolean cacheBoundFlag = false;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; it is reset to
     * -1 the first time refreshList or onServiceConnected runs with both a playlist and the
     * service available.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification; the first moment with both
     * playlist and service then plays track 0 if the player is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private Toast toast = null;
    /**
     * These flags decide which context-menu entries are added and acted on; as initialized, only
     * sharing is enabled, so the ringtone, notification and alarm entries are neither offered nor
     * handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Remembers a request to expand the refresh action made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh menu item; true only when the playlist is expandable.
     */
    private boolean needRefresh;
    private int toolbarColor;
    /**
     * Whether the track arrays need the playlist manager; restored from the instance state and
     * rechecked in onCreate when the manager is idle.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshAction and
     * hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    // Variables used for blinking the currentTimeView
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused player
     * shows a blinking clock; blinkOn starts false, so the first tick hides the view and the next
     * shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flip happens only when the view exists, so a tick with no view leaves the
                // phase unchanged.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks in showTrackInfo and onPrepareDialog run there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Semi-opaque white defaults, replaced by applyToolbarColors from the toolbar theme or from
     * the swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * Local broadcasts reach only receivers registered in this app process; every receiver in this
     * class goes through this manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // Player controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Inflated content of the track-info dialog, kept so onPrepareDialog can refill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents, filled by showTrackInfo and carried through the instance state
     * so a recreated activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu pick until showTrackInfo or
     * a cancel clears it, and saved under GettingTrackInfo so onCreate knows a fetch was running.
     */
    AudioItem pendingItem;
    TrackInfoLoader trackInfoTask;
    /**
     * uri of the last live stream that returned no stream info; hasNewHtml compares against it so
     * the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; OK and cancel on that dialog set it back to false.
     */
    boolean showingTrackInfo;

    // Activity lifecycle event handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here because onStart needs it to register the receivers.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92133_activity_title);

        // Enable player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id its own layout gives it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // If inflation returns null the stub is hidden, and the button lookups below then find
            // nothing and leave the fields null.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                // Inflation failed
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached and gets this activity as listener;
        // onClick dispatches on the view id.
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

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip resizing itself when the adapter contents change, which
        // happens on each notifyDataSetChanged in this class.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Note that we can't restore the list yet, as we don't have the playlist at the moment.
        // We'll do it in refreshList() after the playlist has been set or loaded.

        if (listenerCode == -1) {
            // Resolved once per instance; getAppName uses it for the generic share message when no
            // track text is available.
            listenerCode = AppNameProvider.getAppNameId(this);
        }

        // Becomes true when a track-info fetch was in flight at save time; together with
        // showingTrackInfo it drops the playlist age limit to zero.
        boolean gettingTrackTitles = false;
        if (savedInstanceState != null) {
            // Preserve track info position between screen orientation change.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the ones written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackTitles = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title at once instead of waiting for a broadcast from the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back from the bundle, and the branch below may overwrite them
            // when the manager is idle.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // Auto-play extras count only on a fresh start; after recreation autoPlayTrack is
            // forced to -1 so a rotation does not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification sets auto-play; a recreated
        // activity never does.
        autoPlayPending = (savedInstanceState == null) && (!launchedFromNotification);

        // While the manager is busy its result arrives later through PlaylistManagerReceiver, so
        // no playlist is built here in that case.
        if (!Radio92133_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable track arrays go through the manager; other arrays are turned into a
            // playlist right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92133_track_types, R.array.Radio92133_track_files);
            if (playlistExpandable) {

                needRefresh = true;

                // The limit goes to the manager as MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms normally, and 0 when the track-info dialog was showing or loading
                // at save time.
                long ageLimit;
                if (showingTrackInfo || gettingTrackTitles) {
                    ageLimit = 0L;
                } else {
                    ageLimit = 24L * 60L * 60L * 1000L;  // Refresh if > 24 hours old
                }
                loadPlaylist(ageLimit);

            } else {

                // Playlist is not expandable: build it from the track resources right away.
                Playlist.PlaylistExpander plxb = new Playlist.PlaylistExpander(this);
                // The same name and settings are used in expandPlaylist, so both routes produce
                // equally configured playlists.
                plxb.name = "Radio92133/radio_playlist_17";
                Playlist.PlaylistExpander initialChunk = plxb.addTracks(this, R.array.Radio92133_track_files,
                        R.array.Radio92133_track_titles, R.array.Radio92133_track_descriptions, R.array.Radio92133_track_types);
                initialChunk.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist and audioService are null in a fresh instance, so
                // getPlaylistMode uses the saved PLAYLIST_MODE preference or falls back to
                // SEQUENTIAL.
                initialChunk.shuffleMode = getPlaylistMode();
                initialChunk.repeatMode = Playlist.RepeatMode.OFF;
                initialChunk.ownerClassName = getClass().getName();
                playlist = initialChunk.build();

                // Installs the adapter; the auto-play part of refreshList needs the service, so on
                // a fresh start it is left to onServiceConnected.
                refreshList();
            }

        } else {

            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // After recreation these flags were restored from the bundle; only a fresh start
                // computes them here.
                boolean expandable = Playlist.isExpandable(this, R.array.Radio92133_track_types, R.array.Radio92133_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }

            // Starts the refresh progress; the menu does not exist yet, so startProgressPending
            // carries the request to onCreateOptionsMenu.
            if (Radio92133_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Load ad, if appropriate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
            // audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioReceiver == null) {
            // AudioServiceReceiver handles these five actions; it ignores all of them unless the
            // player holds this activity's playlist.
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
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls when the service is already bound; otherwise onServiceConnected
        // calls this again once the binder arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here: an EXPANDED status from the manager starts a new
        // expansion, and a SAVED status reloads the stored list with the 24-hour limit.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio92133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores scroll position, playback state and current track in this activity's private
        // preferences; refreshList reads listIndex back through restoreScrollPosition.
        saveListState();

        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch runs; onCreate treats the key's presence as a fetch that was
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads the default 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && (!Radio92133_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancel all scheduled or running background tasks
        if (cacheSyncTask != null) {
            // Stops the cache walk; its onPostExecute then skips the repaint because isCancelled
            // is true.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, also of a bind still pending, clears bindRequested, so the next onStart() can
        // bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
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

        // The blinker and the progress updates stop here; onServiceConnected() starts them again.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            // Left visible so a stop during the invisible phase of the blink does not leave the
            // clock hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // With trackTitleView null, the next updatePlaybackUi rewrites the title from the service,
        // and setTrackTitle looks the view up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears startProgressPending, so a running expansion
        // shows no progress after a restart until the manager reports again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not post a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Drops the service reference.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //*** Options menu methods
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Activity options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the item is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; when kept, a progress request made
        // before the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This menu item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll position first, then asks the manager to rebuild the playlist; the
            // result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast that hides the
            // progress.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text unless it equals the no_track
                // placeholder, then appends the uri of a remote item; e.g. text "Morning Show" for
                // a remote item gives the listening_to text followed by a space and the uri.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String desc = audioService.getNowPlayingText();
                    if ((desc != null) && (desc.length() > 0)) {
                        String noTrack = getString(R.string.no_track);
                        if (!desc.equals(noTrack)) {
                            message = getString(R.string.listening_to, desc);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a track in the service, the playlist's current item is described
                    // through describeTrack.
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                // Neither source produced text, so the app name from AppNameProvider fills the
                // listening_to string.
                if (message.length() == 0) {
                    // Generic message
                    message = getString(R.string.listening_to, AppNameProvider.getAppName(this, listenerCode));
                }

                // A plain-text ACTION_SEND intent, so the system lets the user choose the target
                // app.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop: {
                if ((audioService != null)) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is changed.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }

            // Repeat items act only when a playlist exists; otherwise handled stays false and
            // super sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
        }

        // Items not handled here, and the shuffle items, fall through to the parent activity.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id is the action, as
        // onCreateItemContextMenu adds them; -1 goes straight to super.
        final int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            boolean repaint = false;
            switch (item.getGroupId()) {
                case 1 /*GROUP_RINGTONE*/: {
                    // Write-settings access comes first; without it the user is sent to the system
                    // settings screen, and onActivityResult resumes with the storage permission
                    // step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1 /*GROUP_RINGTONE*/, position);
                        } else {
                            requestWriteSettingsPermission(1 /*GROUP_RINGTONE*/, position);
                        }
                    }
                    break;
                }
                case 2 /*GROUP_NOTIFICATION_SOUND*/: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2 /*GROUP_NOTIFICATION_SOUND*/, position);
                        } else {
                            requestWriteSettingsPermission(2 /*GROUP_NOTIFICATION_SOUND*/, position);
                        }
                    }
                    break;
                }
                case 3 /*GROUP_ALARM_SOUND*/: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3 /*GROUP_ALARM_SOUND*/, position);
                        } else {
                            requestWriteSettingsPermission(3 /*GROUP_ALARM_SOUND*/, position);
                        }
                    }
                    break;
                }
                case 4 /*GROUP_SHARE*/: {
                    // The selected row is shared with describeTrack's text, or the generic
                    // app-name text when that is empty; a missing playlist or item only toasts an
                    // error.
                    if (shareAllowed) {
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    // Generic message
                                    message = getString(R.string.listening_to, AppNameProvider.getAppName(this, listenerCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                // Stores the item and opens dialog 3, whose onPrepareDialog starts the info fetch.
                case 6 /*GROUP_ITEM_INFO*/: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Builds a PLAY intent for AudioService with the position, playlist id, manager
                // prefix and title, plus a pending intent that asks the manager to load the stored
                // playlist, then hands the PLAY intent to the cache download as its autoplay
                // intent; live streams are skipped.
                case 11 /*GROUP_DOWNLOAD_NOTIFY*/:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Extras are ignored when PendingIntents are matched, so a fresh
                            // request code per call keeps a later download's PLAY intent from
                            // reusing an earlier one's extras.
                            int waiterId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String key = audioItem.title;
                            Intent waiter = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
                            waiter.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                            waiter.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                waiter.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            waiter.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio92133_PlaylistManager.getIntentPrefix());
                            if (key != null && !key.isEmpty()) {
                                waiter.putExtra("com.evronor.manele2015.extra.TITLE", key);
                            }

                            Intent loadPlaylist = Radio92133_PlaylistManager.createLoadIntent(this, "Radio92133_playlist.json");
                            // Flag 0 returns an existing PendingIntent if one with an equal intent
                            // and the same request code exists, which the fresh code from
                            // IdGenerator avoids.
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
                            waiter.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            final PendingIntent waiterIntent = PendingIntent.getService(this, waiterId, waiter, 0);
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with AUTOPLAY true and the same PLAY
                            // intent.
                            if (waiterIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, waiterIntent);
                                } else {
                                    Intent download = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                    download.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", waiterIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // local is true for live streams, and those are never downloaded; other
                // downloadable items go to the cache service, or to a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12 /*GROUP_DOWNLOAD*/:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            // The value comes from the item type, so a downloadable live-stream
                            // item still does nothing here.
                            boolean local = audioItem.type.isLiveStream() /*streaming*/;
                            if (!local) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent download = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none, nothing happens.
                case 13 /*GROUP_CANCEL_DOWNLOAD*/:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service when present, otherwise a DELETE intent to
                // AudioCacheService.
                case 19 /*GROUP_REMOVE_FILE*/:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteFile = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteFile.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                startService(deleteFile);
                            }
                        }
                    }
                    break;
                // Both groups play the row through playTrack, which leaves the choice of cache or
                // stream to the service.
                case 14 /*GROUP_PLAY_FROM_CACHE*/:
                case 15 /*GROUP_PLAY_FROM_STREAM*/:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the player holds; other rows are ignored.
                case 16 /*GROUP_PAUSE*/:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentlyPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)));
                        if (currentlyPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17 /*GROUP_STOP*/:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentlyPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)));
                        if (currentlyPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the row being played, playback stops first and the list always repaints; for
                // another row, the cache progress is reset to 0 and the list repaints only when
                // the cache service is bound.
                case 18 /*GROUP_REMOVE_FROM_CACHE*/:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentlyPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)));
                        if (currentlyPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            repaint = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                repaint = true;
                            }
                        }
                        if (repaint) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when a flag or a null check
        // made it do nothing.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request, then shows an OK/Cancel dialog; OK opens the system write-settings
     * screen for this package with request code 50, while Cancel or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result arrives in onActivityResult() with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.evronor.manele2015"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        String requestText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestText, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decides by re-checking canWriteSettings rather than by resultCode; a grant moves on to
        // the storage permission step with the stored group and position.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted, set the sound according to the pending request.
                if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                // Permission is denied. Reset all pending requests.
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group; an empty grantResults array, as from an
        // interrupted request, counts as a denial and nothing is set.
        switch (requestCode) {
            case 1 /*GROUP_RINGTONE*/: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, 1 /*GROUP_RINGTONE*/);
                }
                break;
            }
            case 2 /*GROUP_NOTIFICATION_SOUND*/: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, 2 /*GROUP_NOTIFICATION_SOUND*/);
                }
                break;
            }
            // Group 3 becomes sound type 4, the value getSoundTypeName names as alarm sound.
            case 3 /*GROUP_ALARM_SOUND*/: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionCode, 4 /*GROUP_ALARM_SOUND*/);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whatever the outcome, including request codes handled by
        // super.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Storage permission step: already granted runs setAsSound at once; when a rationale is due a
     * confirm dialog asks first; otherwise the system prompt appears directly, with the group
     * number as request code.
     */
    private void requestSoundPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // The permission is checked on every call, so a grant made earlier skips both dialogs.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Checking for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // OK requests the permission with pendingRequestCode, which still holds the group
                // set at the top of this method.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio92133.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                String requestText = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestText, listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult under the same group number.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Permission granted, perform the pending action
            switch (requestCode) {
                case 1:
                    setAsSound(pendingPermissionCode, 1);
                    break;
                case 2:
                    setAsSound(pendingPermissionCode, 2);
                    break;
                // As in onRequestPermissionsResult, group 3 maps to type 4; getSoundTypeName
                // accepts only 1, 2 and 4.
                case 3:
                    setAsSound(pendingPermissionCode, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * not a live stream, and that a ringtone (type 1) has a phone radio; each failure toasts and
     * returns, otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a ringtone needs telephony; notification and alarm sounds are set on
                    // any device.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to string resources; any other type throws, e.g. 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; with no item yet the request stays in
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        startProgressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Reuses one Toast so quick mode changes replace the text instead of queueing several toasts;
     * null or empty messages are ignored.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Window event handlers
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 leaves the controls background alone; textColor is forwarded, where -1 means
     * take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * The text colour comes from the argument, or from the toolbar theme when the argument is -1;
     * a theme id of 0 keeps the current colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }
        // activeColor starts as the text colour and becomes the theme's tint of it when a toolbar
        // theme exists.
        activeColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            // SRC_IN replaces each icon's colour with the text colour while keeping the icon's
            // shape.
            controlIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        controlIcon = (ImageView) findViewById(R.id.stop);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // OnClickListener methods
    // Click listener for player controls
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Hands the current playlist to the service and sends PLAY at the playlist's current
            // index, or 0 with no playlist; nothing happens before the service is bound.
            if (id == R.id.play) {     // Button control
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if ((audioService != null)) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {      // Button control
                if ((audioService != null)) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {      // Button control
                // When the player holds this playlist the service moves; otherwise only the local
                // cursor moves and the list repaints to show it.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {      // Button control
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
                }

            } else if ((id == R.id.indicator_shuffle)) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL, and the choice is persisted with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if ((id == R.id.indicator_repeat)) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, a missing playlist or mode counting
                // as OFF; each step toasts the new mode.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    // PlaylistAdapter.ItemClickListener methods
    @Override
    public final void onItemClick(int idx) {
        // Negative indices, such as a row without a position, are ignored.
        if (idx >= 0) {
            playTrack(idx);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // onCreateContextMenu implementation
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid index; a null item keeps the menu but uses a
        // generic header and leaves out the track-info entry.
        if (playlist != null) {
            boolean valid = playlist.isValidIndex(position);
            if (valid) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // The item id is the position, which onContextItemSelected reads back.
                    menu.add(6 /*GROUP_ITEM_INFO*/, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in setAsSound.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1 /*GROUP_RINGTONE*/, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2 /*GROUP_NOTIFICATION_SOUND*/, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3 /*GROUP_ALARM_SOUND*/, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4 /*GROUP_SHARE*/, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String title = getString(R.string.Radio92133_activity_title);
        return title;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the player holds this playlist; then state changes drive
         * the buttons, blinker, seek bar and title, position changes drive the seek bar and clock,
         * text changes and errors drive the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first, so broadcasts about another screen's playlist never touch these
            // controls.
            if (!isPlayingThisPlaylist()) {
                // Not for me
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and resets seek bar and
                    // clock to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((seekBar != null)) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi schedules the one-second progress updates while the service
                    // plays.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // A pause starts the blinking clock; Preparing, Playing and Stopped each stop
                    // it and leave the clock visible.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up again here because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it holds something other than the
                        // no_track text.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Each state change repaints the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0, and TimeFormatter turns the position into the
                    // clock text.
                    int pos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeString = TimeFormatter.format(pos);
                    setTimeText(timeString);
                } else {
                    int pos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(pos);
                    setTimeText(timeString);
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String desc = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text while the player is
                // stopped becomes empty, unless the title already shows no_track.
                if ((desc == null) || (desc.length() == 0)) {
                    desc = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    desc = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(desc);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String msg = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs the playlists the manager produces with repeat OFF and shuffle from
         * getPlaylistMode; a failed load falls back to expansion, and an expansion error only
         * stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service takes the
                // new list only if it had none or held the old one.
                boolean changePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio92133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A null result from the manager leaves the current playlist and the screen
                    // unchanged.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();

                    // The loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A player paused on this list restarts the blinking clock, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        boolean playingThis = isPlayingThisPlaylist();
                        if (playingThis) {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a load: the player switches only if it had no list or held the
                // old one.
                boolean changePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio92133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evronor.manele2015.Radio92133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the playlist to the player, carrying over the track the player is on when it plays the same list.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlayList = audioService.getPlaylist();
            if (audioPlayList != null) {
                Playlist.ensureInitialized();
                // When the player's list does not match the activity's, it must at least be the
                // same list as newPlaylist, or nothing is handed over; the player's track is then
                // carried into newPlaylist.
                if (!audioPlayList.matches(playlist)) {
                    if (!audioPlayList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = audioPlayList.getCurrentIndex();
                    // The player's index is kept if it still points at the item being played;
                    // otherwise the item is searched in newPlaylist, first as an item, then by
                    // uri, e.g. a shifted list finds the same uri at a new index.
                    if ((currentTrack == -1) || (!AudioItem.areSame(audioPlayList.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentTrack = newPlaylist.indexOf(nowPlaying);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An unmatched item gives -1, which isValidIndex rejects, leaving
                    // newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the player's state, so rows read the right state after
                // the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // A player with no list also receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, refreshes the controls, resumes blinking
        // if paused on this list, reconciles the two playlists, and finally consumes any auto-play
        // request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder must be a ServiceBinder; any other binder makes this cast throw.
            audioService = ((AudioService) sb.serviceRef.get());
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist updatedPlaylist = audioService.getPlaylist();
                if ((updatedPlaylist != null) && (updatedPlaylist.size() != 0)) {
                    // The player already has a playlist; take it over if it is ours.
                    if (playlist.isSameAs(updatedPlaylist)) {
                        // A non-empty player list that is the same as ours replaces ours, so
                        // activity and service then share one object, and the adapter is switched
                        // to it.
                        playlist = updatedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                } else {
                    // Sync the audio player to the playlist. Do not start it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Evaluated after the reconciliation above, so it reflects the list the player now
                // holds.
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                // Idle means stopped, or paused on a different playlist; a pause on this list does
                // not count, so auto-play does not override it.
                boolean playerIdle = (audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis));
                // A requested track wins over the play-first-track request, and both requests are
                // cleared even when the player was busy.
                if (autoPlayTrack >= 0) {
                    if (playerIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plays track 0 only for an idle player; the request is dropped either way.
                if (autoPlayPending) {
                    if (playerIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared audio_cache.dat store and preloads this screen's own cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = ((AudioCacheService) sb.serviceRef.get());
            cacheBoundFlag = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Radio92133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBoundFlag = false;
            // A lost cache connection also drops the pending download binding.
            pendingDownload = null;
        }
    };

    /**
     * A titled item gives "title (album, artist, year)" with only the parts present, e.g. title
     * Song, artist Band, year 1999 gives "Song (Band, 1999)"; a remote item gets a space and its
     * uri appended. An untitled item uses its uri alone.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String songTitle = item.title;
            if ((songTitle != null) && (songTitle.length() > 0)) {
                // Music track
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // With no album, artist or year the title stands alone without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    message = songTitle + " (";
                    if (hasAlbum) {
                        message += albumTitle;
                        if (hasArtist) {
                            message += ", " + artistName;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artistName;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = songTitle;
                }
                // Only titled items get the uri appended here; for untitled ones the uri already
                // is the whole text.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Non-music track
                String trackFile = item.uri;
                if ((trackFile != null) && (trackFile.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, so a null item still yields that string with
        // an empty argument.
        String trackDesc = getString(R.string.listening_to, message);
        return trackDesc;
    }

    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when trackTitleView was cleared, as
                // onStop and playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }

                // Schedules the first progress update one second later; progressRunnable then
                // reposts itself while playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The pause button shows only while playing this playlist and the play button otherwise, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && (isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is kept even when the view cannot be found, so it still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String desc) {
        statusText = desc;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(desc);
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTimeText(String desc) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(desc);
        }
    }

    // Internal service methods
    private void playTrack(int index) {
        // Moves the playlist cursor first, then reads the item from the adapter; with no adapter
        // item or no service only the cursor moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updatePlaybackUi rewrites the title for the new track.
            trackTitleView = null;

            // Without a binding the same PLAY intent is used to bind, and onServiceConnected
            // refreshes the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Player state broadcasts and control updates apply only when this is true.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
        return playingThis;
    }

    /**
     * Starts from the mode stored under PLAYLIST_MODE; without one, the playlist's mode, else the
     * player's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored string is not a ShuffleMode name; setPlaylistMode stores
        // mode.name(), so its values always parse.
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

    /**
     * Applies the mode to both the activity's and the service's playlist objects and persists it,
     * so getPlaylistMode returns it before either playlist's own mode.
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
                // commit writes synchronously, so the next getPlaylistMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setRepeatMode, and the activity's playlist
     * gets the field directly; the value is also persisted under REPEAT_MODE.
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
     * Asks the manager to load Radio92133_playlist.json if it is not older than maxAge;
     * PlaylistManagerReceiver handles both the loaded and the not-loaded outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evronor.manele2015.Radio92133.PlaylistManager.action.LOAD", null, this,
                Radio92133_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92133_playlist.json");
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, set before the
     * service starts, not inside the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.manele2015.Radio92133.PlaylistManager.action.SAVE", null, this,
                Radio92133_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92133_playlist.json");
        // Must precede startService so the manager finds this playlist when it handles SAVE.
        Radio92133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist configured like the one in onCreate, passes the
     * four track array ids, and asks for a save after expanding; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Built on the application context, so the intent does not hold this activity.
        Intent intent = new Intent("com.evronor.manele2015.Radio92133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92133_PlaylistManager.class);
        Playlist.PlaylistExpander plxb = new Playlist.PlaylistExpander(this);
        plxb.name = "Radio92133/radio_playlist_17";
        plxb.source = Playlist.PlaylistSource.AUTOMATIC;
        plxb.shuffleMode = getPlaylistMode();
        plxb.repeatMode = Playlist.RepeatMode.OFF;
        plxb.ownerClassName = getClass().getName();
        Radio92133_PlaylistManager.setCurrentPlaylist(plxb.build());
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92133_track_files);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92133_track_titles);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92133_track_descriptions);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92133_track_types);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92133_playlist.json");
        // With this flag the expanded list is written to the same file that loadPlaylist reads.
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row, e.g. 0 when no row is fully visible and the layout
     * manager reports -1, plus the playlist's state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            // getPreferences is private to this activity class, unlike getAudioPreferences, which
            // is a named file.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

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
     * Scrolls to the saved listIndex, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file, so any activity opening the same name shares the shuffle and
     * repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist afterwards, restores the
     * scroll position, then consumes auto-play like onServiceConnected; whichever runs first with
     * both playlist and service does the auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio92133));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last-remembered scroll position.
        restoreScrollPosition();

        // Without the service the auto-play flags stay set for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Auto-start the requested track
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Play the first track if the player is stopped, or paused on another playlist
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
                    playTrack(0);
                }
            }
            // The play-first-track request is dropped even when a requested track was handled
            // instead.
            autoPlayPending = false;
        }
    }


    /**
     * Dialog 2 shows the track-info layout and clears showingTrackInfo on OK or cancel; dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch. Both are created once per
     * showDialog and refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 /*DIALOG_TRACK_INFO*/: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // each showing.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // The fetch itself starts in onPrepareDialog, which runs before every showing of this
            // dialog.
            case 3 /*DIALOG_GETTING_TRACK_INFO*/: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) create and prepare
                            // a new one.
                            removeDialog(3 /*DIALOG_GETTING_TRACK_INFO*/);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the saved info fields, and for dialog 3 starts the fetch that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 /*DIALOG_TRACK_INFO*/: {
                // Each optional section (artist, album, year, stream data, description) shows its
                // heading, rule and text only when its text is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo sets artist, album and year to empty strings, so those
                    // sections stay hidden for info it produces.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the view is laid out, so scrollTo applies
                                // the restored offset against measured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live streams fetch stream info unless their uri is the last one that returned none;
            // assets read a file descriptor; other items go through RemoteInfoTask. Every callback
            // ends in showTrackInfo.
            case 3 /*DIALOG_GETTING_TRACK_INFO*/: {
                // Set properties in dialog about to be shown.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask with the uri; other items choose between an
                    // asset read and a remote read.
                    if (item.type.isLiveStream()) {
                        // The same stream that returned nothing last time is answered at once with
                        // empty info.
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        pendingItem = item;
                        TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are opened under the playlist folder when one is set, e.g. folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                // An empty or null folder leaves the asset path as the bare uri.
                                if ((folderPath != null) && !"".equals(folderPath)) {
                                    assetPath = folderPath + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed by a post, so the removal
                    // runs after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3 /*DIALOG_GETTING_TRACK_INFO*/);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null uri or for the uri already recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String audioSource) {
        boolean isNew = (audioSource != null) && (!audioSource.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Clears the fetch state at once, then on the main thread closes dialog 3, fills the info
     * fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamInfo data) {
        trackInfoTask = null;
        // The parameter shadows the field, so this.pendingItem is cleared while the runnable keeps
        // using the argument.
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3 /*DIALOG_GETTING_TRACK_INFO*/);

                    // The platform line separator joins the title parts and the stream-data lines.
                    String lineSeparator = System.getProperty("line.separator");
                    String hyperlinkText = "";
                    // With real stream info the title gains two line breaks and the stream title,
                    // and the stream section lists status, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if ((data != null) && (data != StreamInfo.empty())) {
                        // Title
                        trackInfoTitle = (data.getStreamTitle().length() > 0) ? (pendingItem.title + lineSeparator + lineSeparator + data.getStreamTitle()) : pendingItem.title;

                        // Shoutcast data
                        String statusDesc = getString((data.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, data.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, data.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, data.bitrate);
                        hyperlinkText = "";
                        hyperlinkText += statusDesc + lineSeparator;
                        hyperlinkText += currentListeners + lineSeparator;
                        hyperlinkText += peakListeners + lineSeparator;
                        hyperlinkText += maxListeners + lineSeparator;
                        hyperlinkText += bitRate;
                    } else {
                        trackInfoTitle = pendingItem.title;
                    }

                    // Without stream info the stream section is empty, so onPrepareDialog hides
                    // it.
                    trackInfoShoutcast = hyperlinkText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2 /*DIALOG_TRACK_INFO*/);

                    // A live stream that yielded no info is remembered, so the next request for it
                    // skips the fetch.
                    if (pendingItem.type.isLiveStream() && ((data == null) || (data == StreamInfo.empty()))) {
                        lastBadHtml = pendingItem.uri;
                    }
                }
            });
        }
    }

    // Internal data members
    private SeekBar seekBar;
    /**
     * The views are looked up lazily; onStop clears seekBar and trackTitleView.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Refreshes the seek bar and clock from getPosition and reposts itself one second later while
     * the service plays, on whichever view it updated; the chain ends when playback stops or
     * onStop removes the callbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 on the clock.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing ends the updates after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String timeString = TimeFormatter.format(currentPosition);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingDownload;

    /**
     * Walks the playlist off the main thread, matching cache records with files on disk and with
     * the player's state, and repaints the list afterwards only if something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must point at the activity before execute; every step reads the activity's fields
         * through it.
         */
        Radio92133 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Any record change sets this, and onPostExecute repaints only when it is true.
            boolean changed = false;
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // Network state is read once per run, so a network change during the walk is not
                // seen.
                boolean onWifi = NetworkState.isWifiAvailable();
                boolean onMobile = NetworkState.isMobileConnected();

                if (radio.audioService != null) {
                    boolean playerActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the player is not on this playlist an empty item stands in, so no row
                    // matches as playing.
                    AudioItem playingItem = playerActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            boolean trackIsPlaying = audioItem.isSameAs(playingItem);
                            if (radio.cacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.cacheService.getItem(trackId);
                                // A pinned record loses its flag when its file is missing, and
                                // also whenever Wi-Fi is off, since exists requires onWifi.
                                if (cacheItem.pinned) {
                                    boolean exists = (onWifi && (radio.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (onWifi && (radio.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (exists) {
                                        radio.cacheService.setItemFlag(trackId, true);
                                    } else {
                                        radio.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // See if there's a download to restart
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On a mobile connection a QUEUED, downloadable, non-live item is
                                // downloaded again.
                                if (onMobile && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        boolean local = audioItem.type.isLiveStream();  //streaming
                                        if (!local) {
                                            radio.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming state is stale unless this is the track being played.
                                    if (!playerActive || !trackIsPlaying) {
                                        radio.cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update cache status on the item that needs it
                            if (playerActive) {
                                // The played row's cache state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (trackIsPlaying) {
                                    CacheItem.CacheState desiredCacheState;
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            desiredCacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            desiredCacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (!radio.audioService.isPaused()) {
                                        // Neither playing nor paused leaves this row's record
                                        // untouched.
                                        continue;
                                    } else {
                                        desiredCacheState = CacheItem.CacheState.PAUSED;
                                    }
                                    radio.cacheService.setStatus(trackId, desiredCacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; a pinned file that exists and an
                    // unpinned record not in DOWNLOADED are skipped without counting as a change.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackId = audioItem.uri;
                            if (radio.cacheService.isTracked(trackId)) {
                                CacheItem cacheItem = radio.cacheService.getItem(trackId);
                                // Same file test as above, so off Wi-Fi every pinned record loses
                                // its flag.
                                if (cacheItem.pinned) {
                                    boolean exists = (onWifi && (radio.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (exists) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(trackId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = (onWifi && (radio.cacheService != null) &&
                                            ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) &&
                                            (new File(radio.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (exists) {
                                        radio.cacheService.setItemFlag(trackId, true);
                                    } else {
                                        radio.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Each tracked record that reaches this point counts as changed,
                                // whether its flag or its state was updated.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The repaint happens only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
