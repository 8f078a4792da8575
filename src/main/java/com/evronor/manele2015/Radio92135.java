/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and shows play, pause and stop controls, a now-playing title and an elapsed-time
 * label. The playlist comes from one of two places: Radio92135_PlaylistManager, which loads a
 * saved JSON copy or expands the track resource arrays and answers with local broadcasts, or the
 * same arrays read directly in onCreate. onStart binds the player service and registers the
 * broadcast receivers, and onStop undoes both, so serviceBound and bindRequested track the binding
 * between those calls. Service broadcasts update the controls only while the service is playing
 * this screen's playlist.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so every position the adapter reports is an index into playlist.
 */
public class Radio92135 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Starts at -1 and is replaced in onCreate by AppNameProvider.getAppNameId; the value is later
     * passed to AppNameProvider.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Set only in onServiceConnected, and cleared on disconnect or in onStop; playTrack uses it to
     * choose between binding again and refreshing the now-playing display.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService has been called. This stops onStart from binding a second time, and
     * lets onStop unbind even if the connection callback never arrived.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry, so an action hidden from the menu is also
     * refused if its group id arrives anyway.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation, so a
     * reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for the progress dialog (id 3). onPrepareDialog reads
     * it to start the loader and showTrackInfo clears it. It is saved under "GettingTrackInfo" so
     * that a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Last live stream URL whose metadata request failed. isNewUrl compares against it, so that
     * URL goes straight to empty info instead of another request. It is written from the loader
     * error callback and kept in the saved instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays are expandable, meaning the playlist travels through
     * Radio92135_PlaylistManager; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected then plays track 0 once both the playlist and the service are present,
     * and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over its non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that showRefresh ran before the menu existed, so that onCreateOptionsMenu expands
     * the refresh item once it is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up; its OK button and cancelling both clear it.
     * onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Pending ringtone-type action and its playlist position: 1 is ringtone, 2 notification, 3
     * alarm. They are kept across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 in either means nothing is pending.
     */
    private int requestCode = -1;
    private int requestItemId = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast that showToast reuses, so consecutive messages update the same toast instead of
     * creating new ones.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Created with the activity, so Runnables posted to it run on the main thread; loader
     * callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra on a fresh start; -1 means
     * none. It takes priority over autoPlayPending and is cleared once refreshList or
     * onServiceConnected has dealt with it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for a playlist item: the title, then the non-empty album, artist and
     * year in parentheses joined by ", ", then the URI for remote items. An item without a title
     * contributes only its URI. For title "Song", empty album, artist "Ana" and year "2001", the
     * inner text is "Song (Ana, 2001)". The result always goes through the listening_to format
     * string, including for a null item, where the inserted text is empty.
     */
    private String describeItem(AudioItem item) {
        String title;
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        title = "";
        if (item != null) {
            String _title = item.title;
            if (_title != null && _title.length() > 0) {
                title = _title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of the three fields is
                // present, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI follows after one space, for example "Song (Ana)" then
                // a space and the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                // Untitled item: the URI alone is used, with no album, artist or year even if
                // those are set.
                String _url = item.uri;
                if (_url != null && _url.length() > 0)
                    title += item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Starts a ringtone-type action once storage write permission is available. The action and
     * position are stored first, because the dialog callbacks, the system prompt and
     * onRequestPermissionsResult all read them back. With permission already granted, actions 1, 2
     * and 3 map to the ringtone, notification and alarm types and setRingtone runs at once; any
     * other action does nothing. Without permission, the system prompt is requested with the
     * action as the request code. An explanation dialog comes first when the platform says a
     * rationale should be shown.
     */
    private void requestStorageAction(int action, int id) {
        requestCode = action;
        requestItemId = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                // Only the positive button goes on to the system prompt; the
                                // negative button and any other button drop the pending action.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        requestCode = -1;
                                        requestItemId = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // requestCode still holds the action stored above, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and knows
                                        // which type to set.
                                        ActivityCompat.requestPermissions(Radio92135.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                        break;
                                    }
                                    default: {
                                        requestCode = -1;
                                        requestItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                requestCode = -1;
                                requestItemId = -1;
                            }
                        });
            } else {
                // The request code is the action itself, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            int ringtoneType;

            switch (action) {
                case 1: {
                    ringtoneType  = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(id, ringtoneType);
                    break;
                }
                case 2: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(id, ringtoneType);
                    break;
                }
                case 3: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(id, ringtoneType);
                    break;
                }
            }
            // Cleared here only on the granted path; when a prompt is shown,
            // onRequestPermissionsResult or the dialog callbacks clear these fields instead.
            requestCode = -1;
            requestItemId = -1;
        }
    }

    /**
     * Binding callbacks for the audio service. On connect, the screen takes the service from the
     * binder, refreshes the now-playing display and restarts the pause blinker. It then reconciles
     * playlists. A non-empty service playlist that isSameAs this one replaces the local object. An
     * empty or absent one is replaced by the local playlist, and a different non-empty one is left
     * alone. Pending auto-play runs last because it needs both the playlist and the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own object keeps the list's current index and
                        // playback state in step with the service, and the adapter is switched to
                        // the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over the default auto-play of track 0;
                // both flags are cleared so the track plays only once.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect it selects "audio_cache.dat" as the
     * cache and preloads this screen's own cache file; on disconnect it clears cacheBound and
     * cacheLoader. The context menu cache actions call audioCacheService directly when it is set
     * and fall back to service intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio92135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the elapsed-time label each time the timer fires. AudioServiceReceiver starts it on
     * Paused and stops it on the other states, and each stop sets the label back to visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the elapsed time, and the seek bar when there is one, from the service position.
     * While the service is still playing it reposts itself one second later, so the loop ends on
     * its own when playback stops. A position of -1 means the service has none; the bar is then
     * set to -1 and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost goes through whichever view is present, so onStop removes the
                    // callback from both views to end the loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to read "Radio92135_playlist.json" with the given maximum
     * age in milliseconds. The result arrives later at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent fetchIntent = new Intent("com.evronor.manele2015.Radio92135.PlaylistManager.action.LOAD", null,
                this, Radio92135_PlaylistManager.class);
        fetchIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92135_playlist.json");
        fetchIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(fetchIntent);
    }

    /**
     * Final step of a track info request, reached from a loader callback or directly when no fetch
     * is made. The task and pending item are cleared at once so a recreated activity does not
     * restart the fetch. The dialog work is then posted to the main-thread handler, which removes
     * the progress dialog, fills the dialog fields and shows dialog 2. Artist, album and year are
     * always blanked here; only the title, stream statistics and description come from the item
     * and info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    // The stream statistics block is built only for real info; StreamInfo.empty()
                    // is compared by identity. With a non-empty description, the title becomes
                    // "title, blank line, description".
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String description = info.getStreamTitle();
                        String description2 = description.length() > 0 ? item.title + nl + nl + description : item.title;
                        // The statistics block has one line each for online status (online other
                        // than 0 counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, separated by the platform line separator.
                        title = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = description2;
                    } else {
                        // Without real stream info the statistics text is empty, so
                        // onPrepareDialog hides that section.
                        title = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog always starts scrolled to the top; only a restored
                    // dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object. It then stores the enum name under "PLAYLIST_MODE", which getPlaylistMode reads
     * back with valueOf. commit writes synchronously, so the next getPlaylistMode call already
     * sees the change. A toast appears only for a non-empty message, so the options menu paths,
     * which pass null, stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
     * field is set, the name is stored under "REPEAT_MODE" and the optional message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the service's current track and playback state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs when the service's playlist does not match the current one but isSameAs the new
        // one. The index kept is the service's current index if that slot still holds the
        // service's current item; otherwise it is the position of that item in the new playlist,
        // looked up by item and then by URI. For example, if the service sits at index 4 but its
        // current item is at index 2 of the new list, the new list's index becomes 2. A service
        // playlist that is not the same list at all causes an early return, and the service keeps
        // its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, is not applied, so the new list
                    // keeps the current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show the service's state right
                // away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE and
     * BUTTON_NEGATIVE constants; the cancel listener covers dismissal by cancelling.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause and hides play only when the service is playing and its playlist is this one; in
     * every other case play is shown. The buttons are looked up lazily because the controls come
     * from an inflated stub.
     */
    private void updateControls(boolean isPlaying) {
        boolean isWeActive = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isWeActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isWeActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null and for the URL whose metadata fetch last failed, so that stream is
     * not queried again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used on API 23 and later when the app may not yet change system settings. The action and
     * position are stored, and a positive answer opens the system write-settings screen for this
     * package with request code 50. onActivityResult then checks the permission again and
     * continues into requestStorageAction. Any other answer, or cancelling, drops the pending
     * action.
     */
    private void requestSettingsPermission(final int action, final int id) {
        requestCode = action;
        requestItemId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                requestCode = -1;
                                requestItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                requestCode = -1;
                                requestItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        requestCode = -1;
                        requestItemId = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored; otherwise the single shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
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
     * Colours the control icons and the title and time labels. With -1, the text colour is derived
     * from the toolbar theme attribute, and the previous textColor is kept when that attribute is
     * absent; any other value is used as is. tintColor is derived from the same theme, starting
     * from textColor, but only textColor is applied to the views here.
     */
    private void applyTheme(int themeColor) {
        int attrId;

        if (themeColor == -1) {
            attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            textColor = themeColor;
        }
        tintColor = textColor;

        attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrId), textColor);
        }

        // SRC_IN replaces the icon's own colours with the text colour while keeping its shape.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position yields
     * an item, the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. Each failure shows a long toast naming the problem. When all checks pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. An
     * invalid position leaves item null and shows the could-not-get-item toast.
     */
    private void setRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up lazily and cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Selects a track and asks the service to play it. The local index is set first, and the item
     * then comes from the adapter, so recyclerView must already be set up by onCreate. Nothing is
     * sent unless both that item and the service exist. The playlist is handed to the service
     * before the play intent so the index refers to this list. If the connection is gone, a new
     * bind is made and onServiceConnected refreshes the display; otherwise updateNowPlaying does
     * it straight away.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        AudioItem nowPlaying = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            nowPlaying = (AudioItem) adapter.getItem(track);
        if (nowPlaying != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", track);
            startService(intent);
            // updateNowPlaying writes the title only while trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Also keeps the text in statusText, which is saved with the instance state and compared with
     * the no_track string when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. The callers here pass only the three types.
     */
    private String ringtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resource = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resource);
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty shell
     * playlist is published with setCurrentPlaylist before the service starts, so the manager can
     * fill it. The shell carries this screen's name, the current shuffle mode, repeat off and the
     * owner class. The intent names the four resource arrays and asks for a save when done. The
     * local playlist variable shadows the field, which is replaced only when PLAYLIST_EXPANDED
     * arrives; the refresh spinner stays until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evronor.manele2015.Radio92135.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92135_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio92135/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio92135_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92135_track_files);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92135_track_titles);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92135_track_descriptions);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92135_track_types);
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92135_playlist.json");
        expandIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefresh();
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and only
     * given the new playlist afterwards, then the saved scroll position is restored. Pending
     * auto-play runs only when the service exists and either reports active or is paused on a
     * different playlist; an explicit track wins over track 0. autoPlayTrack is cleared whether or
     * not it played, but with no service both flags stay set so onServiceConnected can handle
     * them.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92135);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        boolean sameList;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; the list scroll state goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.manele2015.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the local playlist, then from
     * the service, and SEQUENTIAL is the last default. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state name and current index, in the activity's preferences. It is called from
     * onPause and before a manual refresh, so a rebuilt list can return to the same row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist isSameAs this screen's; most UI updates
     * from the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone, which hides the ringtone entry and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92135_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise
     * startProgressWhenReady is set and onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefresh() {
        boolean start;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the refresh action view if present and cancels any deferred expansion.
     */
    private void hideRefresh() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons, but only while the service plays this
     * playlist. The title is written only when trackTitleView is null, which is the case after
     * onStop or playTrack has cleared it. With a track loaded and playing, progressUpdater is
     * scheduled one second out; without a track the time resets to "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the static setCurrentPlaylist before starting the
     * service, so the manager writes this object to "Radio92135_playlist.json". The manager
     * answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evronor.manele2015.Radio92135.PlaylistManager.action.SAVE", null,
                Radio92135.this, Radio92135_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio92135_playlist.json");
        Radio92135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0)
            return;
        playTrack(pos);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added when there is no playlist or the position
     * is invalid. The track info entry needs an actual item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (!(playlist == null || !playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * the permission is checked again instead. If it is now granted and an action is still
     * pending, the flow continues to the storage permission step; otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && requestItemId != -1)
                        requestStorageAction(this.requestCode, requestItemId);
                } else {
                    this.requestCode = -1;
                    requestItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons. Play hands this playlist to the service and
     * plays its current index, or 0 without a playlist; pause and stop send the matching service
     * actions. Prev and next go through the service when it plays this playlist. Otherwise they
     * only move the list's selection and redraw the rows, or show a toast when there is no
     * playlist. Play, pause and stop do nothing without a service.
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
                    intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so in that case the first press always gives
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Dispatches context menu entries by group id, with the item id as the playlist position. An
     * id of -1 and unknown groups go to the superclass. Recognised groups return true even when a
     * check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem target;
        int id = item.getItemId();
        if (id != -1) {
            boolean handled = false;
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                // Ringtone-type actions need WRITE_SETTINGS first. If it is already allowed, the
                // flow goes straight to the storage permission step; otherwise it passes through
                // the settings screen.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStorageAction(1, id);
                        else
                            requestSettingsPermission(1, id);
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStorageAction(2, id);
                        else
                            requestSettingsPermission(2, id);
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStorageAction(3, id);
                        else
                            requestSettingsPermission(3, id);
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            target = playlist.getItem(id);
                            if (target != null) {
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                String text = describeItem(target);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            AppNameProvider.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        target = playlist.getItem(id);
                        if (target != null) {
                            pendingItem = target;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download, then play. The play intent carries the position, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist file. It is wrapped
                // in a PendingIntent that the cache runs after the download. Each PendingIntent
                // gets its own request code from IdGenerator.next(), because getService returns
                // the existing PendingIntent when both request code and intent match. Live streams
                // and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        target = playlist.getItem(id);
                        if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                            int reqDownload = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = target.title;
                            Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio92135_PlaylistManager.getPrefix());
                            if (title != null && title.isEmpty() == false)
                                playIntent.putExtra("com.evronor.manele2015.extra.TITLE", title);
                            intent = Radio92135_PlaylistManager.createLoadIntent(this, "Radio92135_playlist.json");
                            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                            PendingIntent playOnCachedIntent = PendingIntent.getService(this, reqDownload, playIntent, 0);
                            if (playOnCachedIntent != null) {
                                // With the cache service bound the call is direct; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // reaches the service through startService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(target.uri, false, true, playOnCachedIntent);
                                } else {
                                    Intent nextIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    nextIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", target.uri);
                                    nextIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                                    nextIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT",
                                            playOnCachedIntent);
                                    startService(nextIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, with AUTOPLAY false when it goes through an intent; the item
                // conditions are the same as for group 11.
                case 12: {
                    if (playlist != null) {
                        target = playlist.getItem(id);
                        if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(target.uri);
                            } else {
                                Intent nextIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                nextIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", target.uri);
                                nextIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
                                startService(nextIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        target = playlist.getItem(id);
                        if (target != null)
                            audioCacheService.cancelDownload(target.uri);
                    }
                    break;
                }
                // Deletes the cached file, either directly or through a DELETE intent to the cache
                // service.
                case 19: {
                    if (playlist != null) {
                        target = playlist.getItem(id);
                        if (target != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(target.uri);
                            } else {
                                intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", target.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause here, and stop in group 17, apply only when the row is the service's
                // current track on this playlist; any other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id))
                            handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id))
                            handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a track. If the row is the current track on this playlist, playback stops
                // and its cached progress is set to 0. For any other row only the progress is
                // reset, which needs the bound cache service. Rows are redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and obtains the playlist. The local broadcast manager is stored early
     * because onStart registers the receivers through it. The control bar is inflated from its
     * stub and the buttons are wired, the list gets a linear layout, saved state is restored and
     * auto-play is decided. The playlist then comes from the manager service when the arrays are
     * expandable, or from the arrays directly. If the manager is already busy, it arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        broadcastManager = manager;

        setToolbarTitle(R.string.Radio92135_activity_title);

        // The stub receives the radio control layout; if inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code uses recyclerView directly, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutMan = new LinearLayoutManager(this);
        layoutManager = layoutMan;
        recyclerView.setLayoutManager(layoutMan);

        if (themeColor == -1)
            themeColor = AppNameProvider.getAppNameId(this);

        boolean fromNotification;
        boolean newActivity;
        boolean trackInfoPending = false;
        // Restores the dialog, status and menu state; a saved pendingItem means a track info fetch
        // was in progress and is resumed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the label straight away, before the service is
            // connected.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no specific track was requested, or the activity is recreated.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is armed only for a fresh start that did not come from a
        // notification; a recreated activity, or one opened from a notification, just shows the
        // current state.
        if (savedInstanceState == null && fromNotification == false)
            newActivity = true;
        else
            newActivity = false;
        autoPlayPending = newActivity;
        // When the manager is idle, the playlist is requested now. When it is already loading or
        // expanding, its broadcast will deliver the playlist, and only the menu state is set up
        // here.
        if (Radio92135_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio92135_track_types, R.array.Radio92135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A pending or visible track info dialog passes a max age of 0 instead of one day
                // (3600000 ms times 24 = 86400000 ms).
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0L;
                else
                    maxAge = 3600000L * 24L; // 1 day
                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays give a fixed playlist, built here with the stored shuffle
                // mode and repeat off, and shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio92135/radio_playlist_19";
                expander = expander.addTracks(this,
                        R.array.Radio92135_track_files,
                        R.array.Radio92135_track_titles,
                        R.array.Radio92135_track_descriptions,
                        R.array.Radio92135_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Playlist playlist = expander.build();
                this.playlist = playlist;
                refreshList();
            }
        } else {
            // On a recreated activity these flags were already restored from saved state, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio92135_track_types, R.array.Radio92135_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio92135_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may call applyTheme
        // again with a real colour.
        applyTheme(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is the indeterminate progress dialog shown
     * while track info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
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
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and removes the dialog,
                // so the next showDialog(3) builds a new one. With no task running, the cancel
                // only dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Inflates the options menu. The share item is pinned to the action bar with its icon when
     * shareVisible is set, and removed otherwise. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    /**
     * Cancels a running track info loader and drops the references to the pending item and the
     * service before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. Refresh saves the list position, then rebuilds the playlist from
     * resources. The repeat entries need a playlist and stay unhandled without one. The two
     * shuffle entries change the mode but leave handled false, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, followed by the URI of a remote item. Without a loaded track it
            // describes the playlist's current item, and if the text is still empty it uses the
            // listening_to text with the app name.
            case R.id.share: {
                String content = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        content = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (content.length() > 0)
                            content += " ";
                        content += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = describeItem(playlist.getCurrentItem());
                }
                if (content.length() == 0)
                    content = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground, and clears
     * configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2, each optional
     * section (artist, album, year, stream statistics, description) shows its heading, divider and
     * text only when its text is non-empty, and the title falls back to track_has_no_title. For id
     * 3, it starts the loader for pendingItem, and removes the dialog when there is no pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String title;
        View divider;
        TextView view;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    view.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the description text has been
                        // laid out in the scroll view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their URL failed last time, in which case
                // empty info is shown at once. A failure shows a toast, records the URL in
                // lastBadUrl and still opens the dialog with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public final void onError(Exception ex) {
                                Toast.makeText(Radio92135.this,
                                        getString(R.string.error_unable_to_get_stream_metadata,
                                                item.uri, ex.getMessage()), Toast.LENGTH_LONG).show();
                                lastBadUrl = item.uri;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() { showTrackInfo(item, StreamInfo.empty()); }
                                    });
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                        @Override
                        public final void onError(Exception ex) {
                            Toast.makeText(Radio92135.this, getString(R.string.error_unable_to_get_track_info,
                                    item.uri, ex.getMessage()), Toast.LENGTH_LONG).show();
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() { showTrackInfo(item, StreamInfo.empty()); }
                                });
                        }
                    };
                    // Bundled assets are opened by path, prefixed with the playlist folder when
                    // one is set; for example, folder "music" and uri "a.mp3" give "music/a.mp3".
                    // The descriptor goes to AssetInfoTask, and a missing asset shows a toast and
                    // then empty info.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String f = playlist != null ? playlist.folder : null;
                            if (f != null && f.equals("") == false)
                                path = f + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Radio92135.this, getString(R.string.error_unable_to_get_track_info,
                                                item.uri, "No such file or directory"), Toast.LENGTH_LONG).show();
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                        }
                    } else {
                        // Any other non-stream item is fetched by URI with RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // There is no item to fetch, as after a recreation without a saved pending item,
                // so the progress dialog is removed in a posted step.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the actions used by requestStorageAction and map to the
     * ringtone, notification and alarm types. The ringtone is set for the stored position only
     * when the first result is granted. The pending action is cleared on every outcome, including
     * unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(requestItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        requestItemId = -1;
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from being stopped. An
     * EXPANDED status from the manager rebuilds from resources, SAVED reloads the file with a
     * one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdHelper.resume();
            status = Radio92135_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(3600000L * 24L); // 1 day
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state under the keys read in onCreate. While the track info dialog
     * is open, its current scroll offset is taken from the live view so the recreated dialog
     * returns to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int y = scrollView.getScrollY();
                    trackInfoScrollY = y;
                    outState.putInt("TrackInfoScrollY", y);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is already in place or
     * requested, and registers the three receivers. Each receiver is registered only once, because
     * onStop unregisters it and sets the field back to null. The final updateNowPlaying refreshes
     * the display if the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent startIntent = new Intent("com.evronor.manele2015.audio.action.START", null,
                    Radio92135.this, AudioService.class);
            startIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.manele2015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. The playlist is saved if it is expandable and the manager is idle, the cache
     * sync task is cancelled, the service is unbound when bound or a bind was requested, and the
     * receivers are unregistered. Time updates stop and the label is forced visible.
     * trackTitleView and seekBar are cleared so the next updateNowPlaying looks the views up again
     * and rewrites the title, and the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio92135_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker and the progress updates stop here; onServiceConnected starts them again.
        if (progressBlinker != null)
            progressBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A titleColor of -1 means there is no swatch colour, so the control bar keeps its background.
     * bodyColor goes to applyTheme, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor);
        }
        applyTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service is playing this
     * screen's playlist; broadcasts about other playlists are dropped. State changes set the
     * title, buttons, blinker and progress, then redraw the rows. Position updates move the bar
     * and label, now-playing text updates the title, and errors replace the title with the
     * message. TRACK_CHANGED is received, but no branch acts on it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
                    intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws
                    // IllegalArgumentException on any other name and NullPointerException when the
                    // extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            updateNowPlaying();
                            updateControls(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updateControls(false);
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                        }
                        // Stopped resets the bar and the time, and blanks the title unless it
                        // already shows the no_track placeholder.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // The rows are redrawn after every state change, so each row's state indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. While the service is stopped, a
                    // new text blanks the title instead, unless the title already shows no_track.
                    String title = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evronor.manele2015.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of the playlist's tracks with the files and the player, off the
     * main thread; the activity field must be set before execute. A pinned item loses its flag
     * when its file check fails. A downloaded, unpinned item is pinned when the check passes, or
     * reset to NONE otherwise. A queued item starts downloading when downloads are allowed. A
     * PLAYING or STREAMING mark becomes STOPPED unless it belongs to the service's current track.
     * The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92135 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            boolean dirty = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                boolean autoCacheEnabled = NetworkState.isWifiAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                int count;
                int i;
                String uri;
                boolean current;
                boolean available;
                // With a service present, the track it plays on this playlist also gets STREAMING,
                // PLAYING or PAUSED from the service state. Without a service, only the pin and
                // download checks run and play-state marks are left as they are.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the comparison uses AudioItem.empty(); current is only
                    // acted on together with samePlaylist.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    i = 0;
                    dirty = false;
                    while (i < count && isCancelled() == false) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            current = item.isSameAs(audioItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // available needs NetworkState.isWifiAvailable() to be true, a
                                    // non-empty file name and an existing file. When that call
                                    // returns false, every pinned item fails this test and loses
                                    // its flag.
                                    available = autoCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        available = autoCacheEnabled && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (available) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !current) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    count = activity.playlist.size();
                    for (i = 0; i < count && isCancelled() == false; i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    available = autoCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = autoCacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task ran to completion and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
            if (!"com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evronor.manele2015.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists are taken from
     * getCurrentPlaylist, given repeat OFF and the stored shuffle mode, synced to the service and
     * shown. A loaded playlist is saved back at once, while an expanded one was already saved by
     * the expand request. A failed load falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING collapses the refresh spinner. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist;
            Playlist expanded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or was playing the previous one; only then is the new list handed to
                // the service below.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                expanded = Radio92135_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service that is paused on this list restarts the blinker here, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            } else if ("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                expanded = Radio92135_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner shown by expandPlaylist is collapsed even when the manager had no
                // playlist to return.
                hideRefresh();
            } else if (!"com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.manele2015.Radio92135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }
                    }
                }
            }
        }
    }
}
