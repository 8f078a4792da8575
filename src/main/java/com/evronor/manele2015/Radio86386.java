/*
 * Drives a radio-style audio screen: a RecyclerView of tracks built from resource arrays, with
 * play, pause, stop, previous and next controls, a now-playing title and an elapsed-time view, all
 * backed by a bound AudioService. The playlist either comes straight from the arrays in onCreate
 * or goes through Radio86386_PlaylistManager, which loads a saved JSON file, expands the arrays
 * when that fails, and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds, unregisters
 * and stops the timers. The playlist field and the audioService reference are the shared state:
 * each incoming playlist is reconciled with the service's own before the adapter and controls are
 * refreshed. Context menu actions lead to a two-step permission flow for ringtones, a
 * progress-then-details track info dialog, sharing, and audio cache requests.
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
 * The activity itself is the click listener for the control buttons and the row-click and
 * context-menu listener passed to the PlaylistAdapter in refreshPlaylistAdapter, so those
 * callbacks all land in this class.
 */
public class Radio86386 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Name of the private SharedPreferences file read through getAudioPreferences; PLAYLIST_MODE and
   * REPEAT_MODE are keys in it, holding an enum name() that getPlaylistMode turns back with
   * valueOf.
   */
  private static final String AUDIO_PREFERENCES = "com.evronor.manele2015.AudioActivity";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Keys in the activity's own getPreferences store, which is separate from AUDIO_PREFERENCES.
   * saveListState writes all three, and restoreListPosition reads LISTS_KEY back as the row to
   * scroll to.
   */
  private static final String LISTS_KEY = "listIndex";
  private static final String PLAYLIST_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";

  /**
   * Ids for the legacy showDialog mechanism. DIALOG_PROGRESS is shown first and its
   * onPrepareDialog starts the lookup; the lookup's callback removes it and shows
   * DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Matched in onActivityResult after the system write-settings screen returns. It must stay apart
   * from the request codes 1 to 3 that setRingtoneWithPermission uses for storage permission
   * requests.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  // Context menu groups
  private static final int RINGTONE_GROUP_ID = 1;
  /**
   * Context menu group ids. onContextItemSelected switches on the group id and reads the track
   * index from the item id, so each menu entry carries its row index as its item id.
   */
  private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int ALARM_SOUND_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;
  private static final int INFO_GROUP_ID = 6;
  private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
  private static final int DOWNLOAD_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int PLAY_ALL_GROUP_ID = 14;
  private static final int PLAY_ALL_LONG_CLICK_GROUP_ID = 15;
  private static final int PAUSE_GROUP_ID = 16;
  private static final int STOP_GROUP_ID = 17;
  private static final int RESTART_GROUP_ID = 18;
  private static final int DELETE_GROUP_ID = 19;

  private static boolean defaultEnabled = true;
  /**
   * Static helper shared by every instance; isParentReachable delegates to it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Last text handed to setTrackTitle, even when no title view was found. It is saved in
   * onSaveInstanceState and re-applied in onCreate, and the Stopped handling compares it with the
   * no_track string.
   */
  private String statusText;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * Set from the binder in audioConnection and cleared only in onDestroy, so it stays set after
   * onServiceDisconnected and after the unbind in onStop. Every use checks it for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding cacheTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Remembered from onToolbarSwatchReady when a real color (not -1) arrives and painted onto the
   * music controls bar.
   */
  private int toolbarBackgroundColor;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Color applied to the control icons and the title and time text; applyThemeColors replaces this
   * starting value once it finds a theme color.
   */
  private int controlColor = -536870913;
  private Playlist playlist;

  /**
   * Set true when the base class retains a non-configuration instance and reset to false in every
   * onPause.
   */
  private boolean retainingInstance;

  // For the optional action bar refresh menu item.
  private MenuItem refreshMenuItem;

  /**
   * autoPlayOnStart and autoPlayTrack are one-shot requests made in onCreate. Whichever of
   * onServiceConnected or refreshPlaylistAdapter can act first consumes them, and autoPlayTrack (a
   * row index, or -1 for none) takes precedence over autoPlayOnStart.
   */
  private boolean autoPlayOnStart;
  private int autoPlayTrack = -1;
  /**
   * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item; progressPending
   * records a refresh spinner request that arrived before that menu item existed.
   */
  private boolean refreshNeeded;
  private boolean progressPending;
  private boolean playlistExpandable;
  /**
   * audioServiceBinding is set as soon as bindService is called, so a second onStart before the
   * connection arrives does not bind twice; onStop clears both flags.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
   * entries, and onContextItemSelected ignores those groups.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * shareEnabled gates the per-row share entry; shareVisible decides whether the toolbar share
   * item is kept or removed in onCreateOptionsMenu.
   */
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  /**
   * Flipped on every blinker tick. Starting from false, the first tick hides the time view and the
   * next one shows it again.
   */
  private boolean timeBlinkState = false;
  /**
   * Tint derived from controlColor through the toolbar theme in applyThemeColors.
   */
  private int controlTint = -536870913;

  /**
   * -1 means not yet set. onCreate fills it from AppNameProvider.getAppNameId, and the share
   * fallbacks pass it to AppNameProvider.getAppName.
   */
  int themeColor = -1;

  /**
   * Runnable driven by BlinkTimer that alternates the time view between visible and invisible
   * while playback is paused. It does nothing when the time view has not been looked up yet.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
        timeBlinkState = !timeBlinkState;
      }
    }
  });

  /**
   * Overwritten in every onStart from PodcastPreferences.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * Fixed feature switches for this screen: the current time is shown, the audio cache is off, the
   * seek bar is off and now-playing text is on.
   */
  private static boolean showsCurrentTime() {
    return true;
  }

  private static boolean isAudioCacheEnabled() {
    return false;
  }

  private static boolean isSeekBarEnabled() {
    return false;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  /**
   * Loaded and expanded playlists take their repeat mode from here (always OFF), not from the
   * REPEAT_MODE preference.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds the share text for a track. Present parts of album, artist and year go in parentheses
   * after the title, the URI is appended for remote items, the bare URI is used when there is no
   * title, and the result is wrapped in the listening_to string. Example: title "Song", no album,
   * artist "Band", year "2010" gives "Song (Band, 2010)". A null item yields listening_to with an
   * empty argument.
   */
  private String describeTrack(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses are added only when at least one of album, artist or year is present; a
        // track with just a title keeps the title alone.
        if (hasAlbum || hasArtist || hasYear) {
          String descriptionString = title;
          descriptionString += " (";
          if (hasAlbum) {
            descriptionString += album;
            if (hasArtist) {
              descriptionString += ", " + artist;
            }
            if (hasYear) {
              descriptionString += ", " + year;
            }
          } else {
            if (hasArtist) {
              descriptionString += artist;
              if (hasYear) {
                descriptionString += ", " + year;
              }
            } else if (hasYear) {
              descriptionString += year;
            }
          }
          descriptionString += ")";
          title = descriptionString;
        }
        // Remote items get their URI after a space so the shared text links to the stream, for
        // example "Song (Band) " followed by the URI.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        result = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  // region PROGRESS UPDATER
  private final Handler handler = new Handler();
  /**
   * Polls the service once per second while it is playing and updates the seek bar (when present)
   * and the time text. A position of -1 means none and shows "0:00". It reposts itself on the same
   * view it updates, so removeCallbacks on that view in onStop cancels it, and it stops
   * rescheduling by itself once the service is no longer playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Radio86386.this.progressUpdater, 1000);
          }
        } else {
          showsCurrentTime();
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(Radio86386.this.progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * Screen rotation captured in onCreate, or -1 if no display was returned.
   */
  private int displayRotation = -1;

  // endregion

  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. When that is missing it
   * requests the permission, after a rationale dialog if the system asks for one, and uses the
   * type (1 to 3) as the request code so onRequestPermissionsResult can tell which sound to set.
   * When it is granted it sets the sound immediately and clears the pending fields.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's OK button triggers the real permission request; Cancel, any other
      // button or dismissing the dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio86386.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            ringtoneType);
      }
    } else {
      // Maps the menu's type codes to RingtoneManager types; any other code sets nothing but still
      // clears the pending request.
      switch (ringtoneType) {
        case 1:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read Radio86386_playlist.json, passing maxAge as its age
   * limit in milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver, not as a return value.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.evronor.manele2015.Radio86386.PlaylistManager.action.LOAD", null,
        this, Radio86386_PlaylistManager.class);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86386_playlist.json");
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Running lookup started from onPrepareDialog. It is cancelled when the progress dialog is
   * cancelled and in onDestroy.
   */
  TrackInfoLoader trackInfoTask;

  /**
   * Track whose info is being fetched. It is non-null only between choosing "track info" and the
   * lookup finishing, and is saved across recreation so onCreate can treat the lookup as still
   * pending.
   */
  AudioItem trackInfoItem;

  /**
   * Contents of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
   * in onSaveInstanceState so the dialog can be redrawn after recreation.
   */
  String trackInfoTitle;
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  int trackInfoScrollY;

  /**
   * Callback target of every info lookup. It clears the task and item at once, then on the
   * main-thread handler removes the progress dialog, fills the dialog fields and shows
   * DIALOG_TRACK_INFO. For a live stream that returned no info it records the URI in lastBadHtml,
   * so the next request for the same stream skips the network and goes straight to the dialog.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    Handler handler = this.handler;
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(Radio86386.DIALOG_PROGRESS);
          String sc = "";
          String lineSeparator = System.getProperty("line.separator");
          // StreamInfo.empty() is compared by reference; an empty result gives a title-only dialog
          // with no stream statistics section.
          if (info != null && info != StreamInfo.empty()) {
            // With a stream title the dialog title becomes the item title, a blank line and then
            // the stream title; otherwise it is the item title alone.
            trackInfoTitle = info.getStreamTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                : item.title;
            // Builds the stream statistics block one line at a time: status, current and unique
            // listeners, peak, maximum and bitrate.
            sc = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            sc += lineSeparator;
            sc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            sc += lineSeparator;
            sc += getString(R.string.metadata_peak_listeners, info.peakListeners);
            sc += lineSeparator;
            sc += getString(R.string.metadata_max_listeners, info.maxListeners);
            sc += lineSeparator;
            sc += getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = sc;
          // Artist, album and year are always blanked here, so onPrepareDialog hides those three
          // sections for dialogs filled by this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Radio86386.this.showDialog(Radio86386.DIALOG_TRACK_INFO);
          if (item.type.isLiveStream() && (info == null || info == StreamInfo.empty())) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Reuses a single Toast so a new message replaces the one on screen instead of queuing behind
   * it. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      Toast toast = this.toast;
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        this.toast = toast;
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Created lazily by showToast and kept for reuse.
   */
  private Toast toast = null;

  /**
   * Resolves the control color and paints the play, pause and stop icons (SRC_IN tint) and the
   * title and time text with it. A themeColor of -1 means "take the text color of the toolbar
   * theme". If there is no toolbar theme either, controlColor keeps its previous value.
   */
  private void applyThemeColors(int themeColor) {

    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        controlColor = themeColor;
      }
    } else {
      controlColor = themeColor;
    }

    controlTint = controlColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      controlTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
    }

    ImageView playPauseView = (ImageView) findViewById(R.id.play);
    if (playPauseView != null) {
      playPauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    playPauseView = (ImageView) findViewById(R.id.pause);
    if (playPauseView != null) {
      playPauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(controlColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(controlColor);
    }

    playPauseView = (ImageView) findViewById(R.id.stop);
    if (playPauseView != null) {
      playPauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Live-stream URI whose last metadata lookup came back empty. It is volatile because it is
   * written from a posted runnable, and it is saved across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Yields "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * True for a non-null URI that differs from the last failed stream, meaning a fresh lookup is
   * worth trying.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is connected, the name is non-empty and the file at the
   * service's path for it exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Final step of setting a ringtone, notification or alarm sound. It checks in order: external
   * storage is mounted, a playlist exists, the index is valid, and the track is not a live stream;
   * a phone service is required only for TYPE_RINGTONE. It then hands the item, folder and type to
   * SetRingtoneService. Each failed check ends with a long toast instead of a service call.
   */
  private void setRingtoneFromTrack(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else {
            boolean haveCellular = hasCellularService();
            if (haveCellular || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Label used inside the failure toasts. Only the alarm, ringtone and notification types have a
   * label; any other type throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int nameResId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          nameResId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameResId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }

  /**
   * Finds the time view on first use and caches it; does nothing if the layout has none.
   */
  private void setCurrentTime(String timeText) {
    TextView timeView = currentTimeView;
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
      currentTimeView = timeView;
    }
    if (timeView != null) {
      timeView.setText(timeText);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Starts playing the row at index. It moves the playlist's current index, hands the playlist to
   * the service and sends the play action with the index. It needs the adapter to return an item
   * for the index and a non-null audioService. Clearing trackTitleView makes the next
   * updatePlaybackUi look the view up again and set the now-playing text.
   */
  private void playTrack(int index) {

    Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {

      AudioService service = audioService;
      if (service != null) {
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoStart(false);

        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;

        // If the service is not bound yet, binding with the same play intent lets
        // onServiceConnected refresh the UI; otherwise the UI is refreshed now.
        if (!audioServiceBound) {
          audioServiceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Runs after every bind. It takes the service out of the binder, refreshes the controls, and
   * starts blinking if our playlist is paused. It then reconciles playlists: an empty service gets
   * ours, and when both describe the same list we adopt the service's instance so track states are
   * shared. Pending autoplay requests run only when the service is stopped, or paused on some
   * other playlist, so ongoing playback of this list is never restarted.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      audioServiceBound = true;
      showsCurrentTime();
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      final Playlist playlist = Radio86386.this.playlist;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(isAudioCacheEnabled());
        } else if (Radio86386.this.playlist.isSameAs(servicePlaylist)) {
          Radio86386.this.playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(isAudioCacheEnabled());
          isAudioCacheEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        isAudioCacheEnabled();
        boolean mayAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // A requested row wins over the generic start-at-0 request, and both flags are cleared
        // whether or not playback started, so autoplay happens at most once per creation.
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      audioServiceBound = false;
    }
  };

  /**
   * When the cache service connects it selects the "audio_cache.dat" cache and preloads this
   * screen's cache file; on disconnect the bound flag and cacheTask are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.preload(Radio86386.CACHE_FILENAME);
      isAudioCacheEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      cacheTask = null;
      isAudioCacheEnabled();
    }
  };

  /**
   * True when the service is currently working with a playlist that isSameAs ours. Broadcast
   * handling, the pause button and prev/next routing all depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below Android M writing system settings needs no runtime grant, so this returns true there;
   * from M on it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Applies the mode to the service and our playlist and persists its name with a synchronous
   * commit. A non-empty message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    AudioService service = audioService;
    if (service != null) {
      audioService.setRepeatMode(repeatMode);
    }
    Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows the pause button only while playing our playlist and the play button otherwise, so at
   * most one of them is visible. Despite its name, showPlay is 1 when pause should show. Both
   * button views are looked up once and then cached.
   */
  private void updatePlayButtons(boolean playing) {
    int showPlay;
    showPlay = playing && isPlayingPlaylist() ? 1 : 0;
    ImageButton playButton = this.playButton;
    if (playButton == null) {
      this.playButton = playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay != 0) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPlay != 0) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is updated even when no title view exists, so the text survives and can be restored
   * later.
   */
  private void setTrackTitle(String message) {
    statusText = message;
    TextView trackTitleView = this.trackTitleView;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
      this.trackTitleView = trackTitleView;
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private SharedPreferences getAudioPreferences() {
    return
        getSharedPreferences(
            AUDIO_PREFERENCES,
            MODE_PRIVATE);
  }

  /**
   * Sets the shuffle mode on our playlist and on the service's playlist (which may be the same
   * object), then persists it for getPlaylistMode. A non-empty message is shown as a toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
    Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
    }
    AudioService service = audioService;
    Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, playlistMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Rebuilds the playlist in the manager service. An empty playlist carrying the name, AUTOMATIC
   * source, saved shuffle mode, repeat OFF and this class as owner is parked in the manager, then
   * EXPAND is sent with the resource array ids so the service fills in the tracks and saves the
   * JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both
   * stop the refresh spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.evronor.manele2015.Radio86386.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio86386_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = Radio86386.ONLINE_PLAYLIST_PATH;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio86386_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio86386_track_files);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio86386_track_titles);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio86386_track_descriptions);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio86386_track_types);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86386_playlist.json");
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Background pass that brings audio cache entries in line with the playlist, the network and the
   * player. The activity field must be set before execute, because doInBackground reads the
   * activity's playlist and services directly. It returns a Boolean telling onPostExecute whether
   * rows need redrawing. Cancellation is checked between tracks.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio86386 activity;

    @Override protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // Sync the cache states with the playlist and the network state.
        final boolean wifiOk = NetworkState.isWifiAvailable();
        final boolean mobileOk = NetworkState.isMobileConnected();

        // With a player connected, the pass also starts queued downloads on a mobile connection,
        // stops entries marked as playing or streaming that are no longer current, and stamps the
        // current track with the player's state.
        if (activity.audioService != null) {
          boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          changed = false;
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem trackItem = activity.playlist.getItem(trackIndex);
            if (trackItem != null) {
              String uri = trackItem.uri;
              boolean isCurrent = trackItem.isSameAs(current);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A pinned entry keeps its flag only while Wi-Fi is available and its cached file
                // exists; a downloaded entry is flagged when both hold and reset to NONE
                // otherwise.
                if (cacheItem.pinned) {
                  if (!(wifiOk && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries are downloaded only on a mobile connection and only for
                // downloadable, non-live tracks.
                if (mobileOk && cacheState == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(trackItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) && (!same || !isCurrent)) {
                  // Stop playing or streaming
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of the shared playlist gets STREAMING, PLAYING or PAUSED from
              // the player; a stopped player leaves its entry unchanged.
              if (same && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, state);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only pinned and downloaded entries are reconciled; downloads and
          // playback states are left as they are.
          int trackCount = activity.playlist.size();
          changed = false;
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem trackItem = activity.playlist.getItem(trackIndex);
            if (trackItem != null) {
              String uri = trackItem.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  // A pinned entry whose file is present on Wi-Fi is skipped and does not count as
                  // a change.
                  if (wifiOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    /**
     * The result is unboxed from the Boolean returned by doInBackground; the adapter is redrawn
     * only for a pass that was not cancelled and changed something.
     */
    @Override protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected void onCancelled() {
    }
  }

  /**
   * Redraws the controls from the service, but only when it is playing our playlist. The title is
   * set only when trackTitleView is not cached yet, so playTrack and onStop clear it to force a
   * new title. While playing it schedules progressUpdater on the time view one second later;
   * without a track the time resets to "0:00". The button state is updated in both cases.
   */
  private void updatePlaybackUi() {
    AudioService service = audioService;
    if (service != null && isPlayingPlaylist()) {
      if (service.hasTrack()) {
        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) {
          setTrackTitle(service.getNowPlayingText());
        }

        int seekTime = service.getPosition();
        setCurrentTime(seekTime != -1 ? TimeFormatter.format(seekTime) : "0:00");
        if (service.isPlaying()) {
          trackTitleView = currentTimeView;
          if (trackTitleView != null) {
            trackTitleView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTime("0:00");
      }

      updatePlayButtons(service.isPlaying());
    }
  }

  /**
   * Treats a missing TelephonyManager as having phone service; otherwise any phone type other than
   * NONE counts.
   */
  private boolean hasCellularService() {
    TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Resolution order: the saved preference, then our playlist's mode, then the service's mode,
   * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
    Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Does nothing until the time view has been found. It leaves the view visible so a blink cannot
   * stop halfway while hidden.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Used when playback stops; looks the seek bar up again, since onStop clears it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * A background of -1 leaves the controls bar alone. The text color goes to applyThemeColors,
   * where -1 again means "use the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarBackgroundColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarBackgroundColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Shows the refresh spinner by expanding the refresh action view. If the menu is not built yet,
   * it only sets progressPending, which onCreateOptionsMenu replays.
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
   * Clears progressPending even when there is no menu item, so a later onCreateOptionsMenu will
   * not restart the spinner.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86386_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Builds the screen. It inflates the radio controls into the stub, wires the buttons and list,
   * restores dialog and refresh state, decides on autoplay, and starts or reuses a playlist.
   * Service binding is not done here; onStart does it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio86386_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated layout keeps the id declared in its own root view.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(Radio86386.this);
    }
    pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Radio86386.this);
    }
    stopButton = stopButton != null ? stopButton : (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(Radio86386.this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppNameProvider.getAppNameId(this);
    }

    boolean trackInfoPending;

    // trackInfoPending becomes true when the info dialog was showing or a lookup was under way
    // before recreation; the playlist load below then passes a max age of 0.
    if (savedInstanceState != null) {

      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // The intent's AutoPlayTrack row is honored only on a fresh creation, so recreating the
      // activity does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch that did not come from the notification asks to start playback at row 0 once
    // the service and playlist are ready.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // If the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist. Only an expansion shows the spinner.
    if (Radio86386_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio86386_track_types, R.array.Radio86386_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio86386_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    } else {
      // Expandable arrays go through the manager and the saved file, with a max age of 86400000 ms
      // (24 hours) normally. Other arrays are turned into a playlist right here, and the adapter
      // is filled without waiting for any broadcast.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio86386_track_types, R.array.Radio86386_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = Radio86386.ONLINE_PLAYLIST_PATH;
        expander = expander.addTracks(this, R.array.Radio86386_track_files,
            R.array.Radio86386_track_titles,
            R.array.Radio86386_track_descriptions,
            R.array.Radio86386_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adContainer);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Applies colors before any toolbar swatch arrives, taking them from the toolbar theme.
    applyThemeColors(-1);
  }

  private boolean cacheServiceBound;

  /**
   * True while the track info dialog is up; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  /**
   * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;

  /**
   * Puts the current playlist into the list, creating the adapter on first use, and scrolls to the
   * saved row. When a service is connected it then consumes the pending autoplay request under the
   * same rule as onServiceConnected: play only if the service is stopped or paused on another
   * playlist. With no request pending it returns early and leaves the flags as they are.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist,
          R.layout.audio_list_row_radio86386));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist playlist = audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSameAs(playlist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        Playlist playlist = audioService.getPlaylist();
        boolean samePlaylist = this.playlist.isSameAs(playlist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * Scrolls to the row stored by saveListState, defaulting to row 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt(LISTS_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's playback state name and current index. It runs in onPause and before a manual
   * refresh.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(LISTS_KEY, index);
          Playlist playlist = this.playlist;
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(PLAYLIST_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the two dialogs once; their contents are filled in onPrepareDialog. Cancelling the
   * progress dialog cancels the running lookup and removes the dialog so the next request builds
   * it afresh. If no task is running, cancelling does not remove it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        return dialog;
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            TrackInfoLoader task = trackInfoTask;
            if (task != null) {
              task.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        return progressDialog;
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * The share item is forced onto the action bar with its icon, or removed when shareVisible is
   * false. The refresh item is kept only when refreshNeeded, and a spinner requested earlier is
   * started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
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
    if (refreshNeeded) {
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
   * Cancels any running lookup and drops the item and service references before the base class
   * tears down.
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
   * Fills the track info dialog or starts the lookup behind the progress dialog. Each info section
   * (artist, album, year, stream statistics, description) is hidden with its heading and divider
   * when its text is null or empty. The description scroll position is restored in a posted
   * runnable so it is applied after layout.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }

        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Radio86386.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Chooses the lookup by item kind. Live streams use StreamInfoTask unless the URI is the
      // last stream that failed, in which case the dialog is shown at once with empty info. Assets
      // are read through AssetInfoTask on an asset file descriptor. Anything else uses
      // RemoteInfoTask. All paths end in showTrackInfo.
      final AudioItem fromTrackInfoItem = trackInfoItem;
      if (fromTrackInfoItem != null) {
        if (fromTrackInfoItem.type.isLiveStream()) {
          if (isNewBadHtml(fromTrackInfoItem.uri)) {
            trackInfoItem = fromTrackInfoItem;
            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoader.Listener() {
              @Override public void onTrackInfoLoaded(StreamInfo result) {
                showTrackInfo(fromTrackInfoItem, result);
              }
            });
            trackInfoTask = task;
            task.execute(new String[] { fromTrackInfoItem.uri });
          } else {
            showTrackInfo(fromTrackInfoItem, StreamInfo.empty());
          }
        } else {
          trackInfoItem = fromTrackInfoItem;
          final TrackInfoLoader.Listener callback =
              new TrackInfoLoader.Listener() {
                @Override public void onTrackInfoLoaded(StreamInfo result) {
                  showTrackInfo(fromTrackInfoItem, result);
                }
              };
          if (fromTrackInfoItem.isAsset()) {
            final AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String uri = fromTrackInfoItem.uri;
              // The asset path is folder + "/" + uri when the playlist has a non-empty folder; for
              // example folder "music" and uri "a.mp3" open "music/a.mp3". Otherwise the bare uri
              // is opened.
              String folder = playlist != null ? playlist.folder : null;
              task.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(
                      folder != null && !"".equals(folder)
                          ? folder + "/" + uri
                          : uri) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              Handler handler = this.handler;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_PROGRESS);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[] { fromTrackInfoItem.uri });
          }
        }
      } else {
        // A progress dialog prepared without a pending item, as after recreation with no lookup
        // under way, is dismissed on the next handler turn.
        Handler handler = this.handler;
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
              trackInfoItem = null;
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
   * The playlist is handed over through the manager's static current-playlist slot before SAVE is
   * sent, because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.evronor.manele2015.Radio86386.PlaylistManager.action.SAVE", null,
        this, Radio86386_PlaylistManager.class);
    intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio86386_playlist.json");
    Radio86386_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Saves the scroll position and current track each time the screen leaves the foreground.
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here mirror those read in onCreate. The dialog scroll offset is read from the live view
   * only while the info dialog is showing, and the pending item is stored only when non-null.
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Compares with "mounted", the value Environment.MEDIA_MOUNTED stands for.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Binds AudioService with the START action unless a bind is already done or under way, and
   * registers the three local receivers once each; onStop unregisters them and nulls the fields so
   * the next onStart registers them again. The final updatePlaybackUi uses whatever service
   * reference is still held.
   */
  @Override public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent intent = new Intent(PLAYER_START_INTENT, null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.evronor.manele2015.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.evronor.manele2015.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.evronor.manele2015.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.evronor.manele2015.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            intentFilter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Reflects AudioService broadcasts in the controls. Everything is ignored unless the service is
   * playing our playlist, so another screen's playback cannot change this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) return;
      if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // The state name must be a PlaybackState constant; a missing or unknown name makes valueOf
        // throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the pause button and resets the time to "0:00" before any audio plays.
          // Stopped resets progress and clears the title unless it already shows no_track. Playing
          // refreshes everything, which also restarts the one-second updater. Paused shows the
          // play button and starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isSeekBarEnabled();
            showsCurrentTime();
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws all rows so the list's per-track state indicators follow the
        // player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is in milliseconds, with a default of 0, and is formatted by
        // TimeFormatter.
        int msec;
        if (seekBar != null) {
          msec = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
          seekBar.setProgress(msec);
          Radio86386.this.setCurrentTime(TimeFormatter.format(msec));
        } else {
          showsCurrentTime();
          msec = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
          Radio86386.this.setCurrentTime(TimeFormatter.format(msec));
        }
      } else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        // An empty now-playing text becomes no_track. A non-empty text that arrives after the
        // player has stopped blanks the title instead, unless the title already reads no_track.
        String result = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
        if (result == null || result.length() == 0) {
          result = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            result = "";
          }
        }
        setTrackTitle(result);
      } else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
        // Errors replace the title text; a broadcast without a message changes nothing.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      isAudioCacheEnabled();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Moves the service's playback position onto a freshly loaded playlist object before the service
   * is switched to it. If the service's list matches our old list, only the playback state is
   * copied. If it is neither that nor the same as the new list, the service is left alone.
   * Otherwise the current index is carried over, or searched in the new list by item and then by
   * URI. Example: a service on row 3 whose row 3 no longer holds the current item finds that item
   * at row 5 of the new list and sets index 5.
   */
  private void copyPlayerState(Playlist intentPlaylist) {
    AudioService service = audioService;
    if (service != null && intentPlaylist != null) {
      Playlist servicePlaylist = service.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.ensureInitialized runs before matches is consulted.
        Playlist.ensureInitialized();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(intentPlaylist)) {
            return;
          }
          int newIndex = servicePlaylist.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), service.getCurrentItem())) {
            AudioItem fromTrackItem = service.getCurrentItem();
            if (fromTrackItem != null) {
              newIndex = intentPlaylist.indexOf(fromTrackItem);
              if (newIndex == -1) {
                newIndex = intentPlaylist.indexOf(fromTrackItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An index of -1 from both searches leaves the new playlist's index untouched.
          if (intentPlaylist.isValidIndex(newIndex)) {
            intentPlaylist.setCurrentIndex(newIndex);
          }
        }
        intentPlaylist.playbackState = service.getState();
      }
      service.setPlaylist(intentPlaylist);
      service.playerType = 3;
    }
  }

  /**
   * Takes playlists delivered by the manager service and makes them current for the list and, when
   * appropriate, for the player.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
      super();
    }

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old list. A
        // service without any playlist also counts as same and receives the new one.
        boolean samePlaylist =
            audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();
        Playlist updatedPlaylist = Radio86386_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {

          // The loaded list takes the fixed repeat mode and the saved shuffle mode, takes over the
          // player state, fills the adapter and is saved back to the file.
          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = newPlaylistMode;

          // Copy player state
          copyPlayerState(playlist);
          refreshPlaylistAdapter();
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isSeekBarEnabled();
          showsCurrentTime();
          updatePlaybackUi();

          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isAudioCacheEnabled();
        }
      } else if ("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A file that could not be loaded is replaced by building the playlist from the resource
        // arrays.
        expandPlaylist();

      } else if ("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same steps as PLAYLIST_LOADED, except that nothing is saved here (the expand request
        // asked the service to save) and the spinner is always stopped, even when no playlist came
        // back.
        boolean samePlaylist =
            audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode newPlaylistMode = getPlaylistMode();
        Playlist updatedPlaylist = Radio86386_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {

          playlist = updatedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = newPlaylistMode;

          // Copy player state
          copyPlayerState(playlist);
          refreshPlaylistAdapter();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isAudioCacheEnabled();
        }
        stopRefreshProgress();
      } else if ("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.evronor.manele2015.Radio86386.PlaylistManager.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");

        if (name != null) {
          // Only ERROR_EXPANDING has an effect, stopping the spinner; a STATUS name that is not a
          // PlaylistStatus constant makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(name);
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

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync pass, unbinds, and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio86386_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    AsyncTask task = playlistSyncTask;
    if (task != null) {
      task.cancel(true);
      playlistSyncTask = null;
    }
    // Unbinds when connected or still binding, then clears both flags so the next onStart binds
    // again.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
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

    // The blinker and the progress updates stop here; onServiceConnected starts them again.
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    // Dropping the cached title and seek bar makes the next updatePlaybackUi and resetProgress
    // look them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  private CacheSyncTask playlistSyncTask;

  /**
   * Toolbar actions. The repeat items need a playlist and pass to the base class otherwise. The
   * shuffle items change the mode and still report unhandled, so the base class sees them too.
   * Anything not handled here goes to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      // Saves the scroll position before refreshing, then rebuilds the playlist from the resource
      // arrays.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      // Share text comes from the service's now-playing text when the service has a track (the
      // no_track text excluded), with a remote item's URI appended. Otherwise it comes from
      // describeTrack on the playlist's current item. If the result is empty it falls back to
      // listening_to with the app name.
      case R.id.share: {
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String fromString = audioService.getNowPlayingText();
          if (fromString != null && fromString.length() > 0 &&
              !fromString.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, fromString);
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += trackItem.uri;
          }
        } else {
          Playlist playlist = this.playlist;
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = describeTrack(playlist.getCurrentItem());
          }
        }
        String desc = message;
        if (desc.length() == 0) {
          desc = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
        startActivity(shareIntent);
        break;
      }

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        AudioService service = audioService;
        if (service != null) {
          Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);
        }
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Control bar clicks. Play, pause and stop are intents to the service and do nothing until it is
   * connected. Previous and next go to the service only when it is playing our playlist; otherwise
   * they move the playlist cursor locally and redraw the rows.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play resumes from the playlist's current index, or row 0 without a playlist.
        int trackIndex;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        } else {
          trackIndex = 0;
        }
        intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        return;
      }
    } else if (id == R.id.pause) {
      AudioService service = audioService;
      if (service != null) {
        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
        startService(intent);
        return;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        return;
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        AudioService service = audioService;
        Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      return;
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        AudioService service = audioService;
        Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.Advance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      return;
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state with a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      return;
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
      // counts as OFF, so the first tap picks ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default:
          break;
      }
    }

    return;
  }

  /**
   * Negative positions, such as RecyclerView's -1 for no position, are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's menu with the track title as header. Every entry uses the row index as its item
   * id, which onContextItemSelected reads back. The ringtone entry also requires phone service,
   * matching the check in setRingtoneFromTrack.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    Playlist playlist = this.playlist;
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        AudioItem fromTrackItem = playlist.getItem(index);
        if (fromTrackItem != null) {
          menu.setHeaderTitle(fromTrackItem.title);
          menu.add(INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
          if (hasCellularService()) {
            menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationSoundEnabled) {
          menu.add(NOTIFICATION_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
          menu.add(ALARM_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Handles row menu entries by group id, with the row index taken from the item id; -1 and
   * unknown groups go to the base class. Sound entries first need write-settings access (obtained
   * through the settings screen) and then storage permission.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case RINGTONE_GROUP_ID:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestWriteSettings(1, index);
          }
        }
        break;
      case NOTIFICATION_SOUND_GROUP_ID:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestWriteSettings(2, index);
          }
        }
        break;
      case ALARM_SOUND_GROUP_ID:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestWriteSettings(3, index);
          }
        }
        break;
      // Setting trackInfoItem before showing the progress dialog is what lets onPrepareDialog
      // start the lookup.
      case INFO_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            trackInfoItem = trackItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;
      }
      case SHARE_GROUP_ID:
        if (shareEnabled) {
          int messageResId;
          Intent shareIntent = null;
          Playlist playlist = this.playlist;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              String message = describeTrack(trackItem);
              String desc = message;
              if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppNameProvider.getAppName(this, themeColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
            } else {
              messageResId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            }
          } else {
            messageResId = R.string.error_no_playlist;
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Cancelling works only while the cache service is connected.
      case CANCEL_DOWNLOAD_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        break;
      }
      case PLAY_ALL_GROUP_ID:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case PLAY_ALL_LONG_CLICK_GROUP_ID:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case DELETE_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null) {
            // Without a connected cache service the delete is sent as an intent to
            // AudioCacheService; with one it is called directly.
            if (audioCacheService == null) {
              Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.evronor.manele2015.extra.FROM_URI", trackItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCachedFile(trackItem.uri);
            }
          }
        }
        break;
      }
      // Live streams and non-downloadable tracks are skipped. Without a connected cache service
      // the download is queued by intent with AUTOPLAY false.
      case DOWNLOAD_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null && trackItem.isDownloadable()) {
            if (!trackItem.type.isLiveStream()) {
              Intent intent;
              AudioCacheService service = audioCacheService;
              if (service == null) {
                intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.evronor.manele2015.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
              } else {
                service.downloadFile(trackItem.uri);
                intent = null;
              }
              if (intent != null) {
                startService(intent);
              }
            }
          }
        }
        break;
      }
      case DOWNLOAD_AND_PLAY_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null && trackItem.isDownloadable()) {
            if (!trackItem.type.isLiveStream()) {
              // Download-and-play builds a PendingIntent that later starts AudioService with this
              // row, playlist id, manager prefix and title. It nests a second PendingIntent that
              // reloads the playlist file. Each gets a fresh IdGenerator request code so the two
              // do not collapse into one PendingIntent.
              int ident = IdGenerator.next();
              Playlist list = this.playlist;
              String name = trackItem.title;

              Intent playIntent =
                  new Intent("com.evronor.manele2015.audio.action.PLAY", null,
                      this, AudioService.class);
              playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", index);
              playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
              if (list != null) {
                playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", list.id);
              }
              playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                  Radio86386_PlaylistManager.getActionPrefix());
              if (name != null && !name.isEmpty()) {
                playIntent.putExtra("com.evronor.manele2015.extra.TITLE", name);
              }
              Intent playlistLoadIntent =
                  Radio86386_PlaylistManager.createLoadIntent(this, "Radio86386_playlist.json");
              playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(
                      this, IdGenerator.next(),
                      playlistLoadIntent, 0));
              PendingIntent playPendingIntent =
                  PendingIntent.getService(
                      this,
                      ident,
                      playIntent,
                      0);

              if (playPendingIntent != null) {
                // A connected cache service gets the callback directly; otherwise a DOWNLOAD
                // intent carries it with AUTOPLAY true.
                if (audioCacheService != null) {
                  audioCacheService.download(
                      trackItem.uri,
                      false,
                      true,
                      playPendingIntent);
                } else {
                  // Queue download intent and let cache service setup
                  // it's callback
                  Intent intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.evronor.manele2015.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
                  intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      }
      case RESTART_GROUP_ID: {
        Playlist playlist = this.playlist;
        if (audioService != null && playlist != null) {
          boolean restartPlayer = false;
          // Restart stops the player when the row is the current track of the shared playlist, and
          // resets the row's cached progress to 0 whenever a cache service is connected.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            restartPlayer = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            restartPlayer = true;
          }
          if (restartPlayer) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case PAUSE_GROUP_ID:
        if (audioService != null && playlist != null) {
          // Pause and stop act only on the row that the service is currently playing from our
          // playlist.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case STOP_GROUP_ID:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission. On a grant the
   * parked track index is used. The pending request is cleared after any result, including codes
   * passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The same listener serves both buttons and tells them apart by button id; cancelListener covers
   * dismissal without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * After the write-settings screen returns, a still-pending request moves on to the storage
   * permission step, provided access was actually granted; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Parks the request, then asks the user before opening the system write-settings screen for this
   * package; declining or dismissing clears it.
   */
  private void requestWriteSettings(int type, int index) {
    pendingRingtoneType = type;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.evronor.manele2015"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * On returning to an expandable playlist, resumes ads and re-syncs with the manager's last
   * status. EXPANDED triggers a new expansion and SAVED a load with a 24-hour (86400000 ms) limit;
   * other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    // the activity is about to start, after having being already started before
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio86386_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  private static final String DATA_PATH = "Radio86386";

  /**
   * Evaluates to "Radio86386/radio_playlist_16" and is used as the playlist name in both expander
   * builds.
   */
  private static final String ONLINE_PLAYLIST_PATH = DATA_PATH + "/radio_playlist_16";

  /**
   * Action of the bind intent sent in onStart.
   */
  private static final String PLAYER_START_INTENT =
      "com.evronor.manele2015.audio.action.START";

  private static final String EXTRA_PLAYER_TYPE =
      "com.evronor.manele2015.extra.PLAYER_TYPE";

  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
      "com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX";

  /**
   * Cache file preloaded when the cache service connects.
   */
  private static final String CACHE_FILENAME = "Radio86386_cache.dat";

}
