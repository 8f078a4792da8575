/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while keeping the displayed Playlist and the service's playlist in
 * step. The playlist is built from resource arrays or, when expandable, obtained from the
 * Radio76286_PlaylistManager service, whose replies arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both and may save the playlist, so service broadcasts reach the UI only in between. Row
 * context menus open a track-info dialog filled by background loaders, share a track, or pass
 * through permission steps before SetRingtoneService sets a sound.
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

import com.evronor.manele2015.AudioService.PlaybackState;
import com.evronor.manele2015.CacheItem.CacheState;
import com.evronor.manele2015.Playlist.RepeatMode;
import com.evronor.manele2015.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and context-menu requests come in through the PlaylistAdapter listener interfaces
 * with adapter positions, which this class uses directly as indexes into the displayed playlist;
 * all control buttons share the single onClick handler.
 */
public class Radio76286 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.ItemClickListener,
                                                                   PlaylistAdapter.ContextMenuListener {

    private static boolean retainable = true;
    /**
     * Static helper shared by every instance of this activity; isParentReachable is the only place
     * it is consulted.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The trackInfo* fields hold the content of the track-info dialog (id 2) between
     * showTrackInfo, which fills them, and onPrepareDialog, which copies them into the views;
     * onSaveInstanceState and onCreate carry them across recreation, and trackInfoScrollY restores
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null from the context-menu choice until showTrackInfo
     * or a cancel clears it. It is saved as "GettingTrackInfo", and a restored value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /*package*/ TrackInfoLoader trackInfoTask;
    /*package*/ volatile String lastBadHtml;
    /*package*/ boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameProvider, and both share paths use
     * it to name the app when no track text is available.
     */
    int fallbackNameRes = -1;
    private String statusText;
    /**
     * pendingPermissionRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm, as
     * mapped in requestSetAsSound) and pendingPermissionType holds the playlist position; both
     * stay set across the rationale dialog, the system request and the write-settings screen, and
     * -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Replaced in every onStart with the value read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The displayed playlist; after onServiceConnected or a playlist broadcast it may be the very
     * instance the service holds, so index changes made here can also move the player's position.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    // broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // views
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by the setters; currentTimeView also carries the posted
     * progressUpdater callbacks and is the view that blinkRunner shows and hides.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColor, called from onCreate and onToolbarSwatchReady,
     * replaces both tint fields.
     */
    private int toolbarTint = ~0x20000000;
    private int toolbarColor;
    private int secondaryToolbarColor = ~0x20000000;

    /**
     * serviceBound becomes true in onServiceConnected, while serviceBindRequested is set just
     * before bindService so onStart and playTrack do not bind twice; onStop unbinds when either is
     * set, which also releases a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;

    /**
     * Within this class only shareEnabled starts true and none of the four private flags is
     * reassigned; they decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not coming from a notification; cleared once setupAdapter or
     * onServiceConnected has had the chance to start playback, so later reconnects do not restart
     * it.
     */
    private boolean autoPlayOnStart;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes priority
     * over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while a configuration change retains the instance and reset in the next onPause.
     */
    private boolean retainingInstance;
    // services
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    /**
     * Wires the bound AudioService into the UI: it refreshes the now-playing area, restarts the
     * pause blink, reconciles the two playlists and performs any pending automatic playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // get() that yields nothing.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // reflect any changes that may have occurred
            updateNowPlaying();
            // blink the time while paused
            if (audioService != null) {
                // A player paused on this playlist makes the time readout blink; onStop stopped
                // the blinking, so it is restarted here after rebinding.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            // check for changes in the playlist
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is replaced by the displayed one; a service
                // playlist that isSameAs the displayed one replaces the local instance instead, so
                // the adapter and the service share one object and its current index.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // the player has no playlist yet, hand it this one
                    audioService.setPlaylist(playlist);
                    // The same value 3 is written here and sent as PLAYER_TYPE in the play intents
                    // this class builds, so all paths mark the service identically.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // check if player's playlist is being displayed
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // Playback starts only if the player is stopped, or paused on a different
                // playlist, as in setupAdapter.
                boolean equalService = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as setupAdapter: play when the service is stopped, or paused on a
                // different playlist. Example: paused on this same playlist gives false, so the
                // user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !equalService);
                // automatically play a track, usually when launched from a notification
                if (autoPlayTrack >= 0) {
                    // A requested track wins over the plain first-track start, and both flags are
                    // cleared even when playback was not allowed, so neither triggers again on a
                    // later connection.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // automatically play the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared "audio_cache.dat" store and
     * preloads this activity's own cache file; disconnection clears the flag and the binding
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Radio76286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick sets the visibility from blinkOn and then flips it, so the readout alternates
     * visible and invisible; each stop site sets VISIBLE afterwards because stopping may leave it
     * hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the updates end on
     * their own after a pause or stop; onStop removes any pending post from both views. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // seekBar is assigned only in the Stopped branch of AudioServiceReceiver and
                // cleared in onStop, so this text-only branch is the usual path.
                if (seekBar == null) {
                    // layout without seekbar
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    // The seek bar receives the raw position, -1 included, while the text falls
                    // back to "0:00" for -1.
                    seekBar.setProgress(time);
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * false keeps the base activity from applying its own window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (album, artist, year) uri", keeping only the metadata parts that are
     * non-empty, and passes it to the listening_to format. Example: title "Song", no album, artist
     * "A", year "1999" and remote uri u give "Song (A, 1999) u". With no title the bare uri is
     * used; with neither, the format receives "", so the result is the format's own text rather
     * than an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                // no track title, display the item's address
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            } else {
                // display track title

                // display additional metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one part exists, and parts are joined by
                // ", " in the fixed order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                // append the item's address for online items
                if (item.isRemote()) {
                    // Only remote items get their address appended, separated from the title by
                    // one space.
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                text = trackTitle;

            }

        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Three paths: with the storage permission already granted the sound is set at once and the
     * pending pair cleared; otherwise the system request is issued with what as request code,
     * either directly or after a rationale dialog, and onRequestPermissionsResult maps codes 1 to
     * 3 back to sound types. The type argument is the playlist position handed on to
     * setTrackAsSound.
     */
    private void requestSetAsSound(int what, final int type) {
        pendingPermissionRequest = what;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog explaining that the permission is required
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // One listener serves both buttons, so which separates
                                          // OK from Cancel; anything other than OK drops the
                                          // pending request.
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // request the permission
                                                  ActivityCompat.requestPermissions(Radio76286.this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingPermissionRequest);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionType = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside the dialog counts as a refusal too.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  what);
            }
        } else {
            // Permission has already been granted
            switch (what) {
                // what values 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
                // and TYPE_ALARM; other values set nothing but still clear the pending pair below.
                case 1:
                    setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing age as the
     * maximum age in milliseconds; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long age) {
        Intent serviceIntent = new Intent("com.evronor.manele2015.Radio76286.PlaylistManager.action.LOAD", null,
                                          this, Radio76286_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them address one stored playlist.
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76286_playlist.json");
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(serviceIntent);
    }

    /**
     * Clears the pending fetch state at once, so onSaveInstanceState stops saving
     * "GettingTrackInfo", then posts the dialog work to the handler, which was created with the
     * activity and so runs it on the activity's thread whatever thread the loader callback used.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress
                    removeDialog(3);

                    // removeDialog above dismisses and discards progress dialog 3, so the next
                    // request builds it afresh. Without stream data the dialog shows only the
                    // item's title and description, and the statistics text stays empty so
                    // onPrepareDialog hides that section.
                    String title = "";
                    String shoutcast = "";

                    // The empty StreamInfo is compared by identity and treated like null: only the
                    // item's title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        // StreamInfo.empty() is the marker for a failed lookup, matched by
                        // identity in the condition above and treated like null.
                        String newline = System.getProperty("line.separator");


                        // use the metadata title as the head line
                        if (info.getStreamTitle().length() > 0) {
                            // A stream title goes below the item title after a blank line.
                            // Example: title "Radio" and stream title "Song" give "Radio", an
                            // empty line, then "Song".
                            title = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        // shoutcast
                        int listeners = info.currentListeners;
                        int uniqueListeners = info.uniqueListeners;
                        String listenersFormatString = getString(R.string.metadata_current_listeners,
                                                                 listeners, uniqueListeners);
                        int peakListeners = info.peakListeners;
                        String peakListenersFormatString = getString(R.string.metadata_peak_listeners,
                                                                 peakListeners);
                        int maxListeners = info.maxListeners;
                        String maxListenersFormatString = getString(R.string.metadata_max_listeners,
                                                                 maxListeners);
                        int bitRate = info.bitrate;
                        // Any non-zero online value counts as online.
                        boolean isLive = info.online != 0;
                        String bitRateFormatString = getString(R.string.metadata_bitrate, bitRate);
                        shoutcast = (isLive? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newline
                                + listenersFormatString + newline
                                + peakListenersFormatString + newline
                                + maxListenersFormatString + newline
                                + bitRateFormatString;
                    } else {
                        title = item.title;
                    }

                    // Artist, album and year are cleared because this path supplies no such
                    // metadata; empty fields make onPrepareDialog hide their sections, and the
                    // scroll offset restarts at the top.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) builds the dialog on first use through onCreateDialog and
                    // refills it in onPrepareDialog on each show.
                    showDialog(2);

                    String html = item.uri;
                    differsFromLastBad(html);
                }
            });
        }
    }

    /**
     * Applies the order to the displayed and the service playlist, then stores its name under
     * PLAYLIST_MODE, which getShuffleMode reads before anything else; a null or empty message
     * means no toast, as the options menu uses.
     */
    private void setPlaylistOrder(ShuffleMode type, String message) {
        if (playlist != null) {
            playlist.shuffleMode = type;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = type;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // name() is stored so ShuffleMode.valueOf in getShuffleMode can rebuild the
                // constant.
                edit.putString("PLAYLIST_MODE", type.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's mode changes through its setter and the displayed playlist's field directly;
     * the choice is persisted under REPEAT_MODE. Playlists adopted in PlaylistManagerReceiver are
     * reset to OFF regardless.
     */
    private void setRepeatMode(RepeatMode type, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }
        if (playlist != null) {
            playlist.repeatMode = type;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", type.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener gets both button clicks, so it must tell them apart by which;
     * cancelListener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean fromP) {
        // Controls are visible based on playlist state
        boolean isPlaying = fromP && isPlayingThisPlaylist();
        // fromP alone does not show the pause button: the service must also hold this playlist.
        // Example: the service plays another screen's playlist, isPlayingThisPlaylist is false, so
        // play stays visible here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the path is resolved
     * by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null address unlike the last failed one; with no failure recorded (null)
     * any non-null address differs. Example: after a failed lookup of u, u gives false and any
     * other address gives true.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package under request code 50;
     * onActivityResult resumes through requestSetAsSound only when canWriteSettings then reports
     * true, and any refusal here clears the pending pair.
     */
    private void requestWriteSettingsPermission(int what, final int type) {
        pendingPermissionRequest = what;
        pendingPermissionType = type;
        // show a dialog explaining that the permission is required
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // request the permission
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingPermissionType = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // keeps the player's current track when a new playlist replaces the displayed one
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the displayed one, the new playlist keeps
                // its own index. When it is neither the displayed nor the new playlist, the
                // service is playing something else and the early return leaves it untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // map playlist state to the loaded playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by its uri. Example: index 4 now holds a different track
                    // and the current track sits at 6, so 6 is used.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                                audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // reconnect to the new item on the player's current track
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // isValidIndex filters the -1 from a failed search, leaving the new playlist's
                    // own index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state as the one it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated toggles update a single message
     * instead of queueing several.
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

    /**
     * -1 means no color was given: the toolbar theme's text color is used, and if the theme
     * attribute is missing toolbarTint keeps its previous value. secondaryToolbarColor is then
     * derived from the tint through the same theme. The tint goes to the play, pause and stop
     * buttons as SRC_IN color filters and to the title and time as text color.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            // no color given, use the text color of the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTint = newColor;
            }
        } else {
            // normal case
            toolbarTint = newColor;
        }

        secondaryToolbarColor = toolbarTint;
        int itemThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (itemThemeId != 0) {
            secondaryToolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, itemThemeId), toolbarTint);
        }

        // Update the colors for the buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist with an item at position, not a
     * live stream, and a phone for ringtones only; each failure shows its own toast. The item, the
     * playlist's folder and the type then go to SetRingtoneService. Example: a tablet without a
     * phone may set a notification or alarm sound but not a ringtone.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // get track
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // check type of playback
            if (item.type.isLiveStream()) {
                // cannot set a live stream as ringtone
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // a ringtone needs a phone
            if (!hasPhone()) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Wifi tablet doesn't have a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
            setRingtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The title is kept in statusText even when the view is missing, so onSaveInstanceState can
     * restore it and the Stopped and text-changed handlers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the displayed playlist to position first, then reads the item from the adapter; a
     * missing item ends the call after that index change. With a connected service the playlist is
     * handed over and a play intent carrying the index is started; without one nothing plays.
     */
    private void playTrack(int position) {
        // ensure player playlist status
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = rva != null ? (AudioItem) rva.getItem(position) : null;
        if (item == null) {
            return;
        }

        // start playback service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
            startService(intent);

            // refresh 'now playing' after bind
            trackTitleView = null;
            // Clearing trackTitleView above makes the next updateNowPlaying, here or from
            // onServiceConnected, reload the title from the service, since it sets the title only
            // when that view is unknown.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus a fixed suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Title and type reported to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Registers a playlist built here without tracks as the manager's current one, then asks the
     * manager to fill it from the four resource arrays and save it to the JSON file. The
     * PLAYLIST_EXPANDED broadcast adopts the result and stops the refresh progress started at the
     * end.
     */
    private void expandPlaylist() {
        // expand the playlist in the playlist manager service
        Intent serviceIntent = new Intent("com.evronor.manele2015.Radio76286.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Radio76286_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76286/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio76286_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Radio76286_track_files);
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Radio76286_track_titles);
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Radio76286_track_descriptions);
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Radio76286_track_types);
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76286_playlist.json");
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * list position. Automatic playback follows the same rule as onServiceConnected; with no
     * service connected yet both flags stay set so onServiceConnected can act later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                        this, playlist, R.layout.audio_list_row_radio76286));
        } else {
            PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
            if (rva != null) {
                rva.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A requested track takes priority; the first track is used only when autoPlayOnStart
            // is set, and once a service is present the flags are cleared whether or not playback
            // started.
            if (autoPlayTrack >= 0) {
                // automatically play the requested track
                boolean equalService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                // automatically play the first track
                boolean equalService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalService)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file named independently of this activity class, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE, then the displayed playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
        // get the current shuffle mode, if any
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode type = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            } else if (audioService != null) {
                type = audioService.getShuffleMode();
            } else {
                type = ShuffleMode.SEQUENTIAL;
            }
        }
        return type;
    }

    /**
     * getPreferences uses this activity's private file; "listIndex" is written by
     * savePlaybackState, and 0 is used when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences playbackPrefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (playbackPrefs != null) {
            int firstItemPosition = playbackPrefs.getInt("listIndex", 0);
            // restore list scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemPosition);
            }
        }
    }

    /**
     * Runs on pause and before a refresh. The first fully visible row is saved, with -1 (no row
     * fully visible) stored as 0; the playback state and current index are stored only when a
     * playlist exists.
     */
    private void savePlaybackState() {
        // save list position, player position and state
        if (layoutManager != null) {
            int rotationIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (rotationIndex == -1) {
                rotationIndex = 0;
            }
            SharedPreferences playbackPrefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (playbackPrefs != null) {
                SharedPreferences.Editor playbackPrefsEditor = playbackPrefs.edit();
                if (playbackPrefsEditor != null) {
                    playbackPrefsEditor.putInt("listIndex", rotationIndex);
                    if (playlist != null) {
                        playbackPrefsEditor.putString("playerState", playlist.playbackState.name());
                        playbackPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    playbackPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds a playlist that isSameAs the displayed
     * one, whether playing, paused or stopped; callers add their own state checks.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh action may not exist yet because the options menu is built later;
     * progressPending then lets onCreateOptionsMenu start the progress, and the flag is saved
     * across recreation.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a progress requested before the menu
     * existed is dropped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is loaded only when
     * trackTitleView is unknown, which playTrack and onStop arrange by clearing it; afterwards
     * broadcasts keep it current. Position -1 shows "0:00", and a playing service starts the
     * one-second progress updates.
     */
    private void updateNowPlaying() {
        // display 'now playing' if session is active
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // show only zero time
                setTimeText("0:00");
            }

            // Controls are visible based on playlist state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the displayed playlist with the manager as current and asks it to save to the JSON
     * file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        // save a modified playlist to permanent storage
        Intent serviceIntent = new Intent("com.evronor.manele2015.Radio76286.PlaylistManager.action.SAVE", null,
                                          this, Radio76286_PlaylistManager.class);
        serviceIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76286_playlist.json");
        Radio76286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions are ignored; others go straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            // sanity check
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist position, which onContextItemSelected decodes. Invalid
     * positions produce no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setTrackAsSound.
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the permission now granted the pending sound request resumes through requestSetAsSound,
     * which still checks the storage permission; otherwise it is dropped. super runs for every
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // check if a file operation is still pending
                    // and continue operation
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestSetAsSound(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the displayed playlist to the service and starts at its current index, 0 without
     * a playlist; pause and stop go to the service whatever it is playing. Prev and next move the
     * service when it holds this playlist; otherwise only the displayed index moves and the list
     * is redrawn.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                ShuffleMode currentType = getShuffleMode();
                if (currentType == ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null mode or no playlist
                // counts as OFF, so the first tap gives ONE_TRACK.
                RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. Entries without
     * an id and unknown groups go to super; each handled group returns true even when its action
     * was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        int itemId = contextItem.getItemId();
        if (itemId == -1) {
            // this context menu entry was created by a view without an associated id
            return super.onContextItemSelected(contextItem);
        }

        int groupId = contextItem.getGroupId();
        switch (groupId) {
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // fetch for trackInfoItem.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 check the write-settings permission first and the storage permission
            // afterwards in requestSetAsSound, passing the group as the sound kind and the
            // position along.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, itemId);
                    } else {
                        // ask for permission first
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, itemId);
                    } else {
                        // ask for permission first
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, itemId);
                    } else {
                        // ask for permission first
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = getNowPlayingText(item);
                            // getNowPlayingText returns the formatted listening_to text, so this
                            // fallback applies only if that text itself comes out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      AppNameProvider.getAppName(this, fallbackNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for the service carrying position, player type, playlist id,
            // manager prefix, title and a PendingIntent that reloads the JSON playlist, wraps it
            // in a PendingIntent and hands it to the cache service to fire after the download.
            // Each PendingIntent gets its own IdGenerator request code, so they are not matched to
            // one another.
            case 11:
                // download the track and play it when done
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist localPlaylist = playlist;
                    String title = audioItem.title;

                    Intent intent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this,
                                               AudioService.class);
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    if (localPlaylist != null) {
                        intent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", localPlaylist.id);
                    }
                    intent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76286_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio76286_PlaylistManager.createLoadIntent(this, "Radio76286_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent != null) {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts the cache
                        // service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playIntent);
                        } else {
                            // let the cache service download the track and start the playback
                            Context appContext = getApplicationContext();
                            Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                               null, appContext, AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Radio76286.this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The same download without playback; non-downloadable items and live streams are
            // skipped.
            case 12:
                // download
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem2 = playlist.getItem(itemId);
                if (audioItem2 != null) {
                    if (!audioItem2.isDownloadable() || audioItem2.type.isLiveStream()) {
                        break;
                    }

                    Intent downloadIntent;
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem2.uri);
                    } else {
                        Context appContext = getApplicationContext();
                        downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                    null, appContext, AudioCacheService.class);
                        downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem2.uri);
                        downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY",
                                                false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem3 = playlist.getItem(itemId);
                    if (audioItem3 != null) {
                        cacheService.cancelDownload(audioItem3.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this position is the current track of the playlist the
            // service holds, so a menu on another row cannot stop the player.
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets this track's saved progress to 0; if it is the service's current track,
            // playback is stopped first. The list is redrawn only when something changed.
            case 18:
                boolean flagChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        flagChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        flagChanged = true;
                    }
                    if (flagChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when none is bound.
            case 19:
                // delete from cache
                if (playlist != null) {
                    AudioItem audioItem4 = playlist.getItem(itemId);
                    if (audioItem4 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem4.uri);
                        } else {
                            Context appContext = getApplicationContext();
                            Intent deleteIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                                             null, appContext, AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.manele2015.extra.FROM_URI",
                                                  audioItem4.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(contextItem);
        }
        return true;
    }

    /**
     * Order matters: controls are inflated before the buttons are looked up, the recycler view and
     * layout manager exist before setupAdapter can run, and saved state is restored before the
     * playlist's maximum age and autoplay are decided.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76286_activity_title);

        // inflate the player controls
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            controlsContainer.setInflatedId(-1);
            if (controlsContainer.inflate() == null) {
                // just hide the ViewStub
                controlsContainer.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain R.id.recycler; playTrack and the receivers use recyclerView
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1) {
            fallbackNameRes = AppNameProvider.getAppNameId(this);
        }

        // restore data after a configuration change
        boolean gettingTrackInfo = false;
        // Restores the dialog, status and menu state saved in onSaveInstanceState; a non-null
        // "GettingTrackInfo" marks a fetch that was running when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            // track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // handle incoming intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation has saved state, so false; a notification launch is false too but
        // may still carry autoPlayTrack.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // setup playlist and adapter
        if (!Radio76286_PlaylistManager.isLoadingOrExpanding(this)) {
            // cold start
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76286_track_types,
                                                       R.array.Radio76286_track_files);
            // With the manager idle, an expandable playlist is loaded from storage asynchronously,
            // and setupAdapter runs later from the loaded broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;

                // read current playlist from storage
                // if too old, make a refresh request
                long maxAge = (showingTrackInfo || gettingTrackInfo)?
                        0L : 86400000L;
                // maxAge is 0 while track info is shown or being fetched, otherwise 86,400,000 ms,
                // one day, the same age onRestart uses.
                loadPlaylist(maxAge);
            } else {
                // create using static data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built straight from the resource arrays and shown
                // at once, with the stored shuffle mode and repeat off.
                expander.name = "Radio76286/radio_playlist_12";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio76286_track_files,
                                      R.array.Radio76286_track_titles,
                                      R.array.Radio76286_track_descriptions,
                                      R.array.Radio76286_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // sync playlist to the UI
            if (savedInstanceState == null) {
                // When the manager is busy, a fresh start computes the refresh flags here, while a
                // recreation keeps the values restored above; the manager's broadcast will deliver
                // the playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76286_track_types,
                                                           R.array.Radio76286_track_files);
                needRefreshAction = playlistExpandable;
            }
            // show progress while the playlist manager is busy
            if (Radio76286_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh progress, pending until the menu
                // exists.
                startRefreshProgress();
            }
        }

        // standard volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stored in lastRotation.
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // apply the default control colors
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: each id is built once here and refilled in onPrepareDialog on later shows,
     * until removeDialog discards it. Id 2 is the track info, id 3 the indeterminate progress
     * shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // the details of the current trackInfoItem are added
                // in onPrepareDialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Closing the dialog clears showingTrackInfo, so it is no
                                   // longer saved as shown.
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // getting track info
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running loader and discards the
                        // dialog; without a loader the cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * The share entry is shown as an always-visible action with its icon, or removed when hidden.
     * The refresh entry exists only when needRefreshAction is set; keeping its reference lets
     * startRefreshProgress work, and a progress requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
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

    /**
     * Cancels a running loader so it does not report back into this destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so super also receives them; repeat entries count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Scroll position and state are saved first, then the playlist is expanded again,
            // showing the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // arrives.
            case R.id.refresh:
                // save playback state before refreshing the playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // With a track on the service, the text is listening_to with its title unless that is
            // the no_track text, plus the uri of a remote current item. Otherwise the displayed
            // playlist's current item is used, and if everything is empty the app name fills the
            // format.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(playlistItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          AppNameProvider.getAppName(this, fallbackNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state on each pause, so restoreScrollPosition can use
     * them on the next setupAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        // clear state
        retainingInstance = false;
    }

    /**
     * Id 2 copies the stored fields into the dialog views; id 3 starts the fetch whose result
     * reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View headingView;
                View lineView;
                TextView textView;

                // Each of the five sections (artist, album, year, stream statistics, description)
                // has a heading, a divider and a text, all three hidden when the text is null or
                // empty.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore scroll offset
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted rather than applied directly, so it runs after the
                        // dialog's text has been laid out.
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // fetch the track info for this file
            final AudioItem trackInfoItem = this.trackInfoItem;
            // The local copy is final so the callbacks keep this item even after the field is
            // cleared.
            if (trackInfoItem != null) {
                // Live streams query stream metadata unless the same address failed last time, in
                // which case the dialog opens with StreamInfo.empty() and no network request.
                if (trackInfoItem.type.isLiveStream()) {
                    // live stream

                    // skip the lookup if it failed for this address last time
                    String html = trackInfoItem.uri;
                    boolean badHasChanged = differsFromLastBad(html);
                    if (badHasChanged) {
                        this.trackInfoItem = trackInfoItem;
                        final TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                // A null or empty result records this address as failed, so the
                                // next request for it skips the lookup; the address survives
                                // recreation as "LastBad7Html".
                                if (info == null || info == StreamInfo.empty()) {
                                    // remember the failed address
                                    lastBadHtml = trackInfoItem.uri;
                                }
                                showTrackInfo(trackInfoItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    } else {
                        // show the track info without stream metadata
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    // asset or remote file
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(StreamInfo info) {
                            showTrackInfo(trackInfoItem, info);
                        }
                    };
                    // Assets are read by AssetInfoTask through a file descriptor; other non-stream
                    // items go to RemoteInfoTask with their uri.
                    if (trackInfoItem.isAsset()) {
                        // the file is an asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetFile = trackInfoItem.uri;
                            String audioDir = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (audioDir != null && !"".equals(audioDir)) {
                                assetFile = audioDir + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened the fetch state is cleared and the
                            // dialog is still shown, with null info, through a posted call.
                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // the file is a remote file
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the dismissal is posted rather than
                // done inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // nothing to fetch, dismiss the progress
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the what values from requestSetAsSound, an empty result array means
     * the request was cancelled, and pendingPermissionType carries the playlist position. The
     * pending pair is cleared afterwards in every case, including denial and codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the sound
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the sound
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the sound
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are checked. An EXPANDED status from the manager triggers a new
     * expansion; SAVED reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            // check playlist loading status
            PlaylistStatus playlistStatus = Radio76286_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // load the saved playlist to the UI
                long age = 86400000L;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * "GettingTrackInfo" is written only while a fetch is pending, and the description's scroll
     * offset is read from the live view and saved only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                int scrollY = sv.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // menu progress
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the audio service unless a bind is done or pending,
     * registers the three local receivers, and refreshes the now-playing area.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this,
                                       AudioService.class);
            // Player type 3, the value this class writes to the service and sends in its play
            // intents.
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and stops the progress updates, blinking and
     * refresh progress, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio76286_PlaylistManager.isSavingOrExpanding(this)) {
            // save to keep any changes to the playlist
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is unbound too, and both flags reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateNowPlaying reloads the title from the service.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // onServiceConnected starts the blinking again while the player is still paused.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshProgress();
    }

    /**
     * -1 for the toolbar color leaves the controls background unchanged; the item tint is always
     * applied, with -1 falling back to the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTintColor, int itemTintColor) {
        if (toolbarTintColor != -1) {
            toolbarColor = toolbarTintColor;
            // set the background color of the controls panel
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(itemTintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with the player in
     * the background, returning whether any record changed; onPostExecute redraws the list only
     * then and only if not cancelled. Each loop step checks isCancelled, so the cancel in onStop
     * ends it between items. Both a playlist and a cache service are required, otherwise the
     * result is false.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76286 activity;


        @Override
        protected Object doInBackground(Object[] tasks) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isConnected = NetworkState.isConnected();
                boolean isWifiConnected = NetworkState.isWifiAvailable();

                if (activity.audioService != null) {
                    boolean isService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is the comparison
                    // target for isCurrent.
                    AudioItem currentItem = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        id);

                                // A pinned record loses its flag when offline or when the cached
                                // file is missing; a DOWNLOADED record gains it when online with
                                // the file present and is reset to NONE otherwise. Example:
                                // offline with the file on disk, a pinned record is unflagged.
                                if (cacheItem.pinned) {
                                    // clear the flag if the cached file is gone
                                    if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // set the flag if the cached file exists
                                    if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        // reset the state as if there is no cache state
                                        activity.cacheService.setStatus(id, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued downloads resume only on Wi-Fi and only for downloadable,
                                // non-live items; playing or streaming records are forced to
                                // STOPPED unless they are the service's current item.
                                if (isWifiConnected && cacheState == CacheState.QUEUED) {
                                    // resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!isService || !isCurrent) {
                                        // force to stopped state if either service or item is different
                                        activity.cacheService.setStatus(id, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as is.
                            if (isService && isCurrent) {
                                // ensure status matches service state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(id, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(id, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;

                            if (activity.cacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        id);

                                if (cacheItem.pinned) {
                                    // clear the flag if the cached file is gone
                                    if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // set the flag if the cached file exists
                                    if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        // reset the state as if there is no cache state
                                        activity.cacheService.setStatus(id, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so the cast holds.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Broadcasts are ignored unless the service holds the displayed playlist. STATE_CHANGED needs
     * a STATE extra naming a PlaybackState, since a missing or unknown one makes valueOf throw;
     * each handled state redraws the list rows afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                int playerType = intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    case Stopped: {
                        // Stopped resets the seek bar, time, buttons and blinking, and clears the
                        // title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updateNowPlaying restarts the one-second position updates.
                    case Playing:
                        // start progress updates
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused brings back the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text while the service is stopped clears
                // the title unless it shows no_track. Example: stopped with title "Song" and new
                // text "Next" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // track change
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Load and expand replies both adopt the manager's current playlist with repeat OFF and the
     * stored shuffle mode, sync it with the service and rebuild the adapter. NOT_LOADED starts an
     * expansion, SAVED needs nothing, and ERROR stops the refresh progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the existing playlist, keeping the player state
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // isPlaying, computed before the playlist is replaced, is true when the service
                // has no playlist or holds the old displayed one; only then is the new playlist
                // handed over below.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistOrder = getShuffleMode();
                Playlist newPlaylist = Radio76286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    // syncPlaylistWithService maps the service's current track into the new list;
                    // setupAdapter then shows it and may autoplay.
                    syncPlaylistWithService(playlist);
                    setupAdapter();

                    // save potential changes to internal storage
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blink when the player is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // blink the time while paused
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // file not found, expand
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Replace the existing playlist, keeping the player state
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Same adoption as the loaded reply, except that nothing is saved or refreshed
                // here and the refresh progress always stops.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playlistOrder = getShuffleMode();
                Playlist newPlaylist = Radio76286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    syncPlaylistWithService(playlist);
                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.evronor.manele2015.Radio76286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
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
}
