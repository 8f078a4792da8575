/*
 * Runs a radio playlist screen. Tracks come either straight from resource arrays or from the
 * Radio76290_PlaylistManager service, which answers LOAD, EXPAND and SAVE intents with local
 * broadcasts that PlaylistManagerReceiver catches. Playback lives in AudioService, which is bound
 * in onStart and unbound in onStop. The activity sends it action intents and mirrors its state
 * broadcasts in the title, time and play/pause views, but only while isPlayingPlaylist says the
 * service holds this same list. The playlist field is the shared state that menus, context actions
 * and receivers all read and replace. Track info runs through two managed dialogs: a progress
 * dialog whose preparation starts the fetch, then a result dialog.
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

import com.evronor.manele2015.Playlist.RepeatMode;
import com.evronor.manele2015.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio76290 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for this activity's own preferences (list scroll, player state, current track) and for
     * the saved instance Bundle. onSaveInstanceState and onCreate must use the same key for each
     * value, or restored state comes back empty.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean sEnabled = true;
    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static ActivityHelper sParentHelper = new ActivityHelper();

    /**
     * -1 means not yet set; onCreate fills it once from AppNameProvider.getAppNameId, and the
     * share paths pass it to AppNameProvider.getAppName when they build fallback text.
     */
    int defaultColor = -1;

	/**
	 * Builds the share text for one track: the title, then any of album, artist and shoutcast in
	 * parentheses, in that order and comma-separated, then the uri for remote items. With no title
	 * it falls back to the uri alone. For title "Song", no album, artist "A", shoutcast "S" and a
	 * remote uri "u", the argument becomes "Song (A, S) u". Every path ends in the listening_to
	 * format, so a null item still yields that template with an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.shoutcast;
				boolean noAlbum = album == null || album.length() == 0;
				boolean noArtist = artist == null || artist.length() == 0;
				boolean noShoutcast = shoutcast == null || shoutcast.length() == 0;
				// Parentheses are added only when at least one extra field is non-empty, so a bare
				// title is left unchanged.
				if (!noAlbum || !noArtist || !noShoutcast) {
					String extraInfo = title + " (";
					if (!noAlbum) {
						extraInfo += album;
						if (!noArtist) {
							extraInfo += ", " + artist;
						}
						if (!noShoutcast) {
							extraInfo += ", " + shoutcast;
						}
					} else if (!noArtist) {
						extraInfo += artist;
						if (!noShoutcast) {
							extraInfo += ", " + shoutcast;
						}
					} else if (!noShoutcast) {
						extraInfo += shoutcast;
					}
					extraInfo += ")";
					title = extraInfo;
				}
				// Remote items also get their uri after a space, so the shared text carries the
				// stream address.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				// With no title the uri is used instead; if the uri is also empty, the argument
				// stays empty.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{result});
	}

    /**
     * Each code serves both as the pending action type and as the permission request code. The
     * same value goes to requestPermissions and comes back in onRequestPermissionsResult, where it
     * selects ringtone, notification or alarm.
     */
    private static final int READER_PERMISSION_RINGTONE = 1;
    private static final int READER_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int READER_PERMISSION_ALARM_SOUND = 3;

	private int toolbarColor;
	String trackInfoTitle;

    /**
     * Holds the sound action that is waiting on a permission or settings grant; -1 in both fields
     * means nothing is pending. Every path that ends the flow, whether by grant, denial or cancel,
     * resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Runs the sound action for a track once WRITE_EXTERNAL_STORAGE is granted. With the grant it
     * calls setAsSound at once. Without it, the type and index are parked in the pending fields
     * and either a rationale dialog or the system request follows. The type is the request code,
     * so onRequestPermissionsResult can finish the action.
     */
    private void setAsRingtoneWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		String[] permissionsNeeded = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		int granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionsNeeded[0]);
		boolean hasPermissions = granted == PackageManager.PERMISSION_GRANTED;
		if (!hasPermissions) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsNeeded[0]);
			if (showRationale) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// A positive answer asks the system, reusing the parked type as the
							// request code; the index stays parked for onRequestPermissionsResult.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio76290.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				};

				// Dismissing the rationale without pressing a button counts as refusal and drops
				// the pending action.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, permissionsNeeded, type);
			}
		} else {
			// Maps this class's type codes onto RingtoneManager types. An unknown code does
			// nothing, but the pending state is still cleared below.
			switch (type) {
				case READER_PERMISSION_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case READER_PERMISSION_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case READER_PERMISSION_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Contents of the track info dialog. They are kept in fields so onPrepareDialog can fill the
     * views and onSaveInstanceState can carry them across recreation. showingTrackInfo is true
     * from showTrackInfoDialog until the dialog is confirmed or cancelled.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;

    /**
     * The track whose info fetch is under way. It is saved under GETTING_TRACK_INFO, so a
     * recreated activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch, kept so that the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * isNewHtml compares stream uris against this value. It is volatile so that a write made on
     * another thread is seen on the UI thread.
     */
    volatile String lastBadUrl;
	/**
	 * Asks the playlist manager service to load Radio76290_playlist.json, passing maxAgeMillis
	 * along unchanged. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast in PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evronor.manele2015.Radio76290.PlaylistManager.action.LOAD", null, this,
				Radio76290_PlaylistManager.class);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76290_playlist.json");
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


    /**
     * Root of the inflated track info layout. onCreateDialog sets it, and onPrepareDialog,
     * onSaveInstanceState and the static helpers read it; all of them skip their view work while
     * it is null.
     */
    private View trackInfoView;

    /**
     * Ends a fetch and shows its result. The view work is posted to handler, so it runs on the
     * thread that built the activity whichever thread calls this. For a stream with info, the
     * shoutcast section lists status, listeners, peak, max and bitrate on separate lines, and the
     * title gains the stream title after a blank line. Artist, album and year are cleared, which
     * hides their sections, and the scroll position restarts at the top.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than only dismissing it, also drops it
                    // from the managed dialogs, so a recreated activity does not show it again.
                    removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                    String shoutcast;
                    // StreamInfo.empty() counts as no info: only the item title is shown and the
                    // station section stays hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        // online is numeric here; any non-zero value reads as online.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = status + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + newLine + newLine + info.getStreamTitle()) : item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task or pending item, and the next dialog starts at its top.
     */
    static void resetTrackInfo(Radio76290 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * Writes the track info fields into dialog 2 once it exists, as onPrepareDialog does: an empty
     * section is hidden with its heading and line, and an empty title reads track_has_no_title.
     */
    static void updateTrackInfoViews(Radio76290 activity) {
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
        String[] texts = {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        // Each row of sections holds the heading, divider and text ids for the matching entry in
        // texts. The text is set first, then all three views get one shared visibility, so a null
        // entry and an empty one both hide the section.
        for (int i = 0; i < texts.length; i++) {
            ((TextView) view.findViewById(sections[i][2])).setText(texts[i]);
            for (int id : sections[i]) {
                view.findViewById(id).setVisibility(texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Scrolls dialog 2 to trackInfoScrollY once its text is laid out.
     */
    static void prepareTrackInfoDialog(final Radio76290 activity) {
        if (activity.trackInfoView != null) {
            final View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
            // Posting defers the scroll until after layout; a scroll made before the text is
            // measured would be clamped by a child that has no height yet.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, activity.trackInfoScrollY);
                }
            });
        }
    }

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument. Back or
	 * a touch outside the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String permission, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(permission).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Shows pause and hides play only when show is true and the service holds this list; every
	 * other case shows play. For example, with show true while another list plays, the play button
	 * stays visible. The buttons are looked up lazily, and each is skipped when its lookup returns
	 * null.
	 */
	private void updatePlayPauseButtons(boolean show) {
		int visible = (show && isPlayingPlaylist()) ? 1 : 0;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(visible != 0 ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible != 0) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True for a non-null uri that differs from lastBadUrl; a null uri is never new. It decides
     * whether a live stream's info is fetched or an empty StreamInfo is shown at once.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadUrl);
    }

	/**
	 * Used when the system write-settings grant is missing. It parks the action; a positive answer
	 * then opens the system screen for this package with request code 50. onActivityResult
	 * rechecks the grant there and resumes through setAsRingtoneWithPermission, which may still
	 * ask for storage.
	 */
	private void showWriteSettingsDialog(int readerPermissionRingtone, int index) {
		pendingPermissionType = readerPermissionRingtone;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evronor.manele2015"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

    /**
     * Managed dialog ids: 2 shows the fetched track info and 3 is the indeterminate progress shown
     * while fetching. onCreateDialog and onPrepareDialog switch on these ids.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int PROGRESS_TRACK_INFO_DIALOG = 3;

    /**
     * Reassigned in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Text and tint colours for the control bar. applyToolbarColor replaces the initial value
     * whenever a swatch colour or a toolbar theme is available.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when neither flag is set, and onStop unbinds when either is, so
     * each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the menus: the ringtone, notification, alarm and share entries appear
     * only when their flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private boolean titleBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private Playlist playlist;
    private int lastRotation = -1;
    private AudioService audioService;
	/**
	 * On connect, reconciles the two playlists. If the service already holds a non-empty list that
	 * isSameAs this one, the activity adopts the service's instance, so both share the index and
	 * state. If the service holds nothing, it is given this list. A different non-empty list is
	 * left alone, and isPlayingPlaylist then stays false. On both paths that pass a list,
	 * auto-start is switched off and the player type set to 3.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingPlaylist()) {
				// A paused service restarts the blinking of the elapsed time, just as the Paused
				// broadcast would.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// There is nothing to reconcile before a playlist exists; the PLAYLIST_LOADED handler
			// offers the list to the service later through setPlaylistOnService.
			if (playlist == null || audioService == null) {
				return;
			}

			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist != null && newPlaylist.size() != 0) {
				if (playlist.isSameAs(newPlaylist)) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}
			// An explicit track from the launching intent wins over the default auto-play of track
			// 0. Both flags are cleared so a later reconnect does not restart playback. As in
			// refreshPlaylistView, playback starts only when the service is stopped, or paused on
			// a different list.
			boolean trackListChanged = !playlist.isSameAs(audioService.getPlaylist());
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && trackListChanged);
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}

			if (autoPlayPending) {
				if (canAutoPlay) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    private AudioCacheService audioCacheService;
    /**
     * Once the cache service connects, it selects the shared cache file and preloads this
     * activity's own file. Disconnecting also clears pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Radio76290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }

    };
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding pendingTask;

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // titleBlinkOn holds the state to apply on this tick, so each tick flips the
                // visibility. The stop paths force the view back to VISIBLE.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
	/**
	 * Ticks once a second while the service is playing. It copies the position to the seek bar, if
	 * one exists, and to the time label, then reposts itself on whichever view is present. A
	 * position of -1 means none is known and is shown as 0:00. Once playback stops the chain ends
	 * by itself, and onStop removes pending ticks from both views.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    /**
     * Created along with the activity, so it posts onto the thread that constructed the activity;
     * track info results and errors are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * The index requested by the launching intent, -1 for none. autoPlayPending separately asks
     * for track 0 on a fresh launch. Whichever of onServiceConnected and refreshPlaylistView first
     * sees both a bound service and a playlist consumes these values.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * refreshNeeded keeps the refresh menu item, and progressWhenReady remembers a refresh spinner
     * that was requested before the menu existed.
     */
    private boolean configChanging;
    private boolean refreshNeeded;
    private boolean progressWhenReady;

	/**
	 * Plays the tapped row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action, and its item id carries the track position, which
	 * onContextItemSelected reads back. The info entry needs a non-null item. The ringtone entry
	 * also needs telephony, so devices that report no phone type never see it.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76290_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request 50 comes back from the write-settings screen. A grant resumes the parked action only
     * if both the type and the index are still set; a refusal drops the action.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean settingsEnabled = canWriteSettings();
				if (settingsEnabled) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setAsRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.next:
				// While the service plays this list, the step goes to the service so that playback
				// moves. Otherwise only the local cursor moves and the rows are redrawn, with no
				// sound.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.evronor.manele2015.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.evronor.manele2015.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Hands the current list to the service and starts from the playlist's current index,
			// or from 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;


			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Shuffle flips between SEQUENTIAL and SHUFFLE. The current mode is read through
			// getPlaylistMode, so a saved preference wins over the playlist's own field.
			case R.id.indicator_shuffle:
				ShuffleMode newScrambleMode = (getPlaylistMode() == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				String toast = (newScrambleMode == ShuffleMode.SEQUENTIAL) ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(newScrambleMode, toast);
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap gives ONE_TRACK.
				RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode) {
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track
     * position. An item id of -1 is not a track and goes to the superclass.
     * onCreateItemContextMenu adds groups 1 to 4 and 6; the other cases act on any menu item that
     * carries their group id. Handled cases return true even when a guard skipped the action.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// No fetch starts here. The item is parked and dialog 3 is shown, and its
			// onPrepareDialog starts the fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_TRACK_INFO_DIALOG);
					}
				}
				break;

			// The write-settings grant is checked first. Without it the user is sent to the system
			// screen, and the action resumes in onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(READER_PERMISSION_RINGTONE, trackIndex);
					} else {
						showWriteSettingsDialog(READER_PERMISSION_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(READER_PERMISSION_NOTIFICATION_SOUND, trackIndex);
					} else {
						showWriteSettingsDialog(READER_PERMISSION_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(READER_PERMISSION_ALARM_SOUND, trackIndex);
					} else {
						showWriteSettingsDialog(READER_PERMISSION_ALARM_SOUND, trackIndex);
					}
				}
				break;
			// Shares describeTrack's text as plain text through ACTION_SEND. It falls back to the
			// app name when that text is empty, and shows a toast when there is no playlist or no
			// item.
			case 4:
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String statusText = describeTrack(audioItem);

							String infoText = statusText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, defaultColor)}) : statusText;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
						} else {
							int messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						int messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads, then plays. Live streams and items that are not downloadable are skipped.
			// The play intent is wrapped in a PendingIntent and given to the cache service, to be
			// fired once the download finishes. Each PendingIntent gets a fresh request code from
			// IdGenerator, because the system reuses a PendingIntent whose intent differs only in
			// extras.
			case 11:
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}
				int playIntentRequestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String currentTrackTitle = audioItem.title;

				Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);

				if (currentPlaylist != null) {
					playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio76290_PlaylistManager.getPrefix());
				if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
					playIntent.putExtra("com.evronor.manele2015.extra.TITLE", currentTrackTitle);
				}
				Intent loadIntent = Radio76290_PlaylistManager.createLoadIntent(this, "Radio76290_playlist.json");

				// The play intent also carries a pending LOAD request for the playlist file,
				// wrapped under its own fresh request code.
				playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
				if (playPendingIntent != null) {
					// With the cache service bound, the call is direct. Otherwise a DOWNLOAD
					// intent starts the service with the same uri, autoplay flag and pending
					// intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			// A plain download without autoplay, behind the same guards as case 11.
			case 12:
				Intent intent;
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.downloadFile(audioItem.uri);
				} else {
					intent = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			// Cancelling needs a bound cache service; this case has no intent fallback.
			case 13:
				if (playlist == null || audioCacheService == null) {
					break;
				}
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				audioCacheService.cancelDownload(audioItem.uri);
				break;
			// Deletes the cached copy, either directly or through a DELETE intent.
			case 19:
				if (playlist == null) {
					break;
				}
				audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(audioItem.uri);
				} else {
					intent = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evronor.manele2015.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
				break;

			// Pause and stop act only when the chosen row is the current track of the list that
			// the service is playing.
			case 16:
				boolean isPlayPausePlayable = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isPlayPausePlayable) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				boolean isStopPlayable = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isStopPlayable) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Restarts from zero. If the row is the playing track, playback stops. In either case
			// the cached progress for its uri is reset when the cache service is bound. The rows
			// are redrawn only if one of these happened.
			case 18:
				boolean showNotifications = false;
				if (audioService != null && playlist != null) {
					isPlayPausePlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlayPausePlayable) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						showNotifications = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						showNotifications = true;
					}
					if (showNotifications) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Both cases play the chosen track through playTrackAt.
			case 14:
			case 15:
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Sets up the controls and the list and restores the track info and refresh state. It then
     * gets a playlist in one of three ways: wait for a load already running in the manager, ask
     * the manager to load the saved file, or build the list at once from resource arrays when it
     * cannot be expanded.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76290_activity_title);

		// The controls come from a ViewStub filled with radio_controls; -1 as the inflated id
		// leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppNameProvider.getAppNameId(this);
		}
		boolean gettingTrackInfo;
		// gettingTrackInfo ends up true when the dialog was showing or a fetch was parked; either
		// case makes the load below use age 0 instead of a day.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The saved status text goes back into the title view right away, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}


		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A launch flagged fromNotification, like any recreation, leaves autoPlayPending
			// false, so only a fresh launch auto-plays track 0. An explicit AutoPlayTrack extra is
			// read in every case.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;
		// A load that is already running is not restarted. On a fresh start the refresh item is
		// offered if the list can expand, and the spinner shows if the manager is expanding.
		if (Radio76290_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76290_track_types, R.array.Radio76290_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio76290_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76290_track_types, R.array.Radio76290_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Passes 86400000 ms, which is 24 hours, as the maximum age, or 0 when the track
				// info dialog was showing or being fetched.
				long maxPlaylistAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxPlaylistAgeMillis);
			} else {
				// A list that cannot expand is built here from the track file, title, description
				// and type arrays, with shuffle from preferences and repeat OFF, and is shown at
				// once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				String assetsDirectory = "Radio76290/radio_playlist_13";
				playlistBuilder.name = assetsDirectory;
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio76290_track_files, R.array.Radio76290_track_titles, R.array.Radio76290_track_descriptions, R.array.Radio76290_track_types);
				Playlist.PlaylistSource location = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.source = location;
				ShuffleMode shuffleMode = getPlaylistMode();
				playlistBuilder.shuffleMode = shuffleMode;
				RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.repeatMode = initialRepeatMode;
				String className = this.getClass().getName();
				playlistBuilder.ownerClassName = className;
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The view is kept in trackInfoView so onPrepareDialog can fill it every time the
			// dialog is shown. OK and cancel both clear showingTrackInfo, so a later save does not
			// restore the dialog.
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Radio76290.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio76290.this.showingTrackInfo = false;
					}
				});

				dialog = dialogBuilder.create();
				break;
			case PROGRESS_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the dialog.
				// With no task running, the cancel does nothing more here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio76290.this.trackInfoTask != null) {
							Radio76290.this.trackInfoTask.cancel(true);
							Radio76290.this.trackInfoTask = null;
							Radio76290.this.pendingTrackInfoItem = null;
							Radio76290.this.removeDialog(PROGRESS_TRACK_INFO_DIALOG);
						}

					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the share item pinned to the action bar when sharing is enabled. The refresh item is
	 * kept only when refreshNeeded; its reference lets showRefreshProgress expand it, and a
	 * spinner requested earlier through progressWhenReady is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch so the AsyncTask goes to its cancel path instead of onPostExecute,
	 * then drops the parked item and the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode newMode;
		RepeatMode newRepeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			// Prefers the service's now-playing text, unless it is the no_track string, and
			// appends the uri of a remote current item. Without a service track it describes the
			// playlist's current item. An empty result falls back to the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0) {
						if (!statusText.equals(getString(R.string.no_track))) {
							String appForegroundText = getString(R.string.listening_to, new Object[]{statusText});
							shareText = appForegroundText;
						}
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (currentTrack.isRemote()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + currentTrack.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				String sharePlaceholder = shareText.length() == 0 ? getString(R.string.listening_to, new Object[]{AppNameProvider.getAppName(this, defaultColor)}) : shareText;
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlaceholder);
				startActivity(shareIntent);
				handled = true;
				break;
			// Saves the list scroll first, then asks the manager to rebuild the playlist; the
			// EXPANDED broadcast swaps the new list in.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newRepeatMode = RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			// The shuffle cases leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				newMode = ShuffleMode.SHUFFLE;
				setPlaylistMode(newMode, null);
				break;

			case R.id.shuffle_mode_off:
				newMode = ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, null);
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * The list position is saved on every pause, so restoreListScroll can reopen at the same row.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the track info fields into
     * the views and hides each empty section with its heading and divider. For dialog 3 it starts
     * the matching fetch.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Skipped unless showingTrackInfo is set. The description branch also restores the
				// saved scroll, posted so that it runs after layout.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleText;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						title.setText(titleText);
					}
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
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Radio76290.this.trackInfoScrollY);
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
			// The fetch starts here rather than in the context menu handler. When the platform
			// re-shows this managed dialog after recreation, the fetch restarts from the
			// pendingTrackInfoItem restored in onCreate.
			case PROGRESS_TRACK_INFO_DIALOG:
				AudioItem track = pendingTrackInfoItem;
				if (track != null) {
					// Tracks that are not live streams get a tag reader: AssetInfoTask on an
					// AssetFileDescriptor for bundled tracks, RemoteInfoTask on the uri otherwise.
					// Live streams get StreamInfoTask only when isNewHtml allows it; otherwise the
					// dialog shows at once with empty stream info.
					if (!track.type.isLiveStream()) {
						pendingTrackInfoItem = track;
						RemoteInfoCallback callback = new RemoteInfoCallback(this, track);
						if (track.isAsset()) {
							trackInfoTask = new AssetInfoTask(callback);
							try {
								String url = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the uri. For example,
								// folder "radio" and uri "a.mp3" open "radio/a.mp3" from the
								// assets.
								if (!(folder == null || "".equals(folder))) {
									url = folder + "/" + url;
								}

								((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									TrackErrorRunnable errorRunnable = new TrackErrorRunnable(this, track);
									handler.post(errorRunnable);
								}
							}
						} else {
							trackInfoTask = new RemoteInfoTask(callback);
							((RemoteInfoTask) trackInfoTask).execute(new String[]{track.uri});
						}
					} else if (isNewHtml(track.uri)) {
						pendingTrackInfoItem = track;
						StreamInfoCallback callback = new StreamInfoCallback(this, track);
						trackInfoTask = new StreamInfoTask(callback);
						((StreamInfoTask) trackInfoTask).execute(new String[]{track.uri});
					} else {
						showTrackInfoDialog(track, StreamInfo.empty());
					}
				} else if (handler != null) {
					NoTrackRunnable errorRunnable = new NoTrackRunnable(this);
					handler.post(errorRunnable);
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request code is the parked action type. A grant runs setAsSound with the parked index. A
     * denial, or an empty result as a cancelled request can give, only clears the pending state.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case READER_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				break;

			case READER_PERMISSION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				break;
			case READER_PERMISSION_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
		}
	}


	/**
	 * Back from stopped, an expandable list is brought up to date from the manager's status.
	 * EXPANDED runs the expansion again and SAVED reloads the file with the 24-hour age limit; any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio76290_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAgeMillis = 86400000L;
				loadPlaylist(maxPlaylistAgeMillis);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

    @Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Stores everything onCreate reads back. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the last stored value is saved.
     */
    @Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackInfoItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		state.putString(LAST_BAD_HTML, lastBadUrl);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		state.putString(STATUS_TEXT, statusText);
	}

    /**
     * Binds the audio service once per start and registers three receivers with the local
     * broadcast manager. Each null check pairs with onStop, which unregisters the receivers and
     * nulls them, so a receiver is not registered twice.
     */
    @Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind intent carries START and player type 3, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.manele2015.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// audioService keeps its last reference across a stop, so the controls can update here
		// before the connection callback arrives.
		updateNowPlayingUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * undoes what onStart and the UI timers set up: the sync task, the binding, the receivers, the
     * progress ticks and the blink. The elapsed time is forced visible so that a stop in mid-blink
     * does not leave it hidden.
     */
    @Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio76290_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		trackTitleView = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		hideRefreshProgress();
	}

    /**
     * A navBarColor of -1 means no colour; any other value paints the music controls background.
     * The action bar colour always goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
	protected void onToolbarSwatchReady(int navBarColor, int actionBarColor) {
		if (navBarColor != -1) {
			toolbarColor = navBarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(actionBarColor);
	}

    @Override
	protected void onUserLeaveHint() {
	}

    /**
     * Picks the control colour: -1 takes the text colour of the toolbar theme, and any other value
     * is used as given. accentColor becomes the theme's tint of that colour, or the colour itself
     * when there is no theme. The play, pause and stop icons are tinted with SRC_IN, and the title
     * and time texts are recoloured.
     */
    private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Names a RingtoneManager type for messages. Any other type throws IllegalArgumentException,
     * so callers must pass one of the three supported types.
     */
    private String getSoundTypeName(int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeId);
	}

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid
     * and has an item, the item is not a live stream, and, for ringtones, telephony is present.
     * The first failed check shows its own toast. Passing them all hands the item, the folder and
     * the type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

    private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * Before Android M there is no write-settings grant, so it counts as given.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE denies it.
     */
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {
		String activityTitle = "Radio";
		return (activityTitle.toLowerCase() + "_event");
	}

    /**
     * The audio preferences file is named after this fixed string rather than after this class's
     * own name.
     */
    private static final String PREF_CLASS_NAME = "com.evronor.manele2015.AudioActivity";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * First, a playlist built without adding tracks, carrying name, source, shuffle, repeat OFF
	 * and owner class, is set as the manager's current playlist. The track arrays travel as
	 * resource ids. The spinner starts now and stops on the EXPANDED broadcast or an
	 * ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		// ask the playlist manager service to expand and save the playlist

		Intent intent = new Intent("com.evronor.manele2015.Radio76290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76290_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		String assetsDirectory = "Radio76290/radio_playlist_13";
		playlistBuilder.name = assetsDirectory;
		Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.source = source;
		ShuffleMode shuffleMode = getPlaylistMode();
		playlistBuilder.shuffleMode = shuffleMode;
		RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.repeatMode = initialRepeatMode;
		String className = this.getClass().getName();
		playlistBuilder.ownerClassName = className;
		Radio76290_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76290_track_files);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76290_track_titles);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76290_track_descriptions);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76290_track_types);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76290_playlist.json");
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

    /**
     * Puts the playlist in the list, creating the adapter on first use, and restores the scroll.
     * With a known service it then consumes any pending auto-play: the track from the intent, or
     * else track 0 when autoPlayPending is set. Playback starts only if the service is stopped, or
     * paused on a different list. For example, AutoPlayTrack 3 with the service stopped plays
     * track 3. Without a service the flags are kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76290));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null) {
			if (audioService == null) {
				return;
			}
			if (autoPlayTrack >= 0) {
				boolean trackListChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && trackListChanged)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean trackListChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && trackListChanged)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

    private SharedPreferences getAudioPreferences() {
		String className = PREF_CLASS_NAME;
		return getSharedPreferences(className, Context.MODE_PRIVATE);
	}

    /**
     * Resolves the shuffle mode: the saved preference first, then the playlist, then the service,
     * then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

    /**
     * Scrolls to the row that saveListState stored in this activity's preferences, or to 0 when
     * none was stored.
     */
    private void restoreListScroll() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt(LISTINDEX, listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferenceEditor = preferences.edit();
				if (preferenceEditor != null) {
					preferenceEditor.putInt(LISTINDEX, listIndex);
					if (playlist != null) {
						preferenceEditor.putString(PLAYER_STATE, playlist.playbackState.name());
						preferenceEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					preferenceEditor.commit();
				}
			}
		}
	}

    /**
     * Gates the service-driven UI updates: true when the service is known and its playlist
     * isSameAs this one.
     */
    private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet,
     * progressWhenReady defers the spinner to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
		boolean delayUntilReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			delayUntilReady = true;
		}
		progressWhenReady = delayUntilReady;
	}

    private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

    /**
     * Does nothing unless the service plays this list. The title is fetched only when
     * trackTitleView is null, which playTrackAt and onStop force. The time comes from the service
     * position, with 0:00 when there is none, and the once-a-second ticks start while playing. The
     * buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				int playerPosition;
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						String newStatusText = audioService.getNowPlayingText();
						setTrackTitle(newStatusText);
					}
					playerPosition = audioService.getPosition();
					if (playerPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(playerPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				boolean playerPlaying = audioService.isPlaying();
				updatePlayPauseButtons(playerPlaying);
			}
		}
	}

    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    /**
     * Also stores the text in statusText, which is saved in the Bundle and compared against
     * no_track by the service receiver.
     */
    private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * Passes the playlist through the manager's static current playlist, then starts a SAVE for
     * the same JSON file.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.evronor.manele2015.Radio76290.PlaylistManager.action.SAVE", null, this,
				Radio76290_PlaylistManager.class);
		intent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio76290_playlist.json");
		Radio76290_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Applies the shuffle mode to the local list and to the service's list, which may be the same
     * object after onServiceConnected, and saves it. A null or empty toastText shows nothing, and
     * menu choices pass null.
     */
    private void setPlaylistMode(ShuffleMode scrambleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = scrambleMode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = scrambleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, scrambleMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

    /**
     * Reuses a single Toast, so quick repeated taps replace the message instead of queueing new
     * ones.
     */
    private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

    /**
     * Follows the same pattern as setPlaylistMode, except the service gets the mode through its
     * own setRepeatMode. The saved value is written here, while the load and expand handlers set a
     * loaded list to OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

    /**
     * Moves the playlist cursor, then sends a play intent for the position only if the adapter
     * returns a track and the service is known. The service is handed this list first.
     * trackTitleView is nulled so that updateNowPlayingUi re-reads the title. If the service is
     * not bound, the same intent is used to bind it.
     */
    private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

    // Hands a freshly loaded playlist to the service, keeping the current track position when it is the same list
    private void setPlaylistOnService(Playlist newPlaylist) {
		// When the service's list matches the activity's current one, the index mapping is
		// skipped; otherwise the method continues only if the service's list isSameAs the new one.
		// The service's index is trusted only when its item equals the service's current item.
		// Failing that, the current item is looked up in the new list by item, then by uri. For
		// example, with index 2 stale and current item X found at 4, the new list's index becomes
		// 4. The playback state is then copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Mirrors the service's local broadcasts into the controls and ignores all of them unless the
     * service plays this list. STATE_CHANGED drives the buttons, the blink and the time, and
     * redraws the rows every time; its state extra must name a PlaybackState constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
				int playerType = intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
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
					// Stopped resets the progress and clears the title unless it already reads
					// no_track. The seek bar is looked up here if it is still null.
					case Stopped:
						int progress = 0;
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(progress);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				} else {
					int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
					String positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				}
			} else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped, unless the title already reads no_track, so the title stays cleared
				// after a stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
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
			boolean ringtoneSet = "com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean setRingtoneError = "com.evronor.manele2015.SetRingtoneService.ERROR".equals(action);
		}
	}

    /**
     * Swaps in playlists from the manager. On LOADED and EXPANDED, the manager's current playlist
     * becomes this list with repeat OFF and the resolved shuffle mode, is offered to the service
     * and is shown; only on LOADED is it also saved back. NOT_LOADED falls back to expansion, and
     * ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the swap: true when a service exists and holds either no list
				// or one that isSameAs the old list. In that case the service is then given the
				// new list outright.
				boolean trackListChanged = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio76290_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistOnService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (trackListChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean trackListChanged = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio76290_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistOnService(playlist);
					refreshPlaylistView();
					if (trackListChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evronor.manele2015.Radio76290.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;

					}
				}
			}
		}
	}

    /**
     * Reconciles the cache service's records with the playlist off the UI thread and reports
     * whether anything changed; onPostExecute then redraws the rows. Cancelling stops the loop
     * between items.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, String, Boolean> {
		Radio76290 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Boolean[] params) {
			boolean dirty = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean trackListChanged;
				CacheItem.CacheState flaggedState;
				String itemUrl;
				CacheItem item;
				File cacheFile;

				// When checkFiles is false every file counts as missing, and queued downloads are
				// retried only when connected.
				boolean checkFiles = NetworkState.isStorageReady();
				boolean queued = NetworkState.isConnected();
				if (activity.audioService != null) {
					// trackListChanged is true here when the service holds this list. Only then is
					// the service's current item compared; otherwise each item is compared with
					// AudioItem.empty().
					trackListChanged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = trackListChanged ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							itemUrl = audioItem.uri;
							boolean sameItem = audioItem.isSameAs(current);
							if (activity.audioCacheService.isTracked(itemUrl)) {
								item = activity.audioCacheService.getItem(itemUrl);
								// An unpinned DOWNLOADED item with its file on disk gets its item
								// flag set, and one whose file is missing is reset to NONE. Pinned
								// items only lose their flag when the file is missing.
								if (!item.pinned) {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = false;
										if (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
											String fullName = activity.audioCacheService.getFilePath(item.fileName);
											cacheFile = new File(fullName);
											if (cacheFile.exists()) {
												downloaded = true;
											}
										}
										if (downloaded) {
											activity.audioCacheService.setItemFlag(itemUrl, true);
										} else {
											activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								} else {
									boolean downloaded = false;
									if (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String fullName = activity.audioCacheService.getFilePath(item.fileName);
										cacheFile = new File(fullName);
										if (cacheFile.exists()) {
											downloaded = true;
										}
									}
									if (!downloaded) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										dirty = true;
									}
								}
								flaggedState = item.state;
								// QUEUED items start downloading when connected. PLAYING or
								// STREAMING items that are not the service's current track become
								// STOPPED.
								if (queued && flaggedState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((flaggedState == CacheItem.CacheState.PLAYING || flaggedState == CacheItem.CacheState.STREAMING) && (!trackListChanged || !sameItem)) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service; in any other service state it is left as it is.
							if (trackListChanged && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										flaggedState = CacheItem.CacheState.STREAMING;
									} else {
										flaggedState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									flaggedState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(itemUrl, flaggedState);
								dirty = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run. Unpinned items that are not
					// DOWNLOADED and pinned items whose files exist are skipped; every other
					// tracked item marks the result dirty.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							itemUrl = audioItem.uri;
							if (activity.audioCacheService.isTracked(itemUrl)) {
								item = activity.audioCacheService.getItem(itemUrl);
								if (!item.pinned) {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean downloaded = false;
									if (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String fullName = activity.audioCacheService.getFilePath(item.fileName);
										cacheFile = new File(fullName);
										if (cacheFile.exists()) {
											downloaded = true;
										}
									}
									if (downloaded) {
										activity.audioCacheService.setItemFlag(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								} else {
									boolean downloaded = false;
									if (checkFiles && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(item.fileName);
										File cacheFile2 = new File(path);
										if (cacheFile2.exists()) {
											downloaded = true;
										}
									}
									if (downloaded) {
										continue;
									}
									activity.audioCacheService.setItemFlag(itemUrl, false);
								}
								dirty = true;
							}
						}
					}
				}
			}
			AudioCacheService audioCacheService = activity.playlist != null ? activity.audioCacheService : null;
			return Boolean.valueOf(dirty);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or a pass with no changes leaves the list as it is.
			if (!isCancelled()) {
				if (result.booleanValue()) {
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
}
