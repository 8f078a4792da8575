/*
 * Runs a radio screen that lists playlist entries, drives a bound AudioService through intents and
 * mirrors its broadcasts back into the controls and the list. onCreate builds the playlist from
 * resource arrays or asks Radio86385_PlaylistManager to load or expand it, and the manager's
 * broadcasts then replace the shared playlist field. onStart binds the service and registers three
 * receivers, onServiceConnected reconciles the displayed list with the service's and may start
 * auto-play, and onStop saves, unbinds and unregisters. Context-menu actions set sounds through a
 * two-step permission flow, share text, manage cached downloads or open a track-info dialog filled
 * by background loaders.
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

/**
 * Radio activity showing a playlist of streams with playback controls.
 */
public class Radio86385 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with the "material" argument and
     * returns its answer unchanged.
     */
    private static AndromoActivity.ActivityHelper platformChecker = new AndromoActivity.ActivityHelper();
    // Application name resource id.
    int appNameResId = -1;
    // Current toolbar color.
    private int toolbarColor;
    // Reused toast instance.
    private Toast toast = null;
    // Colors for the player buttons and text.
    private int textColor = 0xdfffffff;
    /**
     * Starts equal to textColor; applyToolbarColor copies textColor into it and then replaces it
     * with the tint derived from the toolbar theme when that theme resolves to a non-zero
     * resource.
     */
    private int textColorAlt = 0xdfffffff;
    // Bound services.
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects. While it is null, the download,
     * download-and-play and delete menu actions fall back to starting AudioCacheService with an
     * intent, and cancel-download does nothing.
     */
    private AudioCacheService audioCacheService;
    // Connection state.
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds when either this flag or serviceBound is set and then
     * clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache connection: cacheConnection sets it on connect and clears it, together with
     * pendingDialog, on disconnect.
     */
    private boolean cacheBound;
    // Local broadcasts.
    private LocalBroadcastManager localBroadcastManager;
    // Context menu item enable/disable flags.
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
     * onContextItemSelected, so a sound action cannot run once its flag is off. The ringtone entry
     * also needs hasTelephony() when the menu is built.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Separate from shareEnabled: this flag decides in onCreateOptionsMenu whether the toolbar
     * share action is shown or removed, while shareEnabled governs the per-track context menu
     * entry.
     */
    private boolean shareMenuEnabled = true;
    // Views.
    private TextView timeCurrentView;  // (UI) Current track time
    private TextView trackTitleView;   // (UI) Current track title
    /**
     * Play and pause are looked up lazily and shown as exact opposites in updatePlayPauseButtons;
     * the stop button keeps its layout visibility.
     */
    private ImageButton playButton;    // (UI) Playback control
    private ImageButton pauseButton;   // (UI) Playback control
    private ImageButton stopButton;    // (UI) Playback control
    /**
     * Not looked up in onCreate; the Stopped state handler finds it on demand and onStop sets it
     * back to null, which is why every use checks it for null first.
     */
    private SeekBar seekBar;           // (UI) Seek bar (for file streams)
    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible while
     * paused; the state handlers force the label visible again whenever blinking stops.
     */
    private boolean blinkVisible = false;
    /**
     * Remembers the last text passed to setTitleText even when the label is missing, so it can be
     * saved in onSaveInstanceState and compared with the no_track string when playback stops.
     */
    private String statusText;
    // Handler for posting UI updates.
    private final Handler uiHandler = new Handler();
    // Receiver for service events.
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for Ringtone events.
    private SetRingtoneReceiver ringtoneReceiver;
    // Receiver for PlaylistManager events.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code for the WRITE_SETTINGS screen.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Track to start playing automatically, or -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both a playlist and a connected service are available, when
     * no explicit AutoPlayTrack was given; both auto-play paths clear it after their first check.
     */
    private boolean autoPlayPending;
    // Display rotation at creation.
    private int lastRotation = -1;
    // Playlist.
    private Playlist playlist;
    /**
     * Its adapter is only ever set to a PlaylistAdapter here; playTrack casts it and reads the
     * chosen track from the adapter rather than from the playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to and record the first visible row through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;
    // Cache synchronization task.
    private CacheSyncTask cacheSyncTask;
    // Pending cache connection.
    private CacheBinding pendingDialog;
    // Track info dialog content.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState, reset to 0 for each
     * new result in showTrackInfo, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the multi-line stream metadata built in showTrackInfo, or an empty string, which hides
     * that dialog section.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved
     * across recreation, makes onPrepareDialog fill the dialog, and forces a zero-age playlist
     * load in onCreate.
     */
    boolean showingTrackInfo;
    // Track info
    AudioItem pendingTrackItem;
    /**
     * The running loader; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoLoader trackInfoTask;
    // Last bad HTML received from the Internet.
    volatile String lastBadHtml;
    // State.
    private int pendingPermissionType = -1;
    /**
     * Both values are -1 when no request is pending. Otherwise the type is 1, 2 or 3 for ringtone,
     * notification or alarm and doubles as the runtime permission request code, and the track is a
     * playlist index.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Whether the track resources describe a playlist the manager must expand; it decides between
     * building the list directly in onCreate and loading, saving or re-expanding it through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause;
     * onCreate declares a local of the same name and reads that, not this field.
     */
    private boolean retainingInstance;
    /**
     * UI: Refresh button.
     */
    private MenuItem refreshMenuItem;
    /**
     * UI: Show refresh progress when the action bar is ready?
     */
    private boolean progressWhenReady;
    /**
     * App flag: Need refresh button?
     */
    private boolean refreshNeeded;
    /**
     * Instance of ServiceConnection used to bind AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each successful bind. The service comes out of the binder and may be null, which
        // every later step checks. The displayed list is then reconciled with the service: an
        // empty service list receives this activity's list, while an equal list is adopted so both
        // sides share one object and its current index. A different non-empty list is left alone,
        // so the service keeps playing it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update this activity's playlist and current track from a running service.
            updateNowPlaying();
            // The blinking time label marks a paused track; it starts only when the paused service
            // is playing this activity's list.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkAnimator != null) {
                    blinkAnimator.start();
                }
            }
            // Sync tracks with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a music list yet.
                    // Always set the service's track list to match the list that is displayed.
                    audioService.setPlaylist(playlist);
                    // The value 3 is written to playerType at each point where this activity hands
                    // its playlist to the service, and is also sent as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // The service has its own playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the displayed playlist.
                        playlist = servicePlaylist;
                        // After the swap both sides hold the same Playlist object, so index and
                        // mode changes made in this activity act on the list the service returned;
                        // the adapter is pointed at it so the rows show that shared state.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Update the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Auto-play start?
                if (autoPlayTrack >= 0) {
                    // Auto-play runs after the playlist sync so that playTrack hands the service
                    // the right list. Both flags are cleared so it happens only once.
                    // refreshPlaylistAdapter consumes the same flags, and whichever of the two
                    // first has both a playlist and a service starts the track, only if the service
                    // is stopped or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service is disconnected unexpectedly.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, which onDestroy
            // releases.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; once connected it selects the audio cache file and
     * preloads this screen's cache file, both by fixed name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio86385_cache.dat");
        }

        // Called when the connection with the service is disconnected unexpectedly.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    // Blink timer.
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        // Each tick flips the time label's visibility, so a running BlinkTimer makes it blink;
        // without a label the tick does nothing.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playback progress updater.
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the elapsed-time label, and the seek bar when one is cached, from the service
        // position, where -1 shows 0:00. It reposts itself after 1000 ms on the view it updated
        // only while the service reports playing, so pausing or stopping ends the loop without
        // explicit removal; onStop also removes pending posts from both views.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Repeat this in a second if we're still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    // Repeat this in a second if we're still playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then any of album, artist and comments in
     * parentheses joined by commas, and for remote items a space and the URI. For example title
     * Song, artist Ann and comments Live give Song (Ann, Live). An item without a title
     * contributes only its URI. The result is always formatted through the listening_to string,
     * and a null item yields that string with an empty value.
     */
    private String buildNowPlayingText(AudioItem playingItem) {
        String nowPlaying = "";
        if (playingItem != null) {
            String itemTitle = playingItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumName = playingItem.album;
                String artistName = playingItem.artist;
                String comments = playingItem.comments;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasComments = (comments != null && comments.length() > 0);
                if (hasAlbum || hasArtist || hasComments) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += albumName;
                        if (hasArtist) {
                            itemTitle += ", " + artistName;
                        }
                        if (hasComments) {
                            itemTitle += ", " + comments;
                        }
                    } else if (hasArtist) {
                        itemTitle += artistName;
                        if (hasComments) {
                            itemTitle += ", " + comments;
                        }
                    } else if (hasComments) {
                        itemTitle += comments;
                    }
                    itemTitle += ")";
                }
                // Append the track's URI if it should be shared.
                if (playingItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += playingItem.uri;
                }
                nowPlaying = itemTitle;
            } else {
                String activityTitle = playingItem.uri;
                if (activityTitle != null && activityTitle.length() > 0) {
                    nowPlaying = playingItem.uri;
                }
            }
        }
        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * Sets a sound from a playlist item once the storage permission is held. The type code 1, 2 or
     * 3 is stored with the track first, because a permission answer arrives later in
     * onRequestPermissionsResult, which switches on the same code used as request code. With
     * permission already granted it acts at once and clears the pending pair; an unknown type code
     * sets nothing.
     */
    private void setRingtoneWithPermission(int ringtoneType, int selectedItem) {
        // Save parameters if we have to wait to get permission.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedItem;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We need this permission for this operation.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the button id
                                // decides: OK asks the system using the stored type as request
                                // code, and any other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio86385.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Can't do it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Can't do it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // The result arrives in onRequestPermissionsResult.
            }
        } else {
            // Permission has already been granted.
            // Set the sound immediately; the request codes 1, 2 and 3 select ringtone,
            // notification and alarm.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Finished.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting a copy no older
     * than maxAgeMillis. The answer comes as a PLAYLIST_LOADED broadcast, which installs the list,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes one day,
     * 24*60*60*1000 = 86,400,000 ms, or 0 when track info was being shown or fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.evronor.manele2015.Radio86385.PlaylistManager.action.LOAD",
                null,
                this,
                Radio86385_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86385_playlist.json");
        loadIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completes a track info request. The task and pending item are cleared at once, so a later
     * onSaveInstanceState does not store an item to fetch again, and the dialog work is posted to
     * the main thread: the progress dialog 3 is removed, the text fields are rebuilt, and dialog 2
     * is shown, which onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    removeDialog(3);
                    // Set track info.
                    String trackInfoText = "";
                    // StreamInfo.none() is compared by identity. Like null, it leads to a
                    // title-only display.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Update the title.
                        if (info.getStreamTitle().length() > 0) {
                            // A non-empty stream title goes under the item title after a blank
                            // line, for example Station, an empty line, then the current song.
                            trackTitle = item.title + lineSep + lineSep + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Build the stream metadata text.
                        String statusText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: online or offline status, current with unique listeners,
                        // peak, maximum, and bitrate, each formatted by its own string resource.
                        String infoText = statusText + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoText = infoText;
                    } else {
                        trackTitle = item.title;
                        trackInfoText = "";
                    }
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those sections; only title, stream metadata and description can
                    // appear.
                    trackShoutcast = trackInfoText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // show the music item's description.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Recording the URI here makes isNewHtml false for it, so the next info
                    // request for this live stream skips the network and shows the title-only
                    // dialog right away.
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; dismissing with back
     * or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The playing state counts only when the service plays this activity's list, so playback of
     * another list shows the play button here. The buttons are looked up on demand because the
     * control panel is inflated from a stub in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URL recorded in lastBadHtml; any other URL is fetched.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First permission step for setting sounds: explains the need, then opens the system screen
     * for modifying system settings for this package with request code 50. onActivityResult checks
     * the outcome and, if allowed, continues with setRingtoneWithPermission using the parameters
     * stored here; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedItem) {
        // Save parameters, in case we have to wait to get permission.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedItem;
        // Show message before asking for permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Can't do it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Can't do it.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Applies a shuffle mode to the displayed list and to the service's list, which may be
     * different objects, then stores the enum name under PLAYLIST_MODE so getPlaylistMode and
     * later playlist builds pick it up. commit writes synchronously. Options-menu callers pass
     * null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Update our playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Update the service's playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save preference.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the confirmation message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is updated through setRepeatMode rather
     * than a field on its playlist and the name is stored under REPEAT_MODE. The repeat button in
     * onClick cycles modes by reading playlist.repeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update our playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save preference.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the confirmation message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns true if the given cache file name is set and the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // The checks short-circuit, so getFilePath is reached only with a connected cache service
        // and a non-empty name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and state
     * when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is handed over directly. When the service's list does
        // not match the displayed one and is not the same as the new one, the method returns and
        // the service keeps its own list. Otherwise the service's current track is carried into
        // the new list, and whenever the service had a list its playback state is copied before
        // the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by URI; an item at index 4 of the old list that
                    // now sits at index 2 sets index 2. A result of -1 or one outside the new list
                    // leaves the list's index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Get associated playlist item at that index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try by URI.
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Take over the player state.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no list, the new list is handed over with neither index nor
            // state carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the Toast if needed.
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
     * Looks the label up on first use and ignores the call if the layout has none; unlike the
     * title view, onStop does not clear this reference.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        // Check again.
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Chooses the control text color: a passed value other than -1 is used directly, while -1
     * resolves the text color of the toolbar_theme attribute and keeps the current color if that
     * theme is absent. The color then tints the play, pause and stop icons with SRC_IN, which
     * keeps their shape but replaces their pixels, and colors the title and time labels.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // Use the passed color, or resolve it from the toolbar theme if none was passed.
        if (toolbarTextColor != -1) {
            textColor = toolbarTextColor;
        } else {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        textColorAlt = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            textColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        // Buttons, time and track title match the toolbar's text color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order before handing off: writable external storage, a playlist, a valid index,
     * a non-live item and, for ringtones only, a phone. Each failure shows a long toast and stops.
     * The work is done by SetRingtoneService, which receives the item, the playlist folder and the
     * RingtoneManager type, and reports through broadcasts that SetRingtoneReceiver accepts.
     */
    private void setRingtoneFromItem(int selectedItem, int ringtoneType) {
        // Check if external storage is available for writing.
        if (isExternalStorageMounted()) {
            // Need a playlist and item.
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    // Live streams can't be used.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start our service.
                    Intent i = new Intent(Radio86385.this, SetRingtoneService.class);
                    i.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated before the view lookup so the text survives when the label cannot be
     * found and can still be saved in onSaveInstanceState.
     */
    private void setTitleText(String titleText) {
        // Save status text.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        // Check again.
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Plays one index of the displayed list: it sets the playlist index, reads the item from the
     * adapter so an index without a row does nothing, hands the list to the service and sends the
     * play action with TRACK_INDEX. recyclerView must already exist, which onCreate ensures, and
     * without a connected service nothing is sent.
     */
    private void playTrack(int index) {
        // Set the playlist's current track's index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get the current track.
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null) {
            // Start (or resume) playing the audio item.
            if (audioService != null) {
                // Set the service's playlist to play.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // Get an intent for the service to process.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
                // Start the service.
                startService(audioIntent);
                // Clear the cached title view.
                trackTitleView = null;
                // Bind to service if needed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Clearing trackTitleView above makes this call write the new title, since
                    // updateNowPlaying sets the title only while that reference is null; a fresh
                    // bind gets the same effect through onServiceConnected.
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and placing default first changes nothing because each case
     * returns.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns radio_event: the word Radio in lower case followed by the suffix.
     */
    private static String getRadioEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the background. A playlist carrying
     * the name, mode settings and owner class, built without tracks, is placed in the manager
     * first; the EXPAND intent then names the four resource arrays and asks for a save to the
     * playlist file. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, whose
     * ERROR_EXPANDING status ends the refresh progress started here.
     */
    private void expandPlaylist() {
        // Create the expand intent.
        Intent expandIntent = new Intent("com.evronor.manele2015.Radio86385.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio86385_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The concatenation gives Radio86385/radio_playlist_15, the same name onCreate uses when
        // it builds the list directly.
        expander.name = 
            "Radio86385" + 
            "/" + 
            "radio" +
            "_" +
            "playlist" +
            "_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio86385_PlaylistManager.setCurrentPlaylist(expander.build());
        // Set resource IDs.
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86385_track_files);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86385_track_titles);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86385_track_descriptions);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86385_track_types);
        // Always save to our default filename.
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86385_playlist.json");
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Start the refresh progress.
        startRefreshProgress();
    }

    /**
     * Installs the current playlist in the list view, creating the PlaylistAdapter on first use
     * and swapping its data afterwards, then scrolls to the saved row. It also consumes the
     * auto-play request when the service is already connected, with the same condition as
     * onServiceConnected, so whichever runs first with both a list and a service starts the track.
     */
    private void refreshPlaylistAdapter() {
        // Refreshing requires a list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio86385));
        } else {
            // Update the list's data set.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list to match the last saved list position.
        restoreListPosition();
        // If requested, automatically start playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file for PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the list position for this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the saved PLAYLIST_MODE name, then the displayed list's mode, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the listIndex preference written by saveListPosition, or row 0 when it is absent.
     */
    private void restoreListPosition() {
        // Get shared preferences for this activity.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the position of the first visible item.
            int firstViewPos = prefs.getInt("listIndex", 0);
            // Jump to it.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstViewPos);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. It runs in onPause and before a manual
     * refresh so restoreListPosition returns to the same row after the adapter is refilled.
     */
    private void saveListPosition() {
        // Save the index of the first visible item .
        if (layoutManager != null) {
            int firstViewPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstViewPos == -1) {
                firstViewPos = 0;
            }
            // Save the position to shared preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstViewPos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's list is the same as the displayed one;
     * the service receiver, the prev and next buttons, the pause blinker and updateNowPlaying all
     * hinge on this test.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return (result);
    }

    /**
     * Writing system settings needs a separate grant from Android 6.0 (API 23); earlier versions
     * allow it, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before onCreateOptionsMenu has
     * found that item the request is remembered in progressWhenReady, which onCreateOptionsMenu
     * acts on.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Start when the action bar is ready.
            progressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared too, so a menu created later does not start progress that is
     * no longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while it plays this
     * activity's list. The title is written only when trackTitleView is still null, which holds
     * after playTrack, onStop or a fresh start, so text set later by broadcasts is not
     * overwritten. A playing service also starts the one-second progress loop.
     */
    private void updateNowPlaying() {
        // If the service is playing this playlist, update activity to match the
        // service's current track.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Update time.
                int currentPos = audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                // If we're playing begin its progress updater.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Set buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager receives the list through its static current-playlist slot before the SAVE
     * intent, so it saves this exact object; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the playlist.
        Intent saveIntent = new Intent("com.evronor.manele2015.Radio86385.PlaylistManager.action.SAVE",
                null,
                this,
                Radio86385_PlaylistManager.class);
        // Filename.
        saveIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86385_playlist.json");
        // Save the playlist.
        Radio86385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Listener for item clicks in the RecyclerView.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Ignore negative values.
        if (trackIndex < 0) {
            return;
        }
        // Select and play the track.
        playTrack(trackIndex);
        getRadioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Listener for creating context menus in the RecyclerView.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Need playlist and item.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The menu item id carries the track index and the group id the action, which
        // onContextItemSelected decodes; group 6, track info, is offered only for a non-null item.
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            // Track info (group 6).
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set ringtone (group 1).
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        // Set notification (group 2).
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        // Set alarm (group 3).
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share (group 4).
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Return the activity title used for analytics.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type come from the activity title resource and the fixed word Radio.
        return getString(R.string.Radio86385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns true if client color values should be applied.
     *
     * @return true or false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of parent class names for the currently running Activity.
     *
     * @return Array of strings.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this is a detail activity.
     *
     * @return true or false
     */
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return platformChecker.isParentReachable(this, "material");
    }

    /**
     * Returns true if the toolbar should be shown.
     *
     * @return true or false
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handles the return from the system write-settings screen. The grant is checked again rather
     * than relying on resultCode, and a stored request resumes in setRingtoneWithPermission, which
     * may still need the storage permission. The superclass receives every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                // Did the user grant our request?
                if (canWriteSettings()) {
                    // Yes - continue where we were.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    // The user denied our request. Can't continue.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play hands the displayed list to the service and starts it at
     * the list's current index, or 0 without a list; pause and stop only send their action; prev
     * and next act on the service when it plays this list and otherwise move the list's own index
     * without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start (or resume) playing the audio item.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    getRadioEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Handle a pause button click.
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Handle a stop button click.
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Handle a play previous button click. Go back in the playlist.
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    // Just move in the list. Do not start playing.
                    if (playlist != null) {
                        // The list is redrawn so the rows reflect the new current index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Handle a next track button click. Go forward in the playlist.
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    // Just advance the list. Do not start playing.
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Set shuffle by reversing its current setting.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between two states and announces each with a toast.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Set repeat mode by cycling through repeat modes.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
                // mode counts as OFF, so the first press selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * Item ids are track indexes and group ids select the action. Group 6 stores the item and
     * shows dialog 3, whose onPrepareDialog starts the loader. Groups 1 to 3 need the
     * write-settings grant and then storage permission, group 4 shares, and groups 11 to 19 drive
     * playback and the audio cache. An unknown group or an id of -1 goes to the superclass; each
     * recognised group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (group) {
                    case 1: {
                        // The type codes 1, 2 and 3 passed on here become the request codes that
                        // onRequestPermissionsResult switches on.
                        if (ringtoneEnabled) {
                            // Permission to set the ringtone.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (notificationEnabled) {
                            // Permission to set the notification sound.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (alarmEnabled) {
                            // Permission to set the alarm sound.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (shareEnabled) {
                            // Share.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // The share text is built like the now-playing text and sent
                                    // as plain text through an ACTION_SEND intent.
                                    String text = buildNowPlayingText(audioItem);
                                    // If no track title, share the application name.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    intent = shareIntent;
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
                    case 11: {
                        // Download and play.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only downloadable, non-live items qualify. The PLAY PendingIntent,
                            // carrying the track, playlist id, manager prefix, title and a nested
                            // PendingIntent that reloads the playlist file, is passed along with
                            // the download as its autoplay intent. A bound cache service takes the
                            // request directly, otherwise a DOWNLOAD intent with AUTOPLAY set
                            // carries it.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator. Without that, PendingIntents that differ
                                // only in extras count as the same one and share their extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio86385_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio86385_PlaylistManager.createLoadIntent(this, "Radio86385_playlist.json");
                                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getRadioEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Download.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Same qualification as download-and-play, but the download is
                                // requested with AUTOPLAY false and no play intent.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancel download.
                        if (playlist != null && audioCacheService != null) {
                            // Cancelling needs the bound cache service; unlike download and delete
                            // there is no intent fallback.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        // Groups 14 and 15 both play the chosen track through playTrack.
                        playTrack(position);
                        getRadioEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause the current track.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Pause and stop are sent only for the row that is current in the list
                            // the service is playing, so acting on any other row does nothing.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        // Stop the current track.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case 18: {
                        // Resets the item's stored progress to 0. For the row the service is
                        // playing, playback stops first; for other rows the reset needs the cache
                        // service. The list is redrawn only when something was reset.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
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
                    }
                    case 19: {
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Deletion goes through the bound cache service when available,
                                // otherwise through a DELETE intent to AudioCacheService.
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info.
                AudioItem audioItem = playlist.getItem(position);
                // Dialog 3 is the progress dialog; its onPrepareDialog reads pendingTrackItem to
                // choose and start a loader.
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up in a fixed order: controls, list view, restored state, auto-play flags and then the
     * playlist, so refreshPlaylistAdapter already finds recyclerView and layoutManager. A
     * non-expandable list is built synchronously from the resource arrays; an expandable one is
     * requested from the manager, and if the manager is already busy the activity waits for its
     * broadcast, showing progress while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title.
        setToolbarTitle(R.string.Radio86385_activity_title);
        // Select the player control panel implementation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get a reference to the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Get a reference to the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Get a reference to the stop button.
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Look up the app name resource.
        if (appNameResId == -1) {
            // Looked up once; the id is later used for the app-name fallback in shared text.
            appNameResId = AppNameProvider.getAppNameId(this);
        }
        // Restore instance state data.
        boolean retainingInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The LastBad7Html key matches the one written in onSaveInstanceState; both must
            // change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retainingInstance = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTitleText also fills the title label before any service
                // data arrives.
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing or the activity is recreated, meaning no track was
            // picked. autoPlayPending then starts track 0 on a fresh start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        }
        // Auto-play only on a fresh start that didn't come from a notification.
        autoPlayPending = (savedInstanceState == null && !(intent != null && intent.getBooleanExtra("fromNotification", false)));
        // Check if we are not waiting on the playlist file.
        if (!Radio86385_PlaylistManager.isLoading(this)) {
            // The answer from the track types and files arrays decides whether the playlist
            // manager is involved at all.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86385_track_types, R.array.Radio86385_track_files);
            if (!playlistExpandable) {
                // Create the playlist from the resources.
                Playlist.PlaylistExpander expander2 = new Playlist.PlaylistExpander(this);
                expander2.name = 
                    "Radio86385" + 
                    "/" + 
                    "radio" +
                    "_" +
                    "playlist" +
                    "_15";
                // expander2 is reassigned because addTracks returns the expander to continue
                // building with.
                expander2 = expander2.addTracks(this, R.array.Radio86385_track_files, R.array.Radio86385_track_titles,
                        R.array.Radio86385_track_descriptions, R.array.Radio86385_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                // Refresh the list adapter.
                refreshPlaylistAdapter();
            } else {
                // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // Accept only a fresh download while track info is being shown or fetched.
                if (retainingInstance || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                // Load the current playlist (or download the latest).
                refreshNeeded = true;
                // Setting refreshNeeded just before keeps the refresh action in the options menu
                // for expandable lists.
                loadPlaylist(maxAgeMillis);
            }
        } else {
            // Playlist manager is currently loading or expanding.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the values from the bundle
                // are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86385_track_types, R.array.Radio86385_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Show the refresh progress if expanding.
            if (Radio86385_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Set the volume control keys to control the program volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember what rotation we're in.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here and stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Resolve the toolbar text color from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 shows track info and keeps its inflated view in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; both closing paths
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and since each fetch
     * ends with removeDialog(3), every request creates and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            case 3: {
                // Progress dialog while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with back stops the loader and forgets the item, and
                        // removeDialog discards the dialog so the next request starts clean;
                        // without a running task the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Inflates the menu and trims it: share is shown as an action or removed, and refresh is kept
     * only when refreshNeeded. Keeping the refresh item lets startRefreshProgress expand it, and a
     * progress request made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share action.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Show the share action on the action bar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh action.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        // A delayed ad load repeats the onCreate ad placement into the same layout.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when this activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels a running loader so its result does not reach a destroyed activity and drops the
        // service reference; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Release the service object.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position before expanding so the list
     * returns to it. Shuffle items leave handled false, so they also reach the superclass. Share
     * prefers the service's now-playing text, unless it is empty or the no_track string, plus the
     * URI of a remote track; otherwise it uses the list's current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getRadioEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            Radio86385.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Text to share.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the service's now playing text.
                    String customTrackTitle = audioService.getNowPlayingText();
                    if (customTrackTitle != null && customTrackTitle.length() > 0 &&
                            !customTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, customTrackTitle);
                    }
                    // Append the track's URI if it should be shared.
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String text2 = buildNowPlayingText(playlist.getCurrentItem());
                    text = text2;
                }
                // If no track title, share the application name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                // Fire an intent to share the text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Save list position on shared preferences.
     */
    @Override
    public void onPause() {
        // Saves the list position whenever the activity leaves the foreground and clears the
        // retained-instance flag.
        super.onPause();
        // Save the list's position to preferences.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called after the dialog has been created or just before showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved track fields each time it is shown: the title falls
        // back to track_has_no_title, and the artist, album, year, stream metadata and description
        // sections, each with its heading and divider, appear only when their text is non-empty.
        // Dialog 3 starts a loader for pendingTrackItem, choosing the stream, asset or remote
        // loader by item type.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the track title.
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String value = trackTitle;
                    if (value != null && value.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(R.string.track_has_no_title);
                    }
                }
                // Hide artist section if necessary.
                View vh = trackInfoView.findViewById(R.id.artist_heading);
                View vh2 = trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                // Hide album section if necessary.
                vh = trackInfoView.findViewById(R.id.album_heading);
                vh2 = trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                // Hide year section if necessary.
                vh = trackInfoView.findViewById(R.id.year_heading);
                vh2 = trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                // Hide Internet stream metadata section if necessary.
                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vh2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                // Update track description if necessary.
                vh = trackInfoView.findViewById(R.id.description_heading);
                vh2 = trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackDescription);
                        tv2.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the description has not been laid out yet;
                        // an immediate scrollTo would be limited by the old content height. The
                        // offset is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vh2 != null) {
                        vh2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Start fetching the track info for the pending item.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Internet stream.
                if (trackItem.type.isLiveStream()) {
                    // A URL equal to lastBadHtml is not fetched again. The StreamInfo.none()
                    // result shows only the title and description.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoader.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(StreamInfo trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        });
                        trackInfoTask = streamTask;
                        // The stream loader takes the URI as its only parameter and reports
                        // through onTrackInfoLoaded, which calls showTrackInfo.
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                    return;
                }
                pendingTrackItem = trackItem;
                // Create the callback that shows the result.
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public final void onTrackInfoLoaded(StreamInfo trackInfo) {
                        showTrackInfo(trackItem, trackInfo);
                    }
                };
                // Assets are opened as file descriptors here, prefixed with the playlist folder
                // when one is set; folder music and file a.mp3 open music/a.mp3.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = trackItem.uri;
                        // Assets in a subfolder get the folder name prepended.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetName = playlist.folder + "/" + assetName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // A missing asset still completes the request: task and item are cleared
                        // and a title-only dialog is posted.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                    }
                } else {
                    // Remote URL.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                }
            } else if (uiHandler != null) {
                // When no item is pending, the progress dialog is replaced by the info dialog
                // built from the saved fields.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Called with the options menu is shown.
     *
     * @param menu Menu instance.
     * @return boolean If true, display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and select the sound type for the
     * stored track. An empty result array means the request was interrupted, and nothing is set.
     * The pending pair is cleared for every code afterwards, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Ringtone. If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Done - clear pending permission request data.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Re-expands or reloads an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed here, and the manager's saved status decides:
        // EXPANDED repeats the expansion, SAVED reloads the file accepting a copy up to 86,400,000
        // ms, one day, old, and any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio86385_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * The flag is set before handing back the superclass's object and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that we're retaining an instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state information before activity destruction.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The pending track item is stored only while a
        // fetch runs, which is what makes onCreate treat the restart as interrupted. The dialog's
        // scroll offset is read from its scroll view while the dialog is showing.
        super.onSaveInstanceState(outState);
        // Remember the item whose track info is being fetched.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // If we're showing track info - save that fact and the scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        // Binds the player service with the START action and registers the three local receivers,
        // each only while its field is null, which holds at first start and after onStop.
        // serviceBinding blocks a second bind before onServiceConnected runs. updateNowPlaying
        // covers a service reference still held from an earlier cycle.
        super.onStart();
        // Get global preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers for local player broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register receivers for the SetRingtoneService broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Register receivers for the PlaylistManager broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Update now playing data (this will handle starting the time updater).
        updateNowPlaying();
    }

    /**
     * Unbind from the service and unregister the receivers.
     */
    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable list unless a save is already running, cancels cache
        // sync, unbinds even a pending bind and unregisters all three receivers. The blinker stops
        // with the label left visible, progress posts are removed from both views, the cached
        // title and seek bar references are dropped, and refresh progress ends.
        super.onStop();
        // Save the playlist.
        if (playlistExpandable && !Radio86385_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel the cache sync task if it is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unregister the service bindings, also one still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister the service receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the ringtone receiver.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager receiver.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stop the blinker and the progress updates; onServiceConnected starts them again.
        if (blinkAnimator != null) {
            blinkAnimator.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clear references.
        trackTitleView = null;
        seekBar = null;
        // Always remove the refresh progress if we left the activity.
        stopRefreshProgress();
    }

    /**
     * Applies a custom color for the player controls, then the text color.
     *
     * @param primaryColor Primary color, or -1 if none.
     * @param textColor    Recommended text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch color, so the control bar background is left unchanged; the text
        // color is applied either way, where -1 again means the theme color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playerControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlBar != null) {
                playerControlBar.setBackgroundColor(toolbarColor);
            }
        }
        // Apply the passed color.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * Set the content view.
     */
    @Override
    protected void setContentView() {
        // Uses the audio_main layout; onCreate then inflates the radio controls into its
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for SetRingtoneService events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone broadcasts are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No need to do anything.
            } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
                // No need to do anything.
            }
        }
    }

    /**
     * Receiver for Playlist Manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. For LOADED and EXPANDED, whether to resync the service
         * is decided before the field is replaced, by comparing with the old displayed list. The
         * new list then gets repeat OFF and the saved shuffle mode, is synced into the service and
         * shown. NOT_LOADED falls back to expanding from resources without an error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync the service only if it has no list or plays the displayed one.
                boolean synchronizeService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every new list rather than read from REPEAT_MODE,
                // while shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio86385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Switch to the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Sync playlist with the service.
                    syncServicePlaylist(playlist);
                    // Refresh the list adapter.
                    refreshPlaylistAdapter();
                    // Only a loaded list is saved again here; an expanded list is saved by the
                    // manager because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // This second handover follows syncServicePlaylist, which may have returned
                    // early, so a service that had no list or held the old displayed list receives
                    // the new one.
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Start blink timer if we're paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist immediately without showing an error.
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync the service only if it has no list or plays the displayed one.
                boolean synchronizeService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Get the expanded playlist.
                Playlist newPlaylist = Radio86385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Switch to the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Sync playlist with the service.
                    syncServicePlaylist(playlist);
                    // Refresh the list adapter.
                    refreshPlaylistAdapter();
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh action's progress icon.
                stopRefreshProgress();
            } else if ("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to take any action if this broadcast is received.
            } else if ("com.evronor.manele2015.Radio86385.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, ending the refresh progress.
                String statusName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh action's progress icon.
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioService events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts into the controls. Every broadcast is dropped unless the
         * service plays this activity's list, so another list's events cannot change this screen.
         * State changes update buttons, title, time and the pause blinker and then redraw the
         * list; position changes update time and seek bar; text changes and errors go to the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Skip if our service isn't playing our playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        // Preparing counts as playing for the buttons so pause shows while
                        // loading, and the seek bar and time restart at zero.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop the blinker.
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the seek bar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped is the only state that looks the seek bar up when it is not
                        // cached yet.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop the blinker.
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it shows that nothing is playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Set title and time.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        // Stop the blinker.
                        if (blinkAnimator != null && timeCurrentView != null) {
                            blinkAnimator.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time label blinking until
                        // another state stops it.
                        updatePlayPauseButtons(false);
                        // Start the blinker.
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent, which shows the start time.
                    int progressPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressPos);
                    setTimeText(TimeFormatter.format(progressPos));
                } else {
                    int progressPos = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progressPos));
                }
            } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local statusText shadows the field, so the field is read as
                // Radio86385.this.statusText. Empty text becomes no_track; while stopped, new text
                // is blanked unless the title currently shows no_track.
                String statusText = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless it shows that nothing is playing.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio86385.this.statusText != null
                                && !Radio86385.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTitleText(statusText);
            } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
                // Not implemented.
            } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String error = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the audio cache with the playlist and player. For each
     * tracked item it unpins entries when the NetworkState.isWifiAvailable flag is off or the file
     * is gone, pins or resets downloaded entries, moves PLAYING or STREAMING entries that no
     * longer play to STOPPED, resumes queued downloads when NetworkState.isDownloadAllowed holds,
     * and marks the current item. It returns whether anything changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio86385 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService binding = activity.audioCacheService;
                }
                return changed;
            }
            boolean isPreferenceCacheStreams = NetworkState.isWifiAvailable();
            boolean isPreferenceCacheQueued = NetworkState.isDownloadAllowed();
            // Find if the current playlist is playing.
            boolean isPlayerPlaying = false;
            AudioItem playingItem = null;
            if (activity.audioService != null) {
                isPlayerPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // Get the current track.
                if (isPlayerPlaying) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another list, an empty placeholder item stands in, so
                    // the isSameAs comparisons below get a non-null argument.
                    playingItem = AudioItem.empty();
                }
                // Check all downloads in the current playlist.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    // The cancel check runs before each item, so onStop's cancel(true) ends the
                    // loop at the next item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String sourceFile = playlistItem.uri;
                        boolean isPlayingItem = playlistItem.isSameAs(playingItem);
                        if (activity.audioCacheService.isTracked(sourceFile)) {
                            // Get the cache item and check status.
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceFile);
                            if (cacheItem.pinned) {
                                // Clear the item if caching is off or the cache file is gone.
                                if (!(isPreferenceCacheStreams && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(sourceFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set or clear the item if caching has changed.
                                if (isPreferenceCacheStreams && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(sourceFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Trace: a QUEUED entry with downloads allowed takes the else branch
                            // and resumes downloading; a QUEUED entry with downloads disallowed
                            // enters this branch but matches neither PLAYING nor STREAMING, so it
                            // is left alone.
                            if (!isPreferenceCacheQueued || cacheState != CacheItem.CacheState.QUEUED) {
                                // Reset playing or streaming status of items that are no longer playing.
                                if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayerPlaying || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.QUEUED) {
                                // Continue download.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }
                        }
                        // Track the now-playing item.
                        if (isPlayerPlaying && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // No player: only check the cached files.
                int trackCount = activity.playlist.size();
                // With no player to compare against, only the pinned and downloaded checks run;
                // continue skips a pinned entry whose file is still valid.
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String sourceFile = audioItem.uri;
                        // Get the cache item and check status.
                        if (activity.audioCacheService.isTracked(sourceFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceFile);
                            if (cacheItem.pinned) {
                                // Clear the item if caching is off or the cache file is gone.
                                if (isPreferenceCacheStreams && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(sourceFile, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set or clear the item if caching has changed.
                                if (isPreferenceCacheStreams && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(sourceFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the cast holds; a cancelled task
            // does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Refresh the list if anything changed.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
