package com.evronor.manele2015;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it (ServiceBinder) to hand
 * over their playlist and read the player's state, and start it with the PLAY, PAUSE, STOP, NEXT
 * and PREV actions. State changes go out as local broadcasts; while a track is loaded a
 * notification leads back to the playlist's screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.evronor.manele2015.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.evronor.manele2015.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.evronor.manele2015.audio.action.STOP";
    public static final String ACTION_NEXT = "com.evronor.manele2015.audio.action.NEXT";
    public static final String ACTION_PREV = "com.evronor.manele2015.audio.action.PREV";

    public static final String EXTRA_TRACK_INDEX = "com.evronor.manele2015.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.evronor.manele2015.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.evronor.manele2015.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.evronor.manele2015.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.evronor.manele2015.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.evronor.manele2015.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.evronor.manele2015.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.evronor.manele2015.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.evronor.manele2015.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.evronor.manele2015.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.evronor.manele2015.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 75841;
    private static final String CHANNEL_ID = "audio";

    /**
     * The running service, for the playlist managers' static calls; used on the main thread only.
     */
    private static AudioService instance;

    /** The player type the screens ask for; sent back with each state change. */
    public int playerType;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart = true;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    } // onCreate()


    @Override
    public void onDestroy() {
        releasePlayer();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (instance == this) {
            instance = null;
        } // if still the running one
        super.onDestroy();
    } // onDestroy()


    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    } // onBind()


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        } // if nothing to do
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: play it once its manager has loaded it (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.w(TAG, "Playlist load intent cancelled", e);
                    } // try loading
                } // if a way to load the list
            } else {
                play(index);
            } // if the list is at hand
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.Advance.MANUAL);
                } else {
                    playlist.previous();
                } // if next or previous
                startTrack(playlist.getCurrentIndex());
            } // if a playlist
        } // which action
        return START_NOT_STICKY;
    } // onStartCommand()


    public String getPlayAction() {
        return ACTION_PLAY;
    } // getPlayAction()


    public String getPauseAction() {
        return ACTION_PAUSE;
    } // getPauseAction()


    public String getStopAction() {
        return ACTION_STOP;
    } // getStopAction()


    public String getNextAction() {
        return ACTION_NEXT;
    } // getNextAction()


    public String getPreviousAction() {
        return ACTION_PREV;
    } // getPreviousAction()


    public Playlist getPlaylist() {
        return playlist;
    } // getPlaylist()


    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    } // setPlaylist()


    /**
     * Whether a list that a playlist manager reports loaded starts the PLAY request that waited for
     * it.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    } // setAutoStart()


    public PlaybackState getState() {
        return state;
    } // getState()


    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    } // isPlaying()


    public boolean isPaused() {
        return state == PlaybackState.Paused;
    } // isPaused()


    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    } // isStopped()


    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    } // isPreparing()


    /**
     * A track is being prepared or played.
     */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    } // isActive()


    public boolean isStreaming() {
        return state == PlaybackState.Playing && currentItem != null && currentItem.type.isLiveStream();
    } // isStreaming()


    /**
     * The track being prepared, played or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    } // getCurrentItem()


    public boolean hasTrack() {
        return currentItem != null;
    } // hasTrack()


    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    } // getNowPlayingText()


    /**
     * The elapsed time in ms, or -1 without a playing or paused track.
     */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    } // getPosition()


    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    } // getShuffleMode()


    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } // if a playlist
    } // setRepeatMode()


    /**
     * Stops the player; the next PLAY starts its track from the beginning.
     */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    } // stopPlayback()


    /**
     * A playlist manager loaded a list: play it if a PLAY request waits for it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        playlistReady(playlist);
    } // onPlaylistLoaded()


    /**
     * A playlist manager expanded a list: play it if a PLAY request waits for it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        playlistReady(playlist);
    } // onPlaylistExpanded()


    private static void playlistReady(final Playlist ready) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoStart && ready != null && ready.id != null
                        && ready.id.equals(service.pendingPlaylistId) && ready.isValidIndex(service.pendingIndex < 0
                                ? Math.max(ready.getCurrentIndex(), 0) : service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(ready);
                    service.play(service.pendingIndex);
                } // if the list a request waits for
            } // run()
        });
    } // playlistReady()


    /**
     * Resumes when the track at index is the paused one, otherwise starts it; -1 means the current
     * track, or the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        } // if nothing to play
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        } // if no track given
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        } // if resuming
    } // play()


    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
        } // if playing
    } // pause()


    /**
     * Prepares the track at index: an asset of the playlist's folder through its file descriptor,
     * anything else (a local file or an http URL) by its location.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stopPlayback();
            return;
        } // if no such track
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            } // if an asset
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
            player.prepareAsync();
        } catch (IOException e) {
            failed(item, e.toString());
        } // try opening the track
    } // startTrack()


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    } // onPrepared()


    /**
     * The track ended: the playlist picks the next one by its repeat and shuffle modes, or none.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playlist.next(Playlist.Advance.AUTOMATIC);
        if (playlist.getCurrentIndex() < 0) {
            stopPlayback();
        } else {
            startTrack(playlist.getCurrentIndex());
        } // if the list ended
    } // onCompletion()


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed(currentItem, "error " + what + "/" + extra);
        return true;
    } // onError()


    private void failed(AudioItem item, String reason) {
        Log.w(TAG, "Unable to play " + item.uri + ": " + reason);
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, item.title)));
    } // failed()


    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        } // if a player
    } // releasePlayer()


    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        } // if a playlist shows it
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    } // setState()


    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    } // broadcast()


    /**
     * Shows the track while one is loaded; a tap opens the playlist's screen (its class name is the
     * list's id).
     */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (currentItem == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        } // if no track
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        } // if channels exist
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.button_pause : R.drawable.button_play)
                .setContentTitle(currentItem.title)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    } // updateNotification()
} // class AudioService
