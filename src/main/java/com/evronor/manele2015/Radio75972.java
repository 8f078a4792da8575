/*
 * Plays a radio playlist through a bound AudioService and shows its state in a RecyclerView and a
 * strip of playback controls. onCreate either builds the playlist at once from resource arrays or
 * asks Radio75972_PlaylistManager to load or expand it. The manager's answers arrive through
 * PlaylistManagerReceiver, which installs the new playlist and hands it to the service. onStart
 * binds the service and registers the local receivers, and onStop releases them.
 * AudioServiceReceiver and syncPlaybackUi update the title, elapsed time, seek bar and buttons
 * only while isPlaybackActive confirms the service holds this activity's playlist. Context and
 * options menus drive track info dialogs, ringtone setting behind permission steps, sharing and
 * cache actions.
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
import android.graphics.Color;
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
 * Activity that plays the radio playlist and shows its playback controls.
 */
public class Radio75972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Keys for the per-activity preferences that savePlaylistState writes. LIST_INDEX_KEY is read
   * back by restoreScrollPosition to put the list at the same scroll position again.
   */
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String LIST_INDEX_KEY = "listIndex";
  /**
   * PLAYLIST_FILENAME names the saved playlist file in every LOAD, EXPAND and SAVE request sent to
   * the playlist manager, and in the load intent built for download-and-play. CACHE_FILENAME is
   * what cacheConnection preloads.
   */
  private static final String PLAYLIST_FILENAME = "Radio75972_playlist.json";
  private static final String CACHE_FILENAME = "Radio75972_cache.dat";
  /**
   * Repeat and shuffle keys, stored in the shared getAudioPreferences file rather than in the
   * per-activity preferences.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
   * dialog, its scroll offset, the status text and the refresh flags survive recreation.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private static final String LAST_BAD_URL_KEY = "LastBad7Html";

  /**
   * TRACK_INFO and EXTERNAL_INTENT are managed dialog ids: EXTERNAL_INTENT is the progress dialog
   * shown while metadata loads, and TRACK_INFO shows the result. PERMISSION_REQUESTED is the
   * request code for the write-settings screen and must differ from the ringtone types 1 to 3,
   * which double as permission request codes.
   */
  private static final int TRACK_INFO = 2;
  private static final int EXTERNAL_INTENT = 3;
  private static final int PERMISSION_REQUESTED = 50;

  /**
   * Shared by all instances; isParentReachable uses it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * -1 means not yet filled; onCreate replaces it with AppNameProvider.getAppNameId, and share
   * text passes it to AppNameProvider.getAppName.
   */
  int accentColor = -1;

  /**
   * The RecyclerView and LayoutManager
   */
  protected RecyclerView recyclerView;
  /**
   * Used to read the first fully visible row when saving state and to scroll back to it when the
   * list is refreshed.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Music controls
   */
  private ImageButton playButton;
  /**
   * The controls are looked up lazily and re-found when null, because onStop clears seekBar and
   * trackTitleView and playTrack clears trackTitleView.
   */
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the
   * no_track string, so a Stopped state clears a real title but keeps the no-track message.
   */
  private String statusText;

  /**
   * The playlist
   */
  private Playlist playlist;

  private CacheBinding playlistLoader;

  /**
   * The cache service object provided by the audio cache service.
   */
  private AudioCacheService audioCacheService;

  /**
   * Cache sync task.
   */
  private Radio75972.CacheSyncTask cacheSyncTask;

  /**
   * Cache service connection toggle.
   */
  private boolean cacheServiceBound;

  /**
   * The audio service object provided by the audio service.
   */
  private AudioService audioService;

  /**
   * Audio service connection toggle.
   */
  private boolean serviceBound = false;
  /**
   * True from bindService until the binding is released. onStart checks it together with
   * serviceBound so it does not bind twice before the connection arrives, and onStop unbinds when
   * either flag is set so that a pending bind is also released.
   */
  private boolean serviceBinding = false;

  /**
   * Gates for context menu entries and their handlers: each sound type is offered and acted on
   * only when its flag is true, and sharing when shareEnabled is true. showShareAction decides
   * whether the options menu keeps the share action.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Audio service receiver
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Turns audio service broadcasts into UI updates: playback state drives the buttons, seek bar,
   * time and blinking, position updates drive the slider, now-playing text drives the title, and
   * errors replace the title. Broadcasts for a playlist other than this activity's are dropped at
   * the start.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The service is shared, so it may be playing another activity's playlist; without this
      // check that playback would overwrite this screen's title and controls.
      if (! isPlaybackActive()) {
        // The service is not playing this activity's playlist
        return;
      }
      if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
        // STATE_CHANGED: update UI
        String state = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
        intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState constant; enum valueOf
        // throws on null or unknown text.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already counts as playing for the buttons, so pause shows while the stream
            // starts; the seek bar and time reset to zero for the new track.
            updatePlayPauseButtons(true);
            // A Paused state may have left the time view hidden mid-blink, so every non-paused
            // state stops the blinking and forces the view visible.
            if ((blinkHandler != null) && (timeCurrentView != null)) {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop sets seekBar to null, so it is looked up again before the reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinkHandler != null) && (timeCurrentView != null)) {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // Keeps the no-track message on screen after a stop and clears any other title.
            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // syncPlaybackUi refreshes the title and time and starts the once-per-second progress
            // polling while the service is playing.
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if ((blinkHandler != null) && (timeCurrentView != null)) {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused blinks the elapsed time until another state or onStop stops it.
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          default:
            break;
        }
        // Rows show per-track playback state, so the whole list is redrawn after every state
        // change. recyclerView is set in onCreate before any receiver is registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED: update slider
        if (seekBar != null) {
          // A missing position extra reads as 0 and displays as the start of the track.
          int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string. A non-empty text received while
        // the service is stopped becomes empty, unless the current status already shows no_track.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null) {
          // Stopped - make the text an empty string except when there is no track
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
        String errMsg = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
        if (errMsg != null) {
          setTrackTitle(errMsg);
        }
      }
    }
  }

  /**
   * Playlist manager receiver
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Applies the results of Radio75972_PlaylistManager requests: a loaded or expanded playlist
   * replaces the current one and is shared with the service, a failed load falls back to
   * expanding, and an expansion error stops the refresh spinner. A saved notice is accepted and
   * ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, because isSameAs must compare the service list with
        // the old playlist. The service gets the new list only if it had none or was playing this
        // activity's previous one. Moving this below the assignment would compare against the new
        // list instead.
        boolean reopenAudio = ((audioService != null) && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist)));
        // Every loaded playlist starts with repeat OFF whatever setRepeatMode stored, and takes
        // the shuffle mode from getPlaylistMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pl = Radio75972_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylistState runs before refreshList, so the adapter draws the new list with the
          // current index and playback state already copied from the service's list.
          syncPlaylistState(playlist);
          refreshList();
          // Writes the freshly loaded list back through the manager so the saved file reflects the
          // synced state.
          savePlaylist();
          if (reopenAudio) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // The service may already be paused on this playlist, in which case the elapsed time
          // starts blinking as the Paused broadcast would make it.
          syncPlaybackUi();
          if ((audioService != null) && isPlaybackActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkHandler != null) {
                blinkHandler.start();
              }
            }
          }
        }
      } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved playlist: it is rebuilt from the resource arrays and expanded, and that
        // answer returns as PLAYLIST_EXPANDED or as ERROR.
        expandPlaylist();
      } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same hand-over as PLAYLIST_LOADED, without saving here because expandPlaylist asked the
        // manager to save after expanding. The spinner is stopped even when the manager has no
        // current playlist.
        boolean reopenAudio = ((audioService != null) && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pl = Radio75972_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistState(playlist);
          refreshList();
          if (reopenAudio) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
      } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING has an
          // effect, ending the spinner that expandPlaylist started.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Each run shows the time view when blinkVisible is true and hides it otherwise, then flips the
   * flag, so successive runs make the elapsed time blink while paused. BlinkTimer decides when the
   * runs happen; callers stop it and force the view visible when the state leaves Paused.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = ! blinkVisible;
          }
        }
      });
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from metadata task callbacks
   * run where dialogs may be shown and removed.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart registers the three receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Toolbar
    setToolbarTitle(R.string.Radio75972_activity_title);

    // Prepare the Music Controls
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    // Replaces the stub with the radio_controls layout. NO_ID lets the inflated view keep its own
    // id, so the play, pause, stop, title and time views are found by their ids afterwards.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(ViewStub.NO_ID);
      View inflatedView = musicControls.inflate();
      if (inflatedView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Buttons are found after the inflation above; a missing button just gets no listener.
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
    // Get the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list view is required: several methods use recyclerView without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppNameProvider.getAppNameId(this);
    }
    boolean showingTrackInfo = false;
    // A pending metadata fetch (trackInfoItem restored) counts as showing track info, which in
    // turn makes the playlist load below accept only a fresh file, because maxAge becomes 0.
    if (savedInstanceState != null) {
      // Restore saved instance state
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      this.showingTrackInfo = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
      trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (trackInfoItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spinner that was running before recreation is restarted once onCreateOptionsMenu finds
      // the refresh item.
      refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    Intent playIntent = getIntent();
    boolean fromNotification = false;
    if (playIntent != null) {
      // The AutoPlayTrack extra is honoured only on a first creation; after recreation it reads
      // -1. A fresh launch that did not come from the notification also requests autoplay of track
      // 0. Whichever of refreshList and onServiceConnected first has both a playlist and a service
      // consumes these flags.
      autoPlayTrack = (savedInstanceState == null) ? playIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = playIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = (savedInstanceState == null) && (! fromNotification);

    // If the manager is already loading, this activity waits for its broadcast instead of starting
    // a second request. Otherwise an expandable playlist is loaded from the saved file, and a
    // fixed one is built at once from the resource arrays.
    if (! Radio75972_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio75972_track_types, R.array.Radio75972_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;
        // Normally a saved file up to one day old is accepted: 24 * 60 * 60 * 1000 = 86,400,000
        // ms. While track info is being shown or fetched, the limit is 0.
        long maxAge = (! this.showingTrackInfo && ! showingTrackInfo) ?
            24 * 60 * 60 * 1000 :
            0;
        loadPlaylist(maxAge);
      } else {
        // Just create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same name and owner class are set in expandPlaylist, so both ways of building
        // produce matching playlists.
        expander.name = "Radio75972/radio_playlist_1";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio75972_track_files,
            R.array.Radio75972_track_titles,
            R.array.Radio75972_track_descriptions,
            R.array.Radio75972_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // After recreation these flags were already restored from the bundle, so they are recomputed
      // only on a first creation.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio75972_track_types, R.array.Radio75972_track_files);
        refreshAvailable = playlistExpandable;
      }
      // Shows the spinner if an expansion started earlier is still running; PLAYLIST_EXPANDED or
      // ERROR will stop it.
      if (Radio75972_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adViewLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // White means that no toolbar color has been chosen yet, so applyToolbarColors takes the
    // control color from the toolbar theme.
    applyToolbarColors(Color.WHITE);
  }
  private int lastRotation = -1;

  /**
   * Leaving the activity lets the audio keep playing.
   */
  @Override
  protected void onUserLeaveHint () {
  }

  @Override
  public void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);

    // Bind to audio service
    if ( ! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.evronor.manele2015.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop clears the field after
    // unregistering it, so each registration pairs with exactly one unregistration.
    if (audioServiceReceiver == null) {
      IntentFilter serviceIntentFilter = new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
      serviceIntentFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceIntentFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
      serviceIntentFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
      serviceIntentFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
      serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, serviceIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter =
          new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, ringtoneIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter pmIntentFilter =
          new IntentFilter("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_LOADED");
      pmIntentFilter.addAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      pmIntentFilter.addAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_SAVED");
      pmIntentFilter.addAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      pmIntentFilter.addAction("com.evronor.manele2015.Radio75972.PlaylistManager.broadcast.ERROR");
      pmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, pmIntentFilter);
      }
    }

    // On a restart audioService still holds the reference from the earlier connection, because
    // onStop keeps it, so the UI can refresh before the new binding completes.
    syncPlaybackUi();
  }

  private SetRingtoneReceiver setRingtoneReceiver;
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! "com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.evronor.manele2015.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /** Defines callbacks for service binding, passed to bindService()
   * Called on main thread on service connect/disconnect */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The binder is cast to ServiceBinder; if serviceRef.get() yields null, audioService stays
      // null and every step below is skipped by its null check.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      syncPlaybackUi();
      if ((audioService != null) && isPlaybackActive()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkHandler != null) {
            blinkHandler.start();
          }
        }
      }
      // If the service has no playlist or an empty one, it takes this one without auto-starting.
      // If it already holds the same playlist, the activity adopts the service's instance so that
      // both share one object, and the adapter is pointed at it. A different playlist is left
      // alone, and isPlaybackActive then stays false.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist; // Share the service playlist with the activity
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit AutoPlayTrack index wins over the default autoplay of track 0. Both are
        // cleared so a later reconnection does not replay. Unlike refreshList, this path plays
        // the explicit index without checking whether the service is already playing; track 0
        // gets the same check as there.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (audioService.isStopped() || (audioService.isPaused() && (! playlist.isSameAs(audioService.getPlaylist())))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /** Defines callbacks for service binding, passed to bindService()
   * Called on main thread on service connect/disconnect */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The cache is selected before preload so the preload runs against it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.preload(CACHE_FILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Builds the share text for an item. A title with any of artist, album or year gains a
   * parenthesised suffix; for example title Song, artist A, no album and year 1999 give "Song (A,
   * 1999)". A remote item appends a space and its uri. An item without a title uses its uri alone.
   * The result is passed through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    // Compute the types of metadata available in the AudioItem
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = ((artist != null) && (artist.length() > 0));
        boolean haveAlbum = ((album != null) && (album.length() > 0));
        boolean haveYear = ((year != null) && (year.length() > 0));
        if (haveArtist || haveAlbum || haveYear) { // At least one is OK
          title += " ("; // Always show the title
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else {
            if (haveAlbum) {
              title += album;
              if (haveYear) {
                title += ", " + year;
              }
            } else {
              if (haveYear) {
                title += year;
              }
            }
          }
          title += ")"; // Close the title extras parenthesis
        }
        nowPlayingText = title;
        if (audioItem.isRemote()) {
          // Add the URL
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      } else { // No title
        String url = audioItem.uri;
        if ((url != null) && (url.length() > 0)) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Shows pause and hides play only when the caller reports playing and the service holds this
   * playlist; otherwise play shows and pause hides. Buttons missing from the layout are looked up
   * again and skipped if still absent.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlaybackActive();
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
   * True when a service is connected and its playlist isSameAs this activity's; broadcasts,
   * polling and menu actions use it so that another playlist's playback never drives this screen.
   */
  private boolean isPlaybackActive() {
    return ((audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Requires a bound cache service and a non-empty name, then checks that a file exists at the
   * path the service maps the name to.
   */
  private boolean isCachedFileAvailable(String cacheFileName) {
    return (audioCacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0)
        && new File(audioCacheService.getFilePath(cacheFileName)).exists();
  }

  /**
   * Copies the state of the service playlist into the given playlist and hands it to the service.
   */
  private void syncPlaylistState(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the service list does not match the activity's current one, the new list is synced
        // only if it isSameAs the service list; otherwise the method returns without handing it
        // over.
        if (! servicePlaylist.matches(this.playlist)) {
          if (! servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted unless it is -1 or points at an item other than the
          // one the service is playing. In that case the current item is looked up in the new
          // list, first as an item, then by uri; for example a track moved from position 3 to 5
          // after a reload is found at 5. An index that is still invalid leaves the new list's
          // index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1)
              || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service holds a playlist, so rows draw the
        // right play or pause state.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached after any copying, and also when the service holds no playlist at all; the new
      // list then becomes the service's list.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Save the playlist state (player state, currently playing track, screen scroll position).
   */
  private void savePlaylistState() {
    // Nothing is saved before the list has a layout manager. NO_POSITION (-1), such as for an
    // empty list, is stored as 0. commit writes synchronously, so the values are on disk before
    // onPause returns.
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences.Editor editor = null;
      // Per-activity preferences; repeat and shuffle modes go to the shared file from
      // getAudioPreferences instead.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        editor = preferences.edit(); // If no editor, the state prefs won't be saved
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Show a Toast message only if the message string is not null or empty.
   * @param msg are the message
   */
  private void showToast(String msg) {
    if ((msg != null) && (msg.length() > 0)) {
      // One Toast is created and reused, with its text swapped for each message.
      if (statusToast == null) {
        statusToast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }
  private Toast statusToast = null;

  // Set the repeat mode in the audio service, the playlist and shared preferences.
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // Repeat mode lives in three places that are updated together: the service, this playlist and
    // the shared preferences. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED still resets the
    // playlist's own mode to OFF.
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
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  // Determine the current shuffle mode: the stored one, else the playlist's or the audio service's.
  private Playlist.ShuffleMode getPlaylistMode() {
    // A stored value must be a ShuffleMode constant name, because valueOf throws otherwise. With
    // nothing stored, the playlist's mode is used, then the service's, and finally SEQUENTIAL when
    // neither exists.
    String savedMode = getAudioPreferences().getString(PLAYLIST_MODE_KEY, null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private SharedPreferences getAudioPreferences() {
    // A shared preferences file, separate from getPreferences, holds the repeat and shuffle
    // settings.
    return getSharedPreferences("com.evronor.manele2015.AudioActivity", Context.MODE_PRIVATE);
  }

  // Set the shuffle mode in the playlists and in shared preferences.
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    // Both the activity's playlist and the service's playlist object are updated, since after a
    // reload they may be different instances.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * Restore the list scroll position.
   */
  private void restoreScrollPosition() {
    // Falls back to the top row when no position was saved.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist.
   *
   * @param maxAge is the maximum age in milliseconds of the saved playlist
   */
  private void loadPlaylist(long maxAge) {
    // Runs asynchronously in the manager service; the outcome returns to PlaylistManagerReceiver
    // as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. maxAge is
    // given in milliseconds.
    Intent intent = new Intent("com.evronor.manele2015.Radio75972.PlaylistManager.action.LOAD", null, this,
        Radio75972_PlaylistManager.class);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist() {
    // The manager's current playlist is first set to an empty shell carrying the name, source,
    // modes and owner class, and the intent passes the resource array ids to fill it from. The
    // result is saved to PLAYLIST_FILENAME after expanding. The spinner started here is stopped by
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    Intent intent = new Intent("com.evronor.manele2015.Radio75972.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio75972_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio75972/radio_playlist_1";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio75972_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio75972_track_files);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio75972_track_titles);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio75972_track_descriptions);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio75972_track_types);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * The playlist is published through setCurrentPlaylist and a SAVE request for PLAYLIST_FILENAME
   * is queued; the receiver ignores the PLAYLIST_SAVED answer.
   */
  private void savePlaylist() { // Just asyncly saves the playlist
    Intent intent = new Intent("com.evronor.manele2015.Radio75972.PlaylistManager.action.SAVE",
        null, this, Radio75972_PlaylistManager.class);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio75972_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the playlist in the list, restores the scroll position and starts a pending autoplay.
   */
  private void refreshList() {
    // Without a list view there is nothing to show or autoplay.
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once, with this activity as its click and context menu listener;
    // later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_radio75972));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    // With no playlist or no service yet, the autoplay flags are kept so that onServiceConnected
    // can act on them. An explicit track, or else track 0, is played only when the service is
    // stopped or is paused on another playlist, so active playback is not interrupted. Both
    // requests are cleared once checked.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ((! samePlaylist)))) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }
  /**
   * -1 means no explicit track was requested.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  /**
   * Moves the playlist cursor, then plays the track through the service. Nothing is sent when the
   * adapter has no item at that index or there is no service.
   */
  private void playTrack(int track) {
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(track)) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      // The play intent goes to the service's own class with TRACK_INDEX; the service was given
      // the playlist just before.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", track);
      startService(intent);
      // Clearing the cached view makes syncPlaybackUi set the title again, since it only writes
      // the title when the view reference is null.
      trackTitleView = null;
      // After onStop has unbound, the play intent itself is used to bind again; onServiceConnected
      // then refreshes the UI.
      if (! serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * Play the selected track.
   */
  @Override
  public void onItemClick(int index) {
    // A negative index, such as for a row no longer attached, is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    String event = getEventName();
    String activity = getActivityTitleForAnalytics();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and playback state are saved each time the screen leaves the foreground.
    savePlaylistState();
    configChanging = false;
  }

  /**
   * Polls the service for the position and shows it; it reschedules itself once per second on the
   * seek bar's or time view's queue while the service is playing, and stops once it is not. A
   * position of -1 (NO_POSITION) is shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != RecyclerView.NO_POSITION) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != RecyclerView.NO_POSITION) {
            setTimeText(TimeFormatter.format(position));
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
   * The view is looked up lazily; a layout without it makes this a no-op.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Stores the status text and shows it in the track title view.
   *
   * @param taskStatus is the new status text
   */
  private void setTrackTitle(String taskStatus) {
    // statusText is stored even when the view is missing, so it can be saved and restored.
    statusText = taskStatus;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(taskStatus);
    }
  }

  /**
   * Handles the playback control buttons.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // Play hands the playlist to the service and plays the current index, or 0 without a playlist.
    // Pause and stop go straight to the service. Previous and next go through the service when it
    // plays this playlist; otherwise they move only the local cursor and redraw the list.
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
          startService(intent);
          String event = getEventName();
          String activity = getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        if (isPlaybackActive()) {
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
        break;
      case R.id.next:
        if (isPlaybackActive()) {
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
        break;
      case R.id.indicator_shuffle:
        // Toggles between the two shuffle modes, based on the stored or derived current mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or a
        // null mode counts as OFF.
        switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio75972_activity_title);
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Fields behind the TRACK_INFO dialog, all saved in onSaveInstanceState. trackInfoItem is
   * non-null while a metadata fetch for it is pending. trackInfoTask holds that fetch so it can be
   * cancelled. lastBadUrl remembers the last stream whose metadata came back empty, so it is not
   * queried again.
   */
  boolean showingTrackInfo = false;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  AudioItem trackInfoItem;
  TrackInfoLoader trackInfoTask; // The track metadata fetch task, if running
  volatile String lastBadUrl;

  /**
   * Clears the pending-fetch markers at once, then on the main thread removes the progress dialog
   * and fills the dialog fields. For stream info, the title becomes the item title, two line
   * breaks and the stream title, and the listener figures are joined one per line. Artist, album
   * and year are blanked so those sections hide.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(EXTERNAL_INTENT);
          String shoutcastMetadata;
          // StreamInfo.empty() is compared by reference, so a result counts as empty only when it
          // is that same object or null.
          if ((info != null) && (info != StreamInfo.empty())) { // Not null & not empty TrackInfo
            String endline = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + endline + endline + info.getStreamTitle();
            } else {
              trackInfoTitle = item.title;
            }
            shoutcastMetadata = getString((info.online != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline)
                +endline + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners)
                +endline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                +endline + getString(R.string.metadata_max_listeners, info.maxListeners)
                +endline + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            shoutcastMetadata = "";
            trackInfoTitle = item.title;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcastMetadata;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO);
          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null url that differs from lastBadUrl. A null url reads as already bad, which
   * leads to showing empty info without a fetch.
   */
  private boolean isNewBadUrl(String url) {
    return (url!= null) && (! url.equals(lastBadUrl));
  }

  private boolean configChanging;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog view only while the dialog is showing;
   * otherwise no offset is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
    }
    outState.putString(LAST_BAD_URL_KEY, lastBadUrl);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshAvailable);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Managed dialogs are created once per id and reused by showDialog until removeDialog, so only
   * the fixed parts are built here; onPrepareDialog fills the content on each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int button) {
                // Dismissing the dialog by OK or cancel clears the flag, so a recreation does not
                // reopen it.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case EXTERNAL_INTENT:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog cancels the fetch and forgets the pending item,
                // so no info dialog follows.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(EXTERNAL_INTENT);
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
      case TRACK_INFO:
        // Each section (artist, album, year, stream metadata, description) shows with its heading
        // and divider only when its text is non-empty, and hides entirely otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
          final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // Artist
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
          // Album
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
          // Year
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
          // Shoutcast metadata
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
          // Description
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so that it runs after the new text is laid out; scrolling
                // at once could be limited by the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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
        break;
      case EXTERNAL_INTENT:
        // Preparing the progress dialog starts the fetch. Live streams go to StreamInfoTask unless
        // the url already came back empty. Assets open through the asset manager, and other files
        // go to RemoteInfoTask. Every path ends in showTrackInfo or onMetadata, which remove this
        // dialog.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) { // Stream
            if (isNewBadUrl(item.uri)) {
              // Start task to load the stream metadata
              trackInfoItem = item;
              TrackInfoLoader.Listener infoSink = new TrackInfoLoader.Listener() {
                @Override
                public void onTrackInfoLoaded(StreamInfo info) {
                  // An empty or missing result marks the stream url as bad, so the next request
                  // skips the network.
                  if ((info == null) || (info == StreamInfo.empty())) {
                    lastBadUrl = item.uri;
                  }
                  showTrackInfo(item, info);
                }
              };
              StreamInfoTask task = new StreamInfoTask(infoSink);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else { // File URI
            // Start task to load metadata
            trackInfoItem = item;
            TrackInfoCallback sink = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                // Unreadable tags (null) leave the title to the item and hide the other sections.
                if (info != null) {
                  onMetadata(info.title, info.artist, info.album, info.year);
                } else {
                  onMetadata(null, null, null, null);
                }
              }

              public void onMetadata(String title, String artist,
                                     String album, String year) {
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(EXTERNAL_INTENT);
                // An empty tag title falls back to the playlist item's title; stream metadata is
                // blank for files.
                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO);
              }
            };
            if (item.isAsset()) { // Assets
              AssetInfoTask task = new AssetInfoTask(sink);
              trackInfoTask = task;
              try {
                String url = item.uri;
                // Asset paths are relative to the playlist folder when one is set; for example
                // folder radio and uri a.mp3 open radio/a.mp3. An empty folder adds no prefix.
                String folder = (playlist != null) ? playlist.folder : null;
                if ((folder != null) && (! "".equals(folder))) {
                  url = folder + "/" + url;
                }
                task.execute(getAssets().openFd(url));
              } catch (IOException e) { // URL/file access error
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(sink);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // Without an item, such as after a recreation during which it was cleared, the progress
          // dialog is removed from the main thread.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(EXTERNAL_INTENT);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The item id of every entry is the track index and the group id selects the action, which
    // onContextItemSelected switches on. An invalid index adds no entries.
    if ((playlist == null) || (! playlist.isValidIndex(index))) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      int menuGroup = 6;
      menu.add(menuGroup, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Segregated by menu group
    // Ringtones are disabled on devices without telephony
    if (canSetRingtone && hasTelephony()) {
      int menuGroup = 1;
      menu.add(menuGroup, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotificationSound) {
      int menuGroup = 2;
      menu.add(menuGroup, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarmSound) {
      int menuGroup = 3;
      menu.add(menuGroup, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      int menuGroup = 4;
      menu.add(menuGroup, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent = null;
    // The item id carries the track index set in onCreateItemContextMenu; -1 goes to the
    // superclass.
    final int track = item.getItemId();
    if (track == -1) {
      return super.onContextItemSelected(item);
    }
    int menuGroup = item.getGroupId();
    // Groups 1 to 3 first need system write-settings permission and then storage permission; the
    // group number doubles as the ringtone type and as the permission request code.
    switch (menuGroup) {
      case 1:
        if (canSetRingtone) {
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(1, track);
          } else {
            showWriteSettingsPermission(1, track);
          }
        }
        break;
      case 2:
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(2, track);
          } else {
            showWriteSettingsPermission(2, track);
          }
        }
        break;
      case 3:
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(3, track);
          } else {
            showWriteSettingsPermission(3, track);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              // An item's share text comes from buildNowPlayingText. Empty text falls back to the
              // listening_to string with the app name.
              String nowPlaying = buildNowPlayingText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppNameProvider.getAppName(Radio75972.this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
      case 6: // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(EXTERNAL_INTENT);
          }
        }
        break;
      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if ((audioItem != null) && audioItem.isDownloadable() &&
              (! audioItem.type.isLiveStream())) {
            // Both PendingIntents get fresh request codes from IdGenerator. PendingIntents that
            // differ only in their extras would otherwise be matched as the same one, and with
            // flags 0 an existing one is reused, so an earlier track's extras could be fired.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String contentTitle = audioItem.title;
            Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY",
                null, Radio75972.this, AudioService.class);
            playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", track);
            playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX",
                Radio75972_PlaylistManager.getActionPrefix());
            if ((contentTitle != null) && ! contentTitle.isEmpty()) {
              playIntent.putExtra("com.evronor.manele2015.extra.TITLE", contentTitle);
            }
            Intent loadIntent = Radio75972_PlaylistManager.createLoadIntent(Radio75972.this,
                PLAYLIST_FILENAME);
            // The play intent carries a way to reload the saved playlist, and a playlist id, so
            // playback can start after the download without this activity.
            playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Radio75972.this, IdGenerator.next(), loadIntent, 0));
            final PendingIntent playPending = PendingIntent.getService(Radio75972.this,
                requestCode, playIntent, 0);
            if (playPending != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // autoplay and the play PendingIntent starts the cache service.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playPending);
              } else {
                Intent msgIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null,
                    Radio75972.this.getApplicationContext(), AudioCacheService.class);
                String fromUri = audioItem.uri;
                msgIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
                boolean playAfterDownload = true;
                msgIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", playAfterDownload);
                msgIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playPending);
                startService(msgIntent);
              }
              String event = getEventName();
              String activity = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(Radio75972.this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12: // Download/cache
        if (playlist != null) {
          // Live streams and items that cannot be downloaded are skipped; the download is queued
          // without autoplay.
          AudioItem audioItem = playlist.getItem(track);
          if ((audioItem != null) && audioItem.isDownloadable() &&
              (! audioItem.type.isLiveStream())) {
            if (audioCacheService == null) {
              Intent msgIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null,
                  Radio75972.this.getApplicationContext(), AudioCacheService.class);
              String fromUri = audioItem.uri;
              msgIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
              boolean playAfterDownload = false;
              msgIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", playAfterDownload);
              startService(msgIntent);
            } else {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; without one nothing happens.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15: {
        playTrack(track);
        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
      }
      break;
      // Pause and stop act only when the chosen track is the service's current item on this
      // playlist, so another track's menu cannot stop unrelated playback.
      case 16: // Pause
        if ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
          // This is the current item in the audio service
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // Stop
        if ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
          // This is the current item in the audio service
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: { // Play from the start position
        // Resets the saved progress of the track to 0 so its next play starts at the beginning.
        // The current track is also stopped first. Without a bound cache service only that stop
        // happens.
        if ((audioService != null) && (playlist != null)) {
          boolean doUpdate = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
            // This is the current item in the audio service
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(track), 0);
            }
            doUpdate = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(track), 0);
            doUpdate = true;
          }
          if (doUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: // Remove the downloaded file
        // Deletes the cached copy directly through a bound cache service, or through a DELETE
        // intent otherwise.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent msgIntent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null,
                  Radio75972.this.getApplicationContext(), AudioCacheService.class);
              String fromUri = audioItem.uri;
              msgIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", fromUri);
              startService(msgIntent);
            } else {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports the selection as consumed, even when its guard skipped the
    // action.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share action is pinned to the toolbar with its icon when showShareAction is true, and
    // removed otherwise.
    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed is started now that refreshMenuItem is available.
    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Repeat items need a playlist. Shuffle items update the mode but leave res false, so they
    // also reach the superclass.
    boolean res = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          res = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          res = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          res = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.refresh: {
        // The scroll position is saved before expanding, so the rebuilt list reopens at the same
        // row.
        savePlaylistState();
        expandPlaylist();
        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
        res = true;
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        res = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        res = true;
        break;
      case R.id.share: {
        String nowPlaying = "";
        // With a track in the service, the share text is its now-playing text, unless that is
        // empty or no_track, plus the uri for a remote item. Otherwise the playlist's current item
        // is used. An empty result falls back to the app name.
        if ((audioService != null) && audioService.hasTrack()) {
          String currentTrack = audioService.getNowPlayingText();
          if ((currentTrack != null) && (currentTrack.length() > 0) &&
              ! currentTrack.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, currentTrack);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote()) {
            // Add the URL
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(audioItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
              AppNameProvider.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        res = true;
        break;
      }
      default:
        break;
    }
    return res ? true : super.onOptionsItemSelected(item);
  }
  private boolean refreshAvailable;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Before the options menu exists, only the refreshSpinning flag is set, and onCreateOptionsMenu
   * starts the spinner later. Expanding the action view turns the refresh item into its progress
   * view.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Clearing the flag also keeps a saved instance state from restarting the spinner.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  private boolean playlistExpandable;

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are re-synced on return. EXPANDED status re-runs the expansion,
    // and SAVED reloads the file with a one-day limit; other statuses keep the current list.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio75972_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The type and track are remembered so a permission answer can finish the job. When a rationale
   * is due, the request is made only after the user confirms; otherwise it is requested at once.
   * Either way the ringtone type (1 to 3) is the request code matched in
   * onRequestPermissionsResult. With permission granted, 1 maps to ringtone, 2 to notification and
   * 3 to alarm.
   */
  private void checkPermissionAndSetRingtone(int ringtoneType, int track) {
    this.pendingPermissionType = ringtoneType;
    this.pendingPermissionTrack = track;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation first; the request is made when the user confirms.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio75972.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      return;
    }
    // The permission has already been granted.
    switch (ringtoneType) {
      case 1:
        setRingtone(track, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(track, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Needs mounted external storage, a valid track, an item that is not a live stream, and
   * telephony for the ringtone type. Each failure shows a Toast naming the type. The work is done
   * by SetRingtoneService, which gets the item, the playlist folder and the type.
   */
  private void setRingtone(int track, int ringtoneType) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Live streams can't be used as ringtones
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_ringtone_on_wifi),
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this,
              getString(R.string.error_could_not_get_selected_item),
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            getString(R.string.error_no_playlist),
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  // Return the display name of the ringtone type
  private String getRingtoneTypeName(int ringtoneType) {
    // Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
    // other value.
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving, so two writes to the same file
    // are not queued.
    if (playlistExpandable &&
        ! Radio75972_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even when only a bind is pending, and resets both flags so the next onStart binds
    // again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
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
    // The cached views are cleared so they are looked up again on the next start, and the title is
    // rewritten then.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
    // Blinking stops while the screen is hidden, and the time view is left visible for the return.
    if (blinkHandler != null) {
      blinkHandler.stop();
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Cancels any running metadata fetch and drops the service reference as the activity is
    // destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  } // onDestroy

  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the ringtone types from checkPermissionAndSetRingtone. A denial
    // does nothing, and the pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by its which argument.
   * Cancelling without a button goes to cancelAction.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickAction, DialogInterface.OnCancelListener cancelAction) {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
        .setMessage(message);
    alertBuilder
        .setPositiveButton(android.R.string.ok, clickAction)
        .setNegativeButton(android.R.string.cancel, clickAction)
        .setOnCancelListener(cancelAction)
        .create().show();
  }

  /**
   * OK opens the system write-settings screen for this package. The pending type and track stay
   * set until onActivityResult, and Cancel, dismissal or other buttons clear them.
   */
  private void showWriteSettingsPermission(final int ringtoneType, final int track) {
    this.pendingPermissionType = ringtoneType;
    this.pendingPermissionTrack = track;
    DialogInterface.OnClickListener clickAction =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                startActivityForResult(intent, PERMISSION_REQUESTED);
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelAction =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        clickAction, cancelAction);
  }

  private boolean canWriteSettings() {
    boolean can = true;
    // Before API level 23 there is no separate write-settings permission, so it counts as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API level 23
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as a device with telephony; PHONE_TYPE_NONE counts as
    // none.
    boolean hasTelephony = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not used: the permission itself is checked again. If it was granted and a
    // request is still pending, the flow continues with the storage permission step.
    if (requestCode == PERMISSION_REQUESTED) {
      // Check if the user approved it
      // Otherwise it's treated as canceled
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
          checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private LocalBroadcastManager localBroadcastManager;

  private void syncPlaybackUi() {
    // Nothing happens unless the service plays this playlist. The title is written only when
    // trackTitleView is null, which holds after playTrack, onStop or the first lookup. Polling
    // starts only while the service is playing.
    if ((audioService != null) && isPlaybackActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText((position != RecyclerView.NO_POSITION) ?
            TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && (timeCurrentView != null)) {
          timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }


  /**
   * Background task to sync the cache item flags with what's actually on cache.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * The activity whose playlist and services the task reads; doInBackground dereferences it, so
     * it must be set before execute.
     */
    Radio75972 activity;

    @Override
    protected Object doInBackground(Object[] arg) {
      // For each playlist item the cache tracks, a pinned item loses its flag when the device is
      // offline or the file is missing. A downloaded unpinned item gains the flag when the file is
      // present and the device is online, and is reset to NONE otherwise. PLAYING or STREAMING
      // marks on items other than the current one become STOPPED. The current item's status
      // follows the service. The loop stops early when the task is cancelled, and the return value
      // says whether anything changed.
      Playlist currentPlaylist = activity.playlist;
      boolean received = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        boolean online = NetworkState.isConnected();
        boolean metered = NetworkState.isMetered();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; ((i < n) && ! isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean playingURL = item.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(url)) {
                // Check if file is cached and readable
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) { // Should be downloaded
                  if (! (online && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    received = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  received = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are handed to downloadFile when the network is metered; live
                // streams and items that cannot be downloaded are skipped.
                if (metered && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && ! item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) ||
                    (state == CacheItem.CacheState.STREAMING))
                    && ((! samePlaylist) || (! playingURL))) {
                  // Fix bad status
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  received = true;
                }
              }
              if (samePlaylist && (playingURL)) {
                // Set the current item to PLAYING, STREAMING or PAUSED even if not cached
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  received = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  received = true;
                }
              }
            }
          }
        } else {
          // With no audio service, only the pinned and downloaded checks run; there is no current
          // item to mark.
          int n = activity.playlist.size();
          for (int i = 0; ((i < n) && ! isCancelled()); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isTracked(url)) {
                // Check if file is cached and readable
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) { // Should be downloaded
                  if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                received = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return Boolean.valueOf(received);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean received = (Boolean) result;
      // The list is redrawn only when something changed and the task was not cancelled.
      if ((! isCancelled()) && received && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onDelayedAdLoad() {
    // After the base handling, the ad is loaded into the content ad slot as in onCreate.
    super.onDelayedAdLoad();
    LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adViewLayout);
  }

  /**
   * Handles a new toolbar color.
   *
   * @param toolbarColor is the color to apply.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    // A white toolbar color leaves the controls background unchanged; the text color is applied in
    // every case.
    if (toolbarColor != Color.WHITE) {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(toolbarTextColor);
  }

  private void applyToolbarColors(int toolbarTextColor) {
    // White is taken to mean no color was given: the text color then comes from the toolbar theme,
    // if one is set, and otherwise the previous toolbarTextColor stays.
    if (toolbarTextColor == Color.WHITE) {
      // No color given: take the text color from the toolbar theme
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.toolbarTextColor = toolbarTextColor;
      }
    } else {
      this.toolbarTextColor = toolbarTextColor;
    }
    // The alternate color defaults to the text color and is replaced by the theme's tint of it
    // when a toolbar theme exists.
    toolbarTextColorAlt = this.toolbarTextColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.toolbarTextColorAlt = ThemeUtils.getTintColor(
          ThemeUtils.getThemedContext(this, themeId), this.toolbarTextColor);
    }
    // Play, pause and stop icons are tinted with SRC_IN, so their shapes keep their alpha and take
    // the text color, and the title and time text use the same color.
    ImageView playView =  (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.toolbarTextColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.toolbarTextColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private int toolbarColor;
  private int toolbarTextColor = -536870913;
  private int toolbarTextColorAlt = -536870913;

  private PlayerType streamType = PlayerType.STREAM;
}
