/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * Radio75976_PlaylistManager loads, expands and saves the playlist in the background. onCreate
 * either builds the playlist from resource arrays or asks the manager for it. onStart binds the
 * service and registers three local broadcast receivers, and onStop undoes both. The receivers
 * copy playback and playlist events into the controls, title, time text and list rows. The
 * autoplay request is shared state: onServiceConnected and refreshPlaylistView each check it, and
 * whichever finds both a playlist and a service clears it. Track-info, ringtone and share actions
 * start from the row context menu and go through dialogs, permission callbacks or helper services.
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

public class Radio75976 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle key for lastBadHtml. The value is saved in onSaveInstanceState and read back in
     * onCreate, so a live-stream uri whose info fetch failed is still skipped after the activity
     * is recreated.
     */
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Launch-intent extras read in onCreate. fromNotification stops the automatic play of track 0.
     * AutoPlayTrack gives a track index to play once both the service and the playlist are ready,
     * and it is honoured only on a fresh launch.
     */
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Bundle keys for the track-info dialog, the status text and the refresh flags.
     * onSaveInstanceState writes them and onCreate reads them back, so an open or pending dialog,
     * its scroll offset and the refresh spinner all survive recreation.
     */
    final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String PENDING_TRACK_INFO = "GettingTrackInfo";
    final static String TITLE = "TrackInfoTitle";
    final static String ALBUM = "TrackInfoAlbum";
    final static String ARTIST = "TrackInfoArtist";
    final static String YEAR = "TrackInfoYear";
    final static String SHOUTCAST = "TrackInfoShoutcast";
    final static String DESCRIPTION = "TrackInfoDescription";
    final static String SCROLL_Y = "TrackInfoScrollY";
    final static String EXPANDABLE = "PlaylistIsExpandable";
    final static String PROGRESS = "StartProgressWhenActionReady";
    final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * Name of the app-wide preferences file that holds repeat and shuffle modes (see
     * getAudioPreferences). The list position and player state go to the activity's own getPreferences
     * file instead.
     */
    private final static String PREFS_KEY = "com.evronor.manele2015.AudioActivity";
    /**
     * Keys in the activity's private getPreferences file, written by saveListPosition.
     * restoreListPosition reads LISTINDEX_KEY back, with 0 as the default.
     */
    private final static String LISTINDEX_KEY = "listIndex";
    private final static String PLAYERSTATE_KEY = "playerState";
    private final static String CURRENTTRACK_KEY = "currentTrack";
    /**
     * Playlist file name sent to the playlist manager with every LOAD, SAVE and EXPAND request and
     * with createLoadIntent, so all of these work on the same stored file.
     */
    private final static String PLAYLIST_FILENAME = "Radio75976_playlist.json";
    /**
     * Name given to every playlist built here, both in onCreate and in loadPlaylistFromResources.
     */
    private final static String PLAYLIST_PREFS_NAME = "Radio75976/radio_playlist_5";
    /**
     * These request codes do three jobs. They are the permission request codes, the values stored
     * in pendingPermissionType, and the selector that requestRingtonePermission and
     * onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the PREFS_KEY preferences file. setPlaylistMode and setRepeatMode write them, and
     * getPlaylistMode reads the shuffle key back.
     */
    public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs. showDialog, onCreateDialog and onPrepareDialog route on them:
     * DIALOG_WAIT_TRACK_INFO starts the info fetch and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    /**
     * Value written to audioService.playerType, and sent as a player-type extra, every time this
     * activity gives the service a playlist or a play request.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background pass that brings cache entries for the playlist's tracks into line with Wi-Fi
     * state, files on disk and the service's current playback. It returns Boolean.TRUE when it
     * changed any entry, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be assigned before execute: doInBackground dereferences it without a null check.
         */
        Radio75976 activity;

        @Override protected void onCancelled() {
        }

        @Override protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Both the playlist and the cache service are needed. Without the cache service
            // nothing is changed and the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifiAvailable();
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                int playlistSize, trackNum;

                // With a service bound, the pass also marks the service's current track as
                // STREAMING, PLAYING or PAUSED and clears stale playing marks on other tracks.
                // Without one, only the pin and download reconciliation in the else branch runs.
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, playingTrack is
                    // AudioItem.empty(), so each item is compared against an empty item rather
                    // than the service's current one.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingTrack = isPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancel(true) in onStop ends it
                    // early; result keeps whatever changes were already made.
                    for (trackNum = 0; trackNum < playlistSize && !isCancelled(); ++trackNum) {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isPlayingThisTrack = item.isSameAs(playingTrack);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry stays pinned only while on Wi-Fi with its file still
                            // on disk. Otherwise it is unpinned and the run counts as a change.
                            if (cacheItem.pinned) {
                                final boolean okDownload = onWifi && activity.hasCachedFile(cacheItem.fileName);

                                if (!okDownload) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean okDownload = onWifi && activity.hasCachedFile(cacheItem.fileName);

                                if (okDownload)
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // A queued entry starts downloading only if the network state allows
                            // downloads and the item is downloadable and not a live stream.
                            if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                       cacheItemState == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING mark is reset to STOPPED unless the entry
                                // is the current track of the service's playlist and that playlist
                                // is this one.
                                if (!isPlayingThisPlaylist || !isPlayingThisTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's state is copied from the service: streaming gives
                        // STREAMING, other playing gives PLAYING, paused gives PAUSED. Any other
                        // service state hits continue, so that item is left as it is.
                        if (isPlayingThisPlaylist && isPlayingThisTrack) {
                            AudioCacheService audioCacheService = activity.audioCacheService;
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            audioCacheService.setStatus(uri, newState);
                            result = true;
                        }
                    }
                } else {
                    // Service-less pass. The trailing continue statements skip setting result for
                    // entries that need no change. For example, a pinned entry on Wi-Fi with its
                    // file present is skipped, while the same entry off Wi-Fi is unpinned and
                    // result becomes true.
                    playlistSize = activity.playlist.size();

                    for (trackNum = 0; trackNum < playlistSize && !isCancelled(); ++trackNum) {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                final boolean okDownload = onWifi && activity.hasCachedFile(cacheItem.fileName);

                                if (okDownload)
                                    continue;

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean okDownload = onWifi && activity.hasCachedFile(cacheItem.fileName);

                                if (okDownload)
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            } else {
                                continue;
                            }

                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override protected void onPostExecute(Object obj) {
            // The Boolean comes from doInBackground. The adapter is refreshed only when the task
            // was not cancelled, something changed and the list still exists.
            Boolean result = (Boolean)obj;

            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for the RINGTONE_SET and ERROR actions,
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Neither the result nor the error is acted upon here
            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist-manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, with repeat forced OFF and the saved shuffle mode, and LOADED also saves it.
     * NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING collapse the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // playlist. A service with no playlist at all also counts, so it receives the new
                // one.
                boolean hasAudioService = audioService != null;
                boolean isPlayingThisPlaylist = hasAudioService &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode is always OFF for a freshly loaded playlist, whatever REPEAT_MODE
                // was stored in the preferences.
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getPlaylistMode();
                Playlist newPlaylist = Radio75976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    // showPlaylistLoaded can return early without giving the service anything. The
                    // isPlayingThisPlaylist block below still hands over the new playlist whenever
                    // the service was on the old one.
                    showPlaylistLoaded(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded playlist straight back through the manager's SAVE
                    // action.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time display starts blinking
                    // again to show the pause.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load the stored file, so the playlist is rebuilt from the
                // resource arrays via EXPAND, which ends in a PLAYLIST_EXPANDED broadcast.
                loadPlaylistFromResources();
            }
            else if ("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasAudioService = audioService != null;
                boolean isPlayingThisPlaylist = hasAudioService &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getPlaylistMode();
                Playlist newPlaylist = Radio75976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;

                    showPlaylistLoaded(playlist);
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner never stays
                // open after an expand finishes.
                hideRefreshAction();
            }
            else if ("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            }
            else if ("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException when the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(status);

                    switch (playlistState) {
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
     * Copies AudioService broadcasts into the controls. Every broadcast is dropped while the
     * service is playing another playlist, so that playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the sender must always include it.
                final AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the Pause button, stops any blinking and
                    // rewinds the progress to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no-track text, so
                        // that message is not erased.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate and used here without a check. Redrawing the
                // rows lets the adapter show the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and TimeFormatter, so the
                    // seek bar's range must use the same unit.
                    final int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows the no-track
                // string. For example, with the service stopped, a status of "Listening to A" and
                // an incoming "B", the title becomes empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here

            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; otherwise the title is left as
                // it is.
                String text = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Contents of the track-info dialog. setTrackInfo fills them, onCreate restores them from the
     * bundle and onPrepareDialogTrackInfo displays them; each section is hidden when its string is
     * empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. While it is non-null a wait dialog is in progress, and
     * restoring it from the bundle makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed; isNewHtml returns false for it, so that
     * stream is not fetched again. It is set in a loader callback and read on the UI thread, and
     * volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * refreshInProgress asks for the spinner to be expanded once the refresh menu item exists.
     * refreshNeeded decides whether that item is kept in the menu. playlistExpandable records that
     * the playlist comes through the playlist manager rather than being built directly.
     */
    private boolean refreshInProgress, refreshNeeded, playlistExpandable;
    /**
     * When set, track 0 plays as soon as both the playlist and the service are present. It is set
     * only on a fresh launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * -1 means not resolved yet; onCreate looks up the app name id once.
     */
    int appNameId = -1;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The ringtone request waiting on a permission, as a request code and a list position. -1 in
     * both means nothing is pending. They are cleared after the request completes, is cancelled or
     * is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask cacheTask;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    private Playlist playlist;
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called and is cleared only in onStop. Together they stop onStart from binding twice and let
     * onStop unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * With these values, onCreateItemContextMenu adds only the track-info and share items, and the
     * ringtone, notification and alarm groups are ignored in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds the share text for an item as "title (album, artist, year)", adding " uri" for remote
     * items, then wraps it in the listening_to format. Missing parts and their commas are left
     * out. Example: title "Song", no album, artist "A", year "1999", remote → "Song (A, 1999) "
     * followed by the uri. An empty or null title gives the uri alone, and a null item gives "".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist)
                            text += ", " + artist;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() == 0)
                    text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Starts a ringtone, notification or alarm assignment that needs storage-write permission.
     * When the permission is already granted, setRingtone runs at once and the pending pair is
     * cleared. Otherwise the pair is kept and the request goes to the system, with a confirmation
     * dialog first when a rationale should be shown; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int ringtonePermission, int position)
    {
        pendingPermissionType = ringtonePermission;
        pendingTrackPosition = position;

        final String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, p);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onDlgButtonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as the request code, so the result
                                // can be routed back to the right ringtone type.
                                ActivityCompat.requestPermissions(Radio75976.this,
                                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionType);
                                break;

                            // The negative button drops the pending request, just as cancelling
                            // the dialog does.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onDlgCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, onDlgButtonClick, onDlgCancel);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtonePermission);
            return;
        }

        // Any other request code leaves the ringtone untouched, but the pending pair is still
        // cleared below.
        switch (ringtonePermission) {
            case REQUEST_PERMISSION_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final int idOfStringRes;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                idOfStringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                idOfStringRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                idOfStringRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(idOfStringRes);
    }

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMs as the maximum age.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.evronor.manele2015.Radio75976.PlaylistManager.action.LOAD", null, this,
                                   Radio75976_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Completion point for every info loader: it clears the task and the pending item, then swaps
     * the wait dialog for the info dialog. The dialog work is posted to the handler created with
     * the activity, so it runs on that thread's looper whichever thread the loader calls from.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the wait dialog before the info dialog opens.
                    // showDialog(DIALOG_TRACK_INFO) then goes through onPrepareDialog, which fills
                    // the view from the fields set just above.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialogTrackInfo displays. Missing info, or info that is the
     * same object as StreamInfo.empty(), yields only the title and description. Artist, album and
     * year are always emptied, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String description;

        if (info != null && info != StreamInfo.empty()) {
            final String lineSep = System.getProperty("line.separator");

            // Title combines the item title and the stream title
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                item.title + lineSep + lineSep + info.getStreamTitle() : item.title;

            // The status line is chosen by info.online being non-zero, and the listener, peak, max
            // and bitrate figures follow on separate lines. This text becomes the statistics
            // section of the dialog.
            description = getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
            description += lineSep + getString(R.string.metadata_current_listeners,
                                               Integer.valueOf(info.currentListeners),
                                               Integer.valueOf(info.uniqueListeners));
            description += lineSep + getString(R.string.metadata_peak_listeners,
                                               Integer.valueOf(info.peakListeners));
            description += lineSep + getString(R.string.metadata_max_listeners,
                                               Integer.valueOf(info.maxListeners));
            description += lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to the cancel listener, so every way of closing the dialog is handled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onDlgButtonClick,
                                   DialogInterface.OnCancelListener onDlgCancel)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onDlgButtonClick)
            .setNegativeButton(android.R.string.cancel, onDlgButtonClick)
            .setOnCancelListener(onDlgCancel)
            .create()
            .show();
    }

    /**
     * Shows exactly one of Play and Pause. Pause appears only when playing is true and the
     * service's playlist is this one. The buttons are looked up lazily in case onCreate found
     * nothing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        // Hide Play when Pause is available
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Hide Pause when Play is available
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null is never new. Any other uri is new unless it equals the last one that failed; with
     * lastBadHtml null, every non-null uri is new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The screen's result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS, which carries on with requestRingtonePermission if writing is now
     * allowed.
     */
    private void requestWriteSettingsPermission(final int ringtonePermission, final int position)
    {
        pendingPermissionType = ringtonePermission;
        pendingTrackPosition = position;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onDlgButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evronor.manele2015"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onDlgCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, onDlgButtonClick, onDlgCancel);
    }

    /**
     * Gives the service a freshly loaded playlist while keeping it on the same track. If the
     * service is on a playlist that neither matches the old one nor is the same as the new one,
     * the method returns and the service is left alone. Otherwise the new playlist takes over the
     * service's playback state and is handed to the service.
     */
    private void showPlaylistLoaded(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // The index is carried over only when the service's playlist does not match the
                // old one. A matching playlist keeps whatever current index the new playlist
                // already has.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri. Example: service index 3 holding X carries 3
                    // over; index 3 while Y plays, with Y at 5 in the new list, gives 5.
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new playlist, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the single reused Toast is given the new text and
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means "take the icon colour from the toolbar theme". If the theme attribute is missing,
     * the previous toolbarIconColor is kept. Play, pause, stop and both text views are all tinted
     * with the icon colour.
     */
    private void applyToolbarColor(int iconColor)
    {
        if (iconColor == -1) {
            final int toolbarThemeAtrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAtrId != 0) {
                final Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAtrId);
                this.toolbarIconColor = ThemeUtils.getTextColor(toolbarThemeId);
            }
        } else {
            this.toolbarIconColor = iconColor;
        }

        // Fallback: text uses the icon color
        this.toolbarTextColor = this.toolbarIconColor;

        // The text colour starts as the icon colour and is replaced by the theme's tint colour
        // when a toolbar theme exists.
        final int toolbarThemeAtrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAtrId != 0) {
            final Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAtrId);
            toolbarTextColor = ThemeUtils.getTintColor(toolbarThemeId, this.toolbarIconColor);
        }

        // These locals shadow the playButton, pauseButton and stopButton fields; the cached fields
        // are not changed here.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.toolbarIconColor);

        final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(this.toolbarIconColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Binding callbacks for AudioService. On connect, the service reference is taken from the
     * binder and the UI refreshed. The playlists are then reconciled: an empty service gets this
     * playlist, and a service on the same playlist lends its object to the activity and adapter.
     * Finally any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder service) {
            // serviceRef.get() can give null, so the code below checks audioService before each
            // use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Update the audio service if the activity has a new playlist
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one gets this playlist, with auto-start
                // off. A service on some other non-empty playlist is left playing it.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    // Adopting the service's object means the activity and the service share one
                    // current index and playback state from now on.
                    playlist = newPlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                // An explicit autoplay index always plays here and clears both autoplay flags.
                // refreshPlaylistView, by contrast, plays it only when the service is stopped or
                // paused on another playlist.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Track 0 plays only when the service is stopped, or paused on a different
                    // playlist, so a paused session of this playlist is not restarted.
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * True only when the service exists and is on a playlist that is the same as this one; most
     * controls and receivers check it before acting.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Track index requested by the launch intent; -1 means none. It is cleared once the track is
     * played.
     */
    private int autoPlayTrackIndex = -1;

    // AudioCache Service interface

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding serviceTask;

    /**
     * Binding callbacks for AudioCacheService. On connect the service selects "audio_cache.dat"
     * and preloads "Radio75976_cache.dat".
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName cName, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio75976_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cName) {
            // The bound flag and serviceTask are cleared; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            serviceTask = null;
        }
    };

    // Hook for ads to notify the activity their ads were loaded and the content ad is visible
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad again into the content ad layout once the base class reports a delayed
        // load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for TYPE_RINGTONE. Each failure ends with a long toast.
     * If all pass, SetRingtoneService is started with the item, the playlist folder and the type;
     * its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int shuffledPosition, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                           Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(shuffledPosition))
                item = playlist.getItem(shuffledPosition);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                         .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. Read-only media report a different state and are treated as
        // unavailable.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Created with the activity on the main thread, so loader callbacks can post dialog changes to
     * that thread.
     */
    private final Handler handler = new Handler();

    private void restoreListPosition()
    {
        // Scrolls to the saved first-visible row, or row 0 when nothing was saved. Called each
        // time refreshPlaylistView runs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(LISTINDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible, such as an empty list) is stored as 0. The
            // playlist's playback state name and current index are saved too, and commit writes
            // them synchronously before onPause returns.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, position);

                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service, to the activity's playlist and to PREFS_KEY. The
     * toast appears only for non-empty text, so menu callers pass null to change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);

        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(REPEAT_MODE_KEY, newRepeatMode.name());
                prefEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toast)
    {
        // Both the activity's playlist and the service's playlist are updated, because they can be
        // different objects when the service holds another playlist.
        if (playlist != null)
            playlist.shuffleMode = newShuffleMode;

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newShuffleMode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(PLAYLIST_MODE_KEY, newShuffleMode.name());
                prefEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved preference wins. Without one, the mode comes from the activity's playlist, then
        // the service, then SEQUENTIAL. Enum.valueOf throws if the stored string names no
        // ShuffleMode.
        String savedMode = getAudioPreferences().getString(PLAYLIST_MODE_KEY, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    }

    /**
     * Puts the current playlist in the list, creating the adapter the first time with this
     * activity as its click and context-menu listener, then restores the scroll position. It also
     * runs any pending autoplay when the service is already bound. onServiceConnected does the
     * same check, so whichever of the two runs with both pieces present starts playback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_radio75976));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // An explicit autoplay index is played only when the service is stopped, or paused
                // on another playlist. Either way the index is cleared.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Nothing is pending, so there is nothing to play or clear.
                if (!autoPlayPending)
                    return;

                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Before the menu is created, it
     * only sets refreshInProgress, and onCreateOptionsMenu then calls back here.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Shown once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * Also clears refreshInProgress, so a later menu creation does not expand the spinner again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android 6.0 (API 23) there is no separate write-settings permission, so writing
        // is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    private void stopBlinking()
    {
        // After the timer stops, the time text is forced visible, so a stop halfway through a
        // blink never leaves it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // still pending, the ringtone flow continues with the storage-permission step. Otherwise
        // the pending request is dropped. super always runs afterwards.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackPosition != -1)
                        requestRingtonePermission(pendingPermissionType, pendingTrackPosition);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE turns off
        // the ringtone option and the ringtone assignment.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75976_activity_title);

        // Inflates the radio controls into the stub. With the inflated id set to View.NO_ID, the
        // inflated root keeps the id from its own layout.
        final ViewStub columnViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (columnViewStub != null) {
            columnViewStub.setLayoutResource(R.layout.radio_controls);
            columnViewStub.setInflatedId(View.NO_ID);
            final View inflatedView = columnViewStub.inflate();
            if (inflatedView == null)
                columnViewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: this view is used from here on, often without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNameProvider.getAppNameId(this);

        boolean gettingTrackInfo = false, fromNotification = false;

        // Restores the track-info dialog, the status text and the refresh flags. gettingTrackInfo
        // becomes true when the dialog was showing or an info fetch was still pending, and that
        // later sets the load age to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(PENDING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TITLE);
            trackInfoAlbum = savedInstanceState.getString(ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARTIST);
            trackInfoYear = savedInstanceState.getString(YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean(PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is taken only when there is no saved state, so a rotation does
            // not play the track again.
            autoPlayTrackIndex = savedInstanceState == null ?
                intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded with a maximum age of one day
        // (86,400,000 ms), or 0 when track info was open or pending. A non-expandable playlist is
        // built directly from the four resource arrays and shown at once. When the manager is
        // busy, its result comes later through PlaylistManagerReceiver.
        if (!Radio75976_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75976_track_types,
                                                       R.array.Radio75976_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_PREFS_NAME;
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio75976_track_files,
                                                                            R.array.Radio75976_track_titles,
                                                                            R.array.Radio75976_track_descriptions,
                                                                            R.array.Radio75976_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, playlistExpandable and refreshNeeded keep their restored values;
            // they are computed from the resources only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75976_track_types,
                                                           R.array.Radio75976_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio75976_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Records the current display rotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the icon colour from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded. The field keeps a reference so
        // showRefreshAction and hideRefreshAction can expand and collapse it, and a refresh
        // requested before the menu existed is expanded now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onItemClick(int shuffledPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (shuffledPosition < 0)
            return;

        playTrack(shuffledPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int shuffledPosition)
    {
        // Each context item uses its group id for the action and its item id for the row position,
        // and onContextItemSelected decodes them. Group 6 is track info, 1 ringtone (only with
        // telephony), 2 notification sound, 3 alarm and 4 share. Example: long-pressing row 2 adds
        // share as group 4, id 2.
        if (playlist != null && playlist.isValidIndex(shuffledPosition)) {
            AudioItem item = playlist.getItem(shuffledPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, shuffledPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, shuffledPosition, 0,
                         R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, shuffledPosition, 0,
                         R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, shuffledPosition, 0,
                         R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, shuffledPosition, 0,
                         R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();

        // Item id -1 carries no row position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        final int groupId = menuItem.getGroupId();

        // Track info: the item is remembered and the wait dialog shown. onPrepareDialog then
        // starts the matching loader.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // The ringtone-style groups go through the write-settings screen first when that
                // permission is missing, and otherwise straight to the storage-permission step.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_PERMISSION_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            // getNowPlayingText wraps even an empty text in the listening_to
                            // format, so this app-name fallback applies only when that formatted
                            // result is itself empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                                 AppNameProvider.getAppName(this, appNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download-then-play. A PLAY intent for the service carries the track index, player
            // type, playlist id, manager prefix, an optional title, and a pending LOAD intent so
            // the service can reload the playlist. IdGenerator gives each PendingIntent its own
            // request code, so two requests are never merged into one PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = item.title;

                        Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio75976_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);

                        Intent loadIntent = Radio75976_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                                     loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with an equivalent DOWNLOAD
                            // intent that carries the autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with autoplay off
                        // starts the service instead.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) are sent only when the row is the current track of the
                // service's playlist and that playlist is this one.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Resets the saved progress of the row to 0. If the row is playing, playback
                    // also stops. Rows are redrawn only if something changed, which needs a cache
                    // service for rows that are not playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            // Without a bound cache service, a DELETE intent starts the service;
                            // otherwise the cached file is deleted directly.
                            Intent deleteIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                                             null, getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Polls the service's position into the seek bar and time text, and reposts itself every 1000
     * ms while the service is playing. A position of -1 shows 0:00. onStop removes the callbacks
     * from both views.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1)
                        setTimeText(TimeFormatter.format(progress));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private int lastRotation = -1;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * Refreshes the controls only while the service plays this playlist. The title is set only
     * when trackTitleView is not cached; playTrack clears that cache to force a fresh title. If
     * the service is playing, polling starts one second later.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                String timeText;
                int currentPos = audioService.getPosition();
                if (currentPos != -1)
                    timeText = TimeFormatter.format(currentPos);
                else
                    timeText = "0:00";

                setTimeText(timeText);

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts, so the
     * manager saves this object; reversing the order could save an older one.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evronor.manele2015.Radio75976.PlaylistManager.action.SAVE", null, this,
                                   Radio75976_PlaylistManager.class);
        intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio75976_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Publishes a playlist built with name, source, modes and owner but no tracks, then has the
     * manager expand the four resource arrays into it and save it. Completion comes back as
     * PLAYLIST_EXPANDED, and the spinner is shown meanwhile.
     */
    private void loadPlaylistFromResources()
    {
        Intent expandIntent = new Intent("com.evronor.manele2015.Radio75976.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(),
                                         Radio75976_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_PREFS_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio75976_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Radio75976_track_files);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Radio75976_track_titles);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Radio75976_track_descriptions);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Radio75976_track_types);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Marks the position current, then, if the service exists, hands it the playlist and starts
     * PLAY for that index. If the connection is not up yet, it binds with the same intent and lets
     * onServiceConnected refresh the UI. With no service at all, only the current index changes.
     */
    private void playTrack(int shuffledPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(shuffledPosition);

        // recyclerView must already exist; the item is read through the adapter, and without an
        // adapter nothing is played.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(shuffledPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());

            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", shuffledPosition);

            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi read the new track's
            // title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is saved in the bundle and compared against the no-track string by the
        // receivers, so it is updated even when no title view exists.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int viewId = view.getId();

            // Play resumes the playlist's current index, or 0 when there is no playlist. Previous
            // and next go to the service while it plays this playlist. Otherwise they move the
            // playlist's own current index and redraw the rows.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    int trackNum = 0;

                    if (playlist != null)
                        trackNum = playlist.getCurrentIndex();
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode;
                final String toast1;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which
                // reads the saved preference first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toast1 = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast1 = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(newShuffleMode, toast1);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a null repeat mode or no
                // playlist treated as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // "repeating all songs" toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    public void onStart()
    {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or binding. The receivers below are
        // registered only when their field is null, so a second onStart without onStop never
        // registers them twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio75976.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked. A manager status of EXPANDED leads to a new
        // expand from resources. SAVED leads to a load with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio75976_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // does not overlap work already in progress.
        if (playlistExpandable &&
            !Radio75976_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection finished or is still pending, then resets both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // Stops blinking and polling, and leaves the time text visible. The cached title view and
        // seek bar are dropped so they are looked up again next time.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished info loader and drops references, so no callback refers to the
        // service after the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The position comes from pendingTrackPosition, because the permission callback carries
        // only the request code. The pending pair is cleared after every result, whether granted
        // or refused.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Refresh saves the list position first, then rebuilds the playlist from resources
                // through the manager.
                saveListPosition();
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // Share text comes from the service's now-playing title (skipped when it is the
                // no-track string), plus the uri for a remote item. Without a service track it
                // comes from the playlist's current item. If the result is still empty, the app
                // name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                                               AppNameProvider.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ||
            super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position on every pause and resets configChanging, which
        // onRetainCustomNonConfigurationInstance sets to true.
        saveListPosition();

        configChanging = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable(PENDING_TRACK_INFO, pendingTrackInfoItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing with a view. Otherwise
        // SCROLL_Y is not written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TITLE, trackInfoTitle);
        outState.putString(ALBUM, trackInfoAlbum);
        outState.putString(ARTIST, trackInfoArtist);
        outState.putString(YEAR, trackInfoYear);
        outState.putString(SHOUTCAST, trackInfoShoutcast);
        outState.putString(DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH, refreshNeeded);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips the time text between visible and invisible, so one full blink
                // cycle takes two timer ticks.
                final int newVisibility = statusTextVisible ? View.VISIBLE : View.INVISIBLE;

                timeCurrentView.setVisibility(newVisibility);
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    private TextView trackTitleView;
    private boolean statusTextVisible = false;

    /**
     * Fills the info dialog from the trackInfo fields. The title falls back to the no-title
     * string. The artist, album, year, statistics and description sections each show their
     * heading, divider and text only when their string is non-empty.
     */
    private void onPrepareDialogTrackInfo()
    {
        TextView textView;
        ScrollView scrollView;
        View divider, divHeading;
        boolean usable = showingTrackInfo && trackInfoView != null;

        if (usable) {
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                     trackInfoTitle :
                                     getString(R.string.track_has_no_title));

            divHeading = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (divHeading != null)
                    divHeading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHeading != null)
                    divHeading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            divHeading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (divHeading != null)
                    divHeading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHeading != null)
                    divHeading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            divHeading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (divHeading != null)
                    divHeading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHeading != null)
                    divHeading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            divHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (divHeading != null)
                    divHeading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divHeading != null)
                    divHeading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            divHeading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (divHeading != null)
                    divHeading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView viewScroller = scrollView;
                        viewScroller.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                viewScroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (divHeading != null)
                    divHeading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    private void onCreateDialogTrackInfo()
    {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated without a parent and kept in a field, because onPrepareDialogTrackInfo and
        // onSaveInstanceState look up views in it later.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    }

    private void onCreateDialogFetchTrackInfo(final ProgressDialog dialog)
    {
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di) {
                // Cancelling the wait dialog stops the loader and removes the dialog, but only
                // when a loader is running.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
        });
    }

    @Override
    protected void onPrepareDialog(int dlgId, Dialog dlg)
    {
        super.onPrepareDialog(dlgId, dlg);

        if (dlgId == DIALOG_TRACK_INFO) {
            onPrepareDialogTrackInfo();
        } else if (dlgId == DIALOG_WAIT_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;

            // With no pending item there is nothing to fetch, so the dialog is removed on a later
            // main-thread turn.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams fetch stream info unless that uri failed last time, in which case an
            // info dialog with only title and description appears at once. A failed fetch records
            // the uri in lastBadHtml and still shows that basic dialog.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                    {
                        @Override
                        public void onError() {
                            lastBadHtml = item.uri;
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        @Override
                        public void onTrackInfoLoaded(final StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{ item.uri });
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                // For other items a failed load just removes the wait dialog, and no info dialog
                // appears.
                pendingTrackInfoItem = item;
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                {
                    @Override
                    public void onError() {
                        pendingTrackInfoItem = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoLoaded(final StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (playlist != null && playlist.folder != null &&
                            !"".equals(playlist.folder))
                        {
                            assetName = playlist.folder + '/' + assetName;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch then removes the wait dialog.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{ item.uri });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dlgId)
    {
        Dialog dialog;

        // OK and cancel both clear showingTrackInfo, so a later recreate does not reopen the info
        // dialog.
        switch (dlgId) {
            case DIALOG_TRACK_INFO:
                onCreateDialogTrackInfo();

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlgInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_WAIT_TRACK_INFO:
                dialog = new ProgressDialog(this);
                onCreateDialogFetchTrackInfo((ProgressDialog)dialog);
                break;

            default:
                dialog = super.onCreateDialog(dlgId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the controls keep their background. The text colour is passed on
        // either way, and -1 there falls back to the toolbar theme in applyToolbarColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicIndicators = (LinearLayout)findViewById(R.id.music_controls);

            if (musicIndicators != null)
                musicIndicators.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
