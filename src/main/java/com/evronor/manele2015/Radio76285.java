package com.evronor.manele2015;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen of playlist Radio76285. Its list is expandable: Radio76285_PlaylistManager loads
 * the saved list, or expands it from the R.array.Radio76285_track_* arrays, and saves it on stop.
 */
public class Radio76285 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    static final String LAST_BAD_URL_KEY = "LastBad7Html";
    private static final String PLAYLIST_FILE = "Radio76285_playlist.json";
    private static final String PLAYLIST_FOLDER = "Radio76285/radio_playlist_11";
    private static final String MANAGER_PREFIX = "com.evronor.manele2015.Radio76285.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.evronor.manele2015.PlaylistManager.extra.";

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    // Context menu groups; each item id is the track's playlist position.
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_LIST = 6;

    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // The track info dialog's state, written by the track info callbacks at the end too.
    AudioItem pendingTrackItem;
    TrackInfoLoader trackInfoTask;
    /**
     * A stream whose URL equals this one is not queried again; saved under LAST_BAD_URL_KEY.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;


    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * When the service holds this screen's list, its instance is shown, so the playing row and
         * the controls follow the player.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (isPlayingThisPlaylist()) {
                playlist = audioService.getPlaylist();
                refreshAdapter();
                if (audioService.isPaused()) {
                    startBlinking();
                } // if paused
            } // if playing this list
            updateNowPlaying();
        } // onServiceConnected()


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        } // onServiceDisconnected()

    }; // audioConnection


    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        } // run()
    }); // blinker


    // Shows the elapsed time each second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            updateNowPlaying();
        } // run()
    }; // progressRunnable


    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        } // if no service yet
        int viewId = view.getId();
        if (viewId == R.id.play) {
            playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
        } else if (viewId == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (viewId == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        } // which button
    } // onClick()


    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        } // if a row
    } // onItemClick()


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            return;
        } // if no track there
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_LIST, position, 0, R.string.audio_context_menu_track_info);
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    } // onCreateItemContextMenu()


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
        if (audioItem == null) {
            return super.onContextItemSelected(item);
        } // if no track there
        if (item.getGroupId() == MENU_GROUP_LIST) {
            pendingTrackItem = audioItem;
            showDialog(DIALOG_PROGRESS_TRACK_INFO);
        } else if (item.getGroupId() == MENU_GROUP_SHARE) {
            share(formatListeningTo(audioItem));
        } else {
            return super.onContextItemSelected(item);
        } // which group
        return true;
    } // onContextItemSelected()


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76285_activity_title);
    } // getActivityTitleForAnalytics()


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    } // getActivityTypeForAnalytics()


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
    } // isParentReachable()


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()


    /**
     * A fresh start loads the saved list (at most a day old; any age while track info was showing),
     * unless the manager is already loading or expanding it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76285_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.radio_controls);
        viewStub.setInflatedId(View.NO_ID);
        viewStub.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_URL_KEY);
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        } // if resuming

        if (!Radio76285_PlaylistManager.isLoading(this)) {
            loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0L : 86400000L);
        } else if (Radio76285_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
        } // if the manager is idle

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onCreate()


    /**
     * Dialog 2 shows the track info fields; dialog 3 waits for the info task, and cancelling it
     * cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                } // onClick()
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        } // onCancel()
                    })
                    .create();
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    } // if fetching
                    resetTrackInfo();
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                } // onCancel()
            });
            return dialog;
        } // which dialog
        return super.onCreateDialog(id);
    } // onCreateDialog()


    /**
     * Preparing dialog 3 starts the fetch for pendingTrackItem (so a restored dialog fetches
     * again): a live stream's status from its server, an asset's or remote file's tags. A known bad
     * stream URL or an asset that cannot be opened shows the item alone (TrackErrorRunnable); a
     * stream whose server fails becomes the known bad URL (StreamInfoCallback.onError); no item
     * closes the dialog with a toast (NoTrackRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
            prepareTrackInfoDialog();
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item == null) {
                handler.post(new NoTrackRunnable(this));
            } else if (item.type.isLiveStream()) {
                if (isNewBadUrl(item.uri)) {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    handler.post(new TrackErrorRunnable(this, item));
                } // if not a known bad URL
            } else if (item.isAsset()) {
                try {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new RemoteInfoCallback(this, item));
                    trackInfoTask = assetInfoTask;
                    assetInfoTask.execute(getAssets().openFd(PLAYLIST_FOLDER + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new TrackErrorRunnable(this, item));
                } // try asset
            } else {
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new RemoteInfoCallback(this, item));
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
            } // which kind of track
        } // which dialog
    } // onPrepareDialog()


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            startRefreshProgress();
        } // if expanding already
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    } // onCreateOptionsMenu()


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()


    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // if getting track info
        handler.removeCallbacks(progressRunnable);
        blinker.stop();
        super.onDestroy();
    } // onDestroy()


    /**
     * Shuffle and repeat apply to this list, which is also the service's while it plays it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            AudioItem current = null;
            if (audioService != null && audioService.hasTrack()) {
                current = audioService.getCurrentItem();
            } else if (playlist != null) {
                current = playlist.getCurrentItem();
            } // which track
            share(current != null ? formatListeningTo(current)
                    : getString(R.string.listening_to, AppNameProvider.getAppName(this, AppNameProvider.getAppNameId(this))));
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = (id == R.id.shuffle_mode_on)
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            } // if a playlist
            getModePreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).apply();
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            if (playlist != null) {
                playlist.repeatMode = (id == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF
                        : (id == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS;
            } // if a playlist
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            } // if service
        } else {
            return super.onOptionsItemSelected(item);
        } // which item
        return true;
    } // onOptionsItemSelected()


    /**
     * The manager reports EXPANDED or SAVED when the screen comes back: the list is expanded again,
     * or the saved one loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdHelper.resume();
        PlaylistStatus status = Radio76285_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        } // which status
    } // onRestart()


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString(LAST_BAD_URL_KEY, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        } // if showing track info
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    } // onSaveInstanceState()


    /**
     * Binds to AudioService and listens to its broadcasts and to the playlist manager's.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if not bound already

        IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
        filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
        filter.addAction("com.evronor.manele2015.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, filter);

        filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);

        updateNowPlaying();
    } // onStart()


    /**
     * Saves the list unless the manager is saving or expanding it already (an expansion saves it).
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlist != null && !Radio76285_PlaylistManager.isSaving(this)) {
            savePlaylist();
        } // if a list to save

        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        } // if audio bound or binding
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(progressRunnable);
        stopRefreshProgress();
    } // onStop()


    /**
     * -1 means no colour; otherwise the controls take the toolbar's background colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(bgColor);
        } // if a colour
    } // onToolbarSwatchReady()


    /**
     * Broadcasts about another screen's list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            } // if another list
            String action = intent.getAction();
            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.evronor.manele2015.extra.STATE"))) {
                    case Preparing:
                        stopBlinking();
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(true);
                        break;
                    case Playing:
                        stopBlinking();
                        updateNowPlaying();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default: // Stopped
                        stopBlinking();
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        break;
                } // switch on state
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                setTrackTitle(title != null && title.length() > 0 ? title : getString(R.string.no_track));
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                setCurrentTimeText(TimeFormatter.format(
                        intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0)));
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                setTrackTitle(intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE"));
            } // which broadcast
        } // onReceive()

    } // class AudioServiceReceiver


    /**
     * A loaded or expanded list is shown; a list that could not be loaded is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = Radio76285_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    showPlaylist(loaded);
                } // if a list
                stopRefreshProgress();
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ("ERROR_EXPANDING".equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                stopRefreshProgress();
            } // which broadcast
        } // onReceive()

    } // class PlaylistManagerReceiver


    /**
     * Reports a stream's info (StreamInfoCallback gets it from the stream task): the title with the
     * song the server plays, and its Shoutcast status, listeners and bitrate. An empty info shows
     * the item's title and description alone.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
        resetTrackInfo();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle += separator + separator + info.getStreamTitle();
            } // if a song title
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } // if stream info
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    } // showTrackInfo()


    /**
     * The fetch is over: no task or pending item, and the next dialog starts at its top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    } // resetTrackInfo()


    /**
     * Writes the track info fields into dialog 2 once it exists; an empty section is hidden with
     * its heading and line, and an empty title reads track_has_no_title.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        } // if no dialog yet
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
    } // updateTrackInfoViews()


    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    } // showTrackInfoSection()


    /**
     * Scrolls dialog 2 to trackInfoScrollY once its text is laid out.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.post(new Runnable() {
                @Override
                public final void run() {
                    trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
                } // run()
            });
        } // if the dialog exists
    } // prepareTrackInfoDialog()


    /**
     * False for a null URL, so such a stream is never queried.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    } // isNewBadUrl()


    /**
     * "Listening to <title> (<album>, <artist>, <year>)", with the URL of a remote track or stream.
     */
    private String formatListeningTo(AudioItem audioItem) {
        StringBuilder details = new StringBuilder();
        for (String detail : new String[] {audioItem.album, audioItem.artist, audioItem.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            } // if this detail
        } // for each detail
        String text = (audioItem.title != null) ? audioItem.title : "";
        if (details.length() > 0) {
            text += " (" + details + ")";
        } // if details
        if (audioItem.isRemote()) {
            text += (text.length() > 0 ? " " : "") + audioItem.uri;
        } // if a URL to share
        return getString(R.string.listening_to, text);
    } // formatListeningTo()


    private void share(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    } // share()


    /**
     * True when the service holds this list, even as another object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    } // isPlayingThisPlaylist()


    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Radio76285_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    } // loadPlaylist()


    /**
     * Hands the manager an empty list of this screen (id, folder) and the track arrays to expand it
     * from; it saves the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Radio76285_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Radio76285_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio76285_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio76285_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio76285_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio76285_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    } // expandPlaylist()


    private void savePlaylist() {
        Radio76285_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Radio76285_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    } // savePlaylist()


    /**
     * While the service plays this list, the new copy takes over its current track and state and
     * becomes the service's list.
     */
    private void showPlaylist(Playlist loaded) {
        String savedMode = getModePreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            loaded.shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        } // if a mode was chosen
        if (isPlayingThisPlaylist() && loaded.isSameAs(playlist)) {
            if (audioService.hasTrack()) {
                loaded.setCurrentIndex(loaded.indexOf(audioService.getCurrentItem()));
            } // if a track
            loaded.playbackState = audioService.getState();
            audioService.setPlaylist(loaded);
        } // if playing this list
        playlist = loaded;
        refreshAdapter();
    } // showPlaylist()


    /**
     * The shuffle mode chosen on any screen, in the file the other screens keep it in.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", MODE_PRIVATE);
    } // getModePreferences()


    private void refreshAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76285));
        } else {
            adapter.setPlaylist(playlist);
        } // if first list
    } // refreshAdapter()


    /**
     * The service plays this list from the given track.
     */
    private void playTrack(int position) {
        if (playlist == null || audioService == null) {
            return;
        } // if nothing to play or no player
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
        startService(intent);
    } // playTrack()


    /**
     * Shows the service's track, elapsed time and play/pause state, and again each second while
     * it plays.
     */
    private void updateNowPlaying() {
        handler.removeCallbacks(progressRunnable);
        if (!isPlayingThisPlaylist()) {
            return;
        } // if another list
        if (audioService.hasTrack()) {
            setTrackTitle(audioService.getNowPlayingText());
        } // if a track
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        updatePlayPauseButtons(audioService.isPlaying());
        if (audioService.isPlaying()) {
            handler.postDelayed(progressRunnable, 1000L);
        } // if playing
    } // updateNowPlaying()


    /**
     * Pause shows while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    } // updatePlayPauseButtons()


    private void startBlinking() {
        blinker.start();
    } // startBlinking()


    /**
     * Leaves the time visible.
     */
    private void stopBlinking() {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    } // stopBlinking()


    private void setTrackTitle(String title) {
        trackTitleView.setText(title);
    } // setTrackTitle()


    private void setCurrentTimeText(String text) {
        currentTimeView.setText(text);
    } // setCurrentTimeText()


    /**
     * Shows the refresh item's spinner (its action view) while the manager expands the list; before
     * the menu exists, progressWhenReady records the request.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } // if the menu exists
        progressWhenReady = (refreshMenuItem == null);
    } // startRefreshProgress()


    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        } // if the menu exists
        progressWhenReady = false;
    } // stopRefreshProgress()


    static final class StreamInfoCallback implements TrackInfoLoader.Listener {

        final Radio76285 radio;
        final AudioItem item;

        StreamInfoCallback(Radio76285 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(StreamInfo trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError() {
            // The failing stream's URL is kept, so it is not fetched again; the dialog shows the item.
            radio.lastBadHtml = item.uri;
            radio.showTrackInfo(item, StreamInfo.empty());
        }
    } // class StreamInfoCallback


    static final class RemoteInfoCallback implements TrackInfoCallback {

        final Radio76285 radio;
        final AudioItem item;

        RemoteInfoCallback(Radio76285 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the info dialog is shown.
            radio.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            radio.resetTrackInfo();
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Always cleared, whether or not info was found.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            // Set before prepareTrackInfoDialog and showDialog run.
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    } // class RemoteInfoCallback


    static final class TrackErrorRunnable implements Runnable {

        final Radio76285 radio;
        final AudioItem item;

        TrackErrorRunnable(Radio76285 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Used when no lookup is done: only the item's title and description are shown, and every
            // other field is blanked.
            radio.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            radio.resetTrackInfo();
            radio.prepareTrackInfoDialog();
            // All fields are assigned before updateTrackInfoViews and showDialog.
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    } // class TrackErrorRunnable


    static final class NoTrackRunnable implements Runnable {

        final Radio76285 radio;

        NoTrackRunnable(Radio76285 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // The progress dialog is closed before the toast so it does not stay open after a failed lookup.
            radio.removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    } // class NoTrackRunnable

} // class Radio76285
