/*
 * Shows a radio playlist screen that lists tracks, drives playback through a bound AudioService
 * and keeps its controls in step with the service's local broadcasts. onStart binds the service
 * and registers three receivers, and onStop unbinds and unregisters them, so every
 * service-dependent path first checks audioService for null. The playlist comes from one of two
 * sources: the playlist manager service, which loads, expands and saves it and hands it back
 * through a static slot plus a broadcast, or the resource arrays when it is not expandable.
 * Context-menu actions cover playback, caching, sharing, setting a track as a system sound after
 * permission checks, and a track-info dialog filled by background loaders. The playlist, the
 * service, the shuffle and repeat preferences and the pending request fields are shared by all
 * these paths.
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

public class Radio75975 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered nowhere in the code shown here; its onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Mirrors AudioService broadcasts into the title, time, seek bar, play/pause buttons and list,
	 * for the whole time the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override	
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Every broadcast is ignored unless the service's playlist is the same as this
	        // screen's, so a second player screen does not overwrite these controls.
	        boolean playingThis = isPlayingThisPlaylist();

	        if (!playingThis)
	        	return;

	        if ("com.evronor.manele2015.broadcast.STATE_CHANGED".equals(action)) {
	            String s = intent.getStringExtra("com.evronor.manele2015.extra.STATE");
	            intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0);

	    		// valueOf throws IllegalArgumentException if the extra is null or is not a
	    		// PlaybackState name.
	    		switch (AudioService.PlaybackState.valueOf(s))
	    		{
	    		case Stopped:
	                // The seek bar is looked up lazily, because onStop drops the cached reference.
	                if (seekBar == null)
	            		seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			if (seekBar != null)
	    				seekBar.setProgress(0);
	    			setTimeText("0:00");
	    			updatePlayPauseButtons(false);
	    			// Stopping the blink and forcing the time visible keeps it from being left
	    			// hidden halfway through a blink.
	    			if (blinkTimer != null && timeCurrentView != null)
	    			{
	    				blinkTimer.stop();
	    				timeCurrentView.setVisibility(View.VISIBLE);
	    			}
	    			// Clears the title unless it already shows the no-track text, so that text is
	    			// kept after a stop.
	    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				setTrackTitle("");
	    			break;
	    			
	    		case Playing:
	    			// syncPlaybackUi also posts progressUpdater, which keeps the time ticking once
	    			// a second while the service reports it is playing.
	    			syncPlaybackUi();
	    			updatePlayPauseButtons(true);
	    			
	    			if (blinkTimer != null && timeCurrentView != null)
	    			{
	    				blinkTimer.stop();
	    				timeCurrentView.setVisibility(View.VISIBLE);
	    			}
	    			break;
	    			
	    		case Paused:
	    			updatePlayPauseButtons(false);
	    			
	    			// While paused, the time text blinks; BlinkTimer runs the runnable that
	    			// toggles its visibility.
	    			if (blinkTimer != null)
	    			{
	    				blinkTimer.start();
	    			}
	    			
	    			break;
	    		// Preparing counts as playing for the buttons, so the pause button shows before
	    		// audio starts, and the position resets to 0:00 for the new track.
	    		case Preparing:
	    			if (audioService != null)
	    				setTrackTitle(audioService.getNowPlayingText());
	    			updatePlayPauseButtons(true);
	    			
	    			if (blinkTimer != null && timeCurrentView != null)
	    			{
	    				blinkTimer.stop();
	    				timeCurrentView.setVisibility(View.VISIBLE);
	    			}
	    			
	    			if (seekBar != null)
	    				seekBar.setProgress(0);
	    			
	    			setTimeText("0:00");
	    			break;
	    		default:
	    			break;
	    		}
	    		
	    		// update list
	            RecyclerView listView = recyclerView;
	            // Every state change redraws all rows, because the row for the current track
	            // reflects the playback state.
	            RecyclerView.Adapter adapter = (listView != null) ? listView.getAdapter() : null;
	    		if (adapter != null)
	    	        adapter.notifyDataSetChanged();			
	        }        
	        else if ("com.evronor.manele2015.broadcast.POSITION_CHANGED".equals(action)) {
	            // Both branches format the same position; only the seek bar update depends on the
	            // bar being present in the layout.
	            if (seekBar != null) {
	            	int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(seekPosition);
		            setTimeText(TimeFormatter.format(seekPosition));
	            }
	            else {
	            	int seekPosition = intent.getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", 0);
		            setTimeText(TimeFormatter.format(seekPosition));
	            }
	        }
	        else if ("com.evronor.manele2015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String s = intent.getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT");
	            
	            // An empty text is replaced by the no-track string. A non-empty text that arrives
	            // while the service is stopped is blanked unless the title already shows the
	            // no-track string.
	            if (s != null && s.length() != 0) {
	    			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
	    			{
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    					s = "";
	    			}
	            }
	            else
	            	s = getString(R.string.no_track);
	            
	            setTrackTitle(s);
	        }
	        else if ("com.evronor.manele2015.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.evronor.manele2015.broadcast.ERROR".equals(action)) {
	            // Errors are shown in the title line rather than in a toast; a missing message
	            // leaves the title as it is.
	            String displayMessage = intent.getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE");
	            if (displayMessage != null)
	            	setTrackTitle(displayMessage);
	        }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override	
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.evronor.manele2015.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if ("com.evronor.manele2015.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

	/**
	 * Handles results from the playlist manager service: a loaded playlist is adopted, a failed
	 * load falls back to expanding from the resource arrays, and an expanded one is adopted and
	 * ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override	
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // This is worked out before the playlist field is replaced, because isSameAs is
	            // checked against the playlist the service was playing. A service with no playlist
	            // also counts as playing this one.
	            boolean playingThis = false;
	            if (audioService != null) {
	            	if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
			            playingThis = true;
	            }
	            
	        	// Repeat always resets to OFF on reload, while the shuffle mode is taken from the
	        	// saved preference via currentPlaybackMode.
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

	            Playlist loadedPlaylist = Radio75975_PlaylistManager.getLoadedPlaylist();
	            if (loadedPlaylist != null) {
	            	playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		// Runs after playlist is reassigned, so inside syncServicePlaylist the field
	        		// and the argument are the same object.
	        		syncServicePlaylist(playlist);
	            	refreshAdapter();
	            	// The loaded playlist is written back at once, so the saved copy carries the
	            	// reset repeat mode and the current shuffle mode.
	            	savePlaylist();

		            if (playingThis) {
		            	audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
		            }

		            syncPlaybackUi();
		            
		    		// After a reload while paused, the blink is started again, since
		    		// syncPlaybackUi does not start it.
		    		if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
		    		{
		    			if (blinkTimer != null)
		    				blinkTimer.start();
		    		}
	            }
	        }
	        else if ("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // A failed load triggers expansion, whose result comes back here as
	            // PLAYLIST_EXPANDED.
	            expandPlaylist();
	        }
	        else if ("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same adoption as PLAYLIST_LOADED, except the playlist is not saved here, because
	            // expandPlaylist asks the manager to save after expanding, and the refresh
	            // animation is always stopped at the end.
	            boolean playingThis = false;
	            if (audioService != null) {
	            	if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
			            playingThis = true;
	            }
	            
	        	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

	            Playlist loadedPlaylist = Radio75975_PlaylistManager.getLoadedPlaylist();
	            if (loadedPlaylist != null) {
	            	playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncServicePlaylist(playlist);
	            	refreshAdapter();

		            if (playingThis) {
		            	audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
		            }
	            }

	            stopRefreshAnimation();
	        }
	        else if ("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        else if ("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String s = intent.getStringExtra("com.evronor.manele2015.PlaylistManager.extra.STATUS");
	            if (s != null) {
	            	// valueOf throws IllegalArgumentException for a status string that is not a
	            	// PlaylistStatus name.
	            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
	            	switch (playlistStatus)
	            	{
	            	// Only an expansion failure needs handling here: it ends the spinner that
	            	// expandPlaylist started.
	            	case ERROR_EXPANDING:
	            		stopRefreshAnimation();
	            		break;
	            	default:
	            		break;
	            	}
	            }
	        }
		}
	}

	/**
	 * Background pass that reconciles the cache service's record of each playlist track with the
	 * files on disk and with what the player is doing, then redraws the list if anything changed.
	 * The activity field must be set before execute, because doInBackground reads it without a
	 * null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio75975 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// A cached file counts as available only when this is true and the file exists on
				// disk.
				boolean cacheEnabled = NetworkState.isWifiAvailable();
				boolean downloadsEnabled = NetworkState.isDownloadAllowed();
	            if (activity.audioService != null)
	            {
	            	// playingThis compares against the service's playlist; when false,
	            	// currentTrack is the empty item, so isCurrentFile can only match that
	            	// placeholder.
	            	boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (playingThis) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int len = activity.playlist.size();
					for (int i = 0; i < len && !this.isCancelled(); ++i)
					{
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null)
						{
							String fileName = trackInfo.uri;
							
							boolean isCurrentFile = trackInfo.isSameAs(currentTrack);

							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem item = activity.audioCacheService.getItem(fileName);
								{
									// Pinned entries lose their flag once the file is gone.
									// Unpinned DOWNLOADED entries gain the flag if the file
									// exists, or fall back to NONE if it does not.
									if (item.pinned) {
										boolean isFileAvailable = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
	
										if (!isFileAvailable) {
											activity.audioCacheService.setItemFlag(fileName, false);
											changed = true;
										}
									}
									else {
										if (item.state == CacheItem.CacheState.DOWNLOADED) {
											boolean isFileAvailable = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
	
											if (isFileAvailable)
												activity.audioCacheService.setItemFlag(fileName, true);
											else
												activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
											changed = true;
										}
									}
									
									// The state is read after the flag and status updates above,
									// so a change made in this pass may already show here.
									CacheItem.CacheState state = item.state;
									
									// Queued tracks start downloading only when downloads are
									// allowed and the track is a downloadable file, not a live
									// stream.
									if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
										if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
											activity.audioCacheService.downloadFile(trackInfo.uri);
										}
									}
									else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// note that Paused state may be left alone
										
										// we've got info that says the item is being played or streamed;
										// make sure it is actually the current track in the media player
										if (!playingThis || !isCurrentFile) {
											// A track marked PLAYING or STREAMING that the player
											// is not actually on is set to STOPPED; PAUSED entries
											// are not touched here.
											activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
	
							// make sure the audio cache is up to date
							if (playingThis && isCurrentFile)
							{
								// The current track's entry is overwritten from the live player:
								// STREAMING or PLAYING while it plays, PAUSED while paused. It is
								// left as it is when the player is stopped.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
	            }
	            else
	            {
	            	// Without a bound player only the file-availability checks run; the playing,
	            	// queued and streaming states are left untouched.
	            	int len = activity.playlist.size();
					for (int i = 0; i < len && !this.isCancelled(); ++i)
					{
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null)
						{
							String fileName = trackInfo.uri;
	
							if (activity.audioCacheService.isTracked(fileName)) {
								CacheItem item = activity.audioCacheService.getItem(fileName);
								{
									if (item.pinned) {
										boolean isFileAvailable = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
	
										if (!isFileAvailable) {
											activity.audioCacheService.setItemFlag(fileName, false);
											changed = true;
										}
									}
									else {
										if (item.state == CacheItem.CacheState.DOWNLOADED) {
											boolean isFileAvailable = cacheEnabled && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
	
											if (isFileAvailable)
												activity.audioCacheService.setItemFlag(fileName, true);
											else
												activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				/* nothing to do */ 
			}
			
			// Autoboxed to Boolean, which onPostExecute unboxes; true means at least one cache
			// entry was changed.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task never touches the list, even if it changed entries before
			// cancellation.
			Boolean isChanged = (Boolean)result;
			if (!isCancelled()) {
				if (isChanged) {
					// update list
		            RecyclerView listView = activity.recyclerView;
		            RecyclerView.Adapter adapter = (listView != null) ? listView.getAdapter() : null;
		    		if (adapter != null)
		    	        adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	protected RecyclerView recyclerView;

	/**
	 * The playlist shown in the list. It can be null until the manager delivers one or the
	 * resource arrays are built.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding activeLoader;
	
	private AudioService audioService;

	/**
	 * Called once binding started in onStart or playTrack completes. It takes the service from the
	 * binder, syncs the controls, shares the playlist with the service and performs the one-time
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder holds a reference to the service, and get() can return null, so later
			// steps check audioService again.
			audioService = (AudioService) ((ServiceBinder)boundService).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

			// An idle service with no tracks is given this playlist without starting it. When it
			// already plays an equal playlist, this screen switches to the service's own instance,
			// so both share the current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
	                    audioService.setAutoStart(false);
	                    
	                    // notify adapter there may be changes in state
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null)
		        	        adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play happens once. An explicit "AutoPlayTrack" index wins, otherwise track
				// 0 plays on a fresh launch while the service is stopped, or paused on another
				// playlist. Both flags are cleared so a reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
                    return;
				}
				else if (autoPlayOnStart) {
					// Example: the service is paused on another screen's playlist, so auto-play
					// starts track 0 here. Paused on this playlist, it leaves playback alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayOnStart = false;
                    return;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;
	
	private boolean cacheServiceBound;
	
	/**
	 * Connection for AudioCacheService, whose bound instance the context-menu cache actions and
	 * CacheSyncTask use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)boundService).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first, then this screen's own cache file is
			// preloaded.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preload("Radio75975_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			activeLoader = null;
		}
	};

	private static boolean enabled = true;
    
    private View trackInfoView;
	/**
	 * -1 until onCreate replaces it with AppNameProvider.getAppNameId; it is later passed to
	 * AppNameProvider.getAppName for share text.
	 */
	int accentColor = -1;
	private int toolbarBackgroundColor;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;
	private boolean needRefreshAction;
	/**
	 * Rotation of the default display at onCreate; -1 if no display was returned.
	 */
	private int lastRotation = -1;
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Last text given to setTrackTitle, kept so it survives recreation and can be compared with
	 * the no-track string.
	 */
	private String statusText;
	/**
	 * True when the track arrays describe a playlist the manager must expand; it enables the
	 * refresh action and the manager's load, save and restart paths.
	 */
	private boolean playlistExpandable;
    
    // toolbar button states
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;

    /**
     * True only on a fresh launch that did not come from the notification; cleared once auto-play
     * has been decided.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The following fields hold the contents of track-info dialog 2 and the item and loader for
     * progress dialog 3; all of them are saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoLoader pendingTask;
    int trackInfoScrollY;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Both hold -1 when no sound-setting request is in progress. The second holds the context-menu
	 * item id, which later serves as the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Last stream URL whose info query failed. Queries to that same URL are skipped. Volatile so a
	 * write made on another thread is seen on the main thread.
	 */
	private volatile String lastBadUrl;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Toggles the time text between visible and invisible each time the timer fires, which makes
	 * the paused position blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView timeCurrentView;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlayerType streamingMode = PlayerType.STREAM;
	private Toast toast = null;  
	
	/**
	 * Refreshes the seek bar and time text from the service position and posts itself again after
	 * 1000 ms for as long as the service reports playing. onStop removes the callbacks from both
	 * views.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the bar is still set to -1
					// and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
			            setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
			            setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
			            setTimeText(TimeFormatter.format(position));
					else
			            setTimeText("0:00");
					
					// Without a seek bar the loop is carried on the time view; this assumes that
					// view was already looked up, as syncPlaybackUi does before posting.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * bindService is called only when both flags are false; they are reset together in onStop,
	 * when unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * Which context-menu actions are offered; the three sound actions start disabled, and share is
	 * enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; dialog removals are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Builds the share text for a track: the title, then any format, channels and frequency in
	 * brackets joined by commas, then the URI for remote items. Example: title "Song", format
	 * "MP3", no channels, frequency "44100", remote URI u gives "Song (MP3, 44100) u". Without a
	 * title, the URI alone is used. The result always passes through the listening_to string.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String s = "";
		String format, channels, freq;
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				boolean hasFormat, hasChannels, hasBitsPerSample;
				
				format = trackInfo.format; hasFormat = (format != null && format.length() > 0);
				channels = trackInfo.channels; hasChannels = (channels != null && channels.length() > 0);
				freq = trackInfo.frequency; hasBitsPerSample = (freq != null && freq.length() > 0);
				
				s = title;

				if (hasFormat || hasChannels || hasBitsPerSample) {
					String qualityString = " (";

					if (hasFormat) {
						qualityString += format;
						if (hasChannels) {
							qualityString += ", " + channels;
							if (hasBitsPerSample)
								qualityString += ", " + freq;
						}
						else if (hasBitsPerSample)
							qualityString += ", " + freq;
					}
					else if (hasChannels) {
						qualityString += channels;
						if (hasBitsPerSample)
							qualityString += ", " + freq;
					}
					else if (hasBitsPerSample)
						qualityString += freq;
					
					qualityString += ")";
					s += qualityString;
				}

				if (trackInfo.isRemote()) {
					if (s.length() > 0)
						s += " ";
					
					s += trackInfo.uri;
				}
			}
			else {
				String filename = trackInfo.uri;
				if (filename != null && filename.length() > 0) {
					s = trackInfo.uri;
				}
			}
		}
		
        return getString(R.string.listening_to, s);
	}

	/**
	 * Maps the sound type codes used in this class (1 ringtone, 2 notification, 4 alarm) to
	 * display names; any other code throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType)
        {
        case 1:
        	return getString(R.string.ringtone);
        case 2:
        	return getString(R.string.notification_sound);
        case 4:
        	return getString(R.string.alarm_sound);
        default:
        	throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
	}
	
	
	/**
	 * Colours the player controls to match the toolbar. A swatch colour of -1 means use the
	 * toolbar theme's text colour, and the secondary colour is a tint of that text colour when the
	 * theme has one.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			textColor = swatchTextColor;

		secondaryTextColor = textColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}
	
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
	
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
	
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Looks the time view up lazily, because the controls come from the ViewStub inflated in
	 * onCreate.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);

	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * The pause button shows only when the caller reports playing and the service is on this
	 * playlist; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean playingThisTrack = (visible && isPlayingThisPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((playingThisTrack) ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((playingThisTrack) ? View.VISIBLE : View.GONE);
	}

	
	@Override
	public final void onItemClick(int index) {
		// A negative index from the adapter means no row; it is ignored.
		if (index < 0)
			return;

		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		// The menu item id carries the track index, and the group id picks the action that
		// onContextItemSelected runs.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone is offered only when the device has telephony.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75975_activity_title);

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
		int resourceId;
		resourceId = R.array.activity_000_classes;
		return getResources().getStringArray(resourceId);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
	 * access was granted, the stored request resumes; otherwise the pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		switch (id)
		{
			// Hands this playlist to the service and asks it to play the playlist's current index,
			// or index 0 when there is no playlist.
			case R.id.play:
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			// When this playlist is playing, the service moves the track. Otherwise only the local
			// cursor moves, and the list is redrawn to show it.
			case R.id.prev:
			{
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    	        adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.next:
			{
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    	        adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE, using the saved preference as the
				// current mode.
				if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (repeatMode)
				{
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
				break;
			}
		}
	}
	

	/**
	 * Runs the context-menu action chosen by group id on the track whose index is the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		
        if (itemId == -1)
        	return super.onContextItemSelected(menuItem);

        boolean handled = true;
		AudioItem item;
        Intent intent = null;

        switch (menuItem.getGroupId()) {
        // Groups 1 to 3 set the track as ringtone, notification sound or alarm. If the app cannot
        // write system settings, the settings screen is requested first, and onActivityResult
        // resumes the request.
        case 1:
        	if (!ringtoneEnabled)
        		break;
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(1, itemId);
				break;
			}
			setRingtoneWithPermission(1, itemId);
        	break;
        case 2:
        	if (!notificationSoundEnabled)
        		break;
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(2, itemId);
				break;
			}
			setRingtoneWithPermission(2, itemId);
			break;
        case 3:
        	if (!alarmSoundEnabled)
        		break;
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(3, itemId);
				break;
			}
			setRingtoneWithPermission(3, itemId);
        	break;
		case 4:
			// Share Track
        	if (!shareEnabled)
        		break;

        	if (playlist != null) {
        		item = playlist.getItem(itemId);
        		if (item != null) {
        			// describeTrack wraps its result in listening_to; the app name fallback covers
        			// the case where that yields an empty string.
        			String text = describeTrack(item);
		            if (text.length() == 0) {
		    			String appName = AppNameProvider.getAppName(this, accentColor);
		            	text = getString(R.string.listening_to, appName);
		            }
		            
    				intent = new Intent(Intent.ACTION_SEND);
    				intent.setType("text/plain");
    				intent.putExtra(Intent.EXTRA_TEXT, text);
        		}
        		else
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	}
        	else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (intent != null)
				startActivity(intent);
			break;
			
		case 6:
			// Get Track Info
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					pendingTrack = item;
					// Opens progress dialog 3; its onPrepareDialog starts the loader for
					// pendingTrack.
					showDialog(3);
				}
			}
			break;

		case 11:
			// Play Cached Track
			if (playlist != null) {
				item = playlist.getItem(itemId);
				// Plays a track after caching it. The play request is wrapped in a PendingIntent
				// that the cache service fires once the download finishes.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so the system
					// does not treat it as the same PendingIntent as an earlier one.
					int playIntentRequestId = IdGenerator.next();

					Playlist loadPlaylist = playlist;
					String trackTitle = item.title; 
					Intent playIntent = new Intent("com.evronor.manele2015.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
		        	if (loadPlaylist != null)
		        		playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", loadPlaylist.id);
		        	playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_MANAGER_PREFIX", Radio75975_PlaylistManager.getPackagePrefix());
		        	if (trackTitle != null && !trackTitle.isEmpty())
		        		playIntent.putExtra("com.evronor.manele2015.extra.TITLE", trackTitle);
		        	// The play intent also carries a PendingIntent that reloads the saved playlist
		        	// file, presumably so the service can rebuild the playlist when it plays the
		        	// track.
		        	Intent loadIntent = Radio75975_PlaylistManager.createLoadIntent(this, "Radio75975_playlist.json");
		        	playIntent.putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		        	
		        	PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentRequestId, playIntent, 0);

					if (autoPlayIntent != null)
					{
						// When the cache service is not bound, the same request goes through a
						// DOWNLOAD intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, autoPlayIntent);
						}
						else {
							Intent intent2 = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				        	intent2.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
				        	intent2.putExtra("com.evronor.manele2015.extra.AUTOPLAY", true);
				        	intent2.putExtra("com.evronor.manele2015.extra.AUTOPLAY_INTENT", autoPlayIntent);
				        	startService(intent2);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download Track
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.downloadFile(item.uri);
					else {
						Intent intent2 = new Intent("com.evronor.manele2015.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			        	intent2.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
			        	intent2.putExtra("com.evronor.manele2015.extra.AUTOPLAY", false);
			        	startService(intent2);
					}
				}
			}
			break;
		case 13:
			// Cancel Download
			if (playlist != null && audioCacheService != null) {
				item = playlist.getItem(itemId);
				if (item != null)
					audioCacheService.cancelDownload(item.uri);
			}
			break;

		case 14:
		case 15:
			// Play / Resume current song
			playTrack(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause current song
			if (audioService != null && playlist != null) {
				boolean itemIsPlaying = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(currentPlaylist);
				if (playingThisPlaylist)
					itemIsPlaying = playlist.isCurrentIndex(itemId);
				
				if (playingThisPlaylist && itemIsPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				else
					intent = null;
			}
			else
				intent = null;
			
			if (intent != null)
				startService(intent);
			break;
		case 17:
			// Stop current song
			if (audioService != null && playlist != null) {
				boolean itemIsPlaying = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(currentPlaylist);
				if (playingThisPlaylist)
					itemIsPlaying = playlist.isCurrentIndex(itemId);
				
				if (playingThisPlaylist && itemIsPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				else
					intent = null;
			}
			else
				intent = null;
			
			if (intent != null)
				startService(intent);
			break;
		case 18:
			// Restart current song
			if (audioService != null && playlist != null) {
				boolean changed = false;
				
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(currentPlaylist);

				// Restarting the current track stops playback and resets its saved progress to 0;
				// for any other track only the progress is reset. Either way the list is redrawn.
				if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}

				if (changed) {
					// update list
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    	        adapter.notifyDataSetChanged();
				}
			}
			break;
        case 19:
        	// Delete File from Cache
			if (this.playlist != null) {
				item = this.playlist.getItem(itemId);
				if (item != null) {
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(item.uri);
					else {
						Intent intent2 = new Intent("com.evronor.manele2015.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			        	intent2.putExtra("com.evronor.manele2015.extra.FROM_URI", item.uri);
			        	startService(intent2);
					}
				}
			}
			break;
        default:
        	handled = super.onContextItemSelected(menuItem);
        	break;
        }
        
        return handled;
	}

	/**
	 * Builds the controls and list, restores saved state, records auto-play intent, and obtains
	 * the playlist from the manager or from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75975_activity_title);
		
		// The controls layout is inflated into the stub at runtime; setInflatedId(-1) is applied
		// before inflating.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View included = stub.inflate();
			if (included == null)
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

		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppNameProvider.getAppNameId(this);

		boolean needsUpdatePlaylist = false;

		if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");

        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A track-info request interrupted by recreation forces a fresh playlist load below,
        	// with a maximum age of 0.
        	if (pendingTrack != null)
        		needsUpdatePlaylist = true;
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
        	
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		
		Intent intent = this.getIntent();
		if (intent != null) {
            // The explicit auto-play index is honoured only on a fresh launch, so recreation does
            // not replay the track.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, its broadcast supplies the playlist,
        // so no new request is made here.
        if (!Radio75975_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75975_track_types, R.array.Radio75975_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0, which asks for a fresh load, whenever a track-info dialog
				// is showing or pending.
				refreshPlaylist((!showingTrackInfo && !needsUpdatePlaylist) ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built at once from the track file, title,
				// description and type arrays, with shuffle from preferences and repeat off.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio75975/radio_playlist_4";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio75975_track_files, R.array.Radio75975_track_titles, R.array.Radio75975_track_descriptions, R.array.Radio75975_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentPlaybackMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshAdapter();
			}
        }
        else {
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio75975_track_types, R.array.Radio75975_track_files);
				if (playlistExpandable)
					needRefreshAction = true;
			}
			
			// Resumes the spinner for an expansion still running from before recreation.
			if (Radio75975_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
        }
		
		// set music player volume controls to affect music player stream only
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();
		
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when it is closed; dialog 3 is the
	 * loading spinner.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog d = null;
	    switch(dialogId)
	    {
	    case 2:
	        {
	            View view = trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    
	            d = new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}}
						)
	                    .create();
	        }
	        break;
	    case 3:
	        {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the loader and drops the dialog so it is
						// rebuilt next time. If no loader is pending, the cancel does nothing
						// here.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}});

	            d = progressDialog;
	        }
	    	break;
        default:
        	d = super.onCreateDialog(dialogId);
        	break;
	    }
	    
	    return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is shown in the toolbar at all times when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
	    	if (shareMenuItem != null) {
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareMenuItem != null) {
	    			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
		}
		else
			menu.removeItem(R.id.share);
	    
		// The refresh item is kept only for expandable playlists. A refresh animation requested
		// before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else {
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

	@Override
	public void onDestroy() {
		// Cancels any running info loader and drops the service reference, so callbacks after
		// destruction find no service.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        case R.id.share:
        	{
	            String text = "";
	            
	            // The share text prefers the service's now-playing text plus the URI of a remote
	            // current item. It falls back to the playlist's current track, then to the app
	            // name.
	            if (audioService != null && audioService.hasTrack()) {
	            	String trackTitle = audioService.getNowPlayingText();
		            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
		            	text = getString(R.string.listening_to, trackTitle);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += item2.uri;
					}
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	text = describeTrack(playlist.getCurrentItem());
	            }

	            if (text.length() == 0) {
	    			String appName = AppNameProvider.getAppName(this, accentColor);
	            	text = getString(R.string.listening_to, appName);
	            }
	            
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
        	}
        	break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshAdapter can restore it when
			// the expanded playlist arrives.
			saveListState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
        // The shuffle items report unhandled after applying the mode, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
	    	setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	handled = false;
        	break;
        case R.id.shuffle_mode_on:
	    	setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	handled = false;
        	break;
        case R.id.repeat_mode_off:
	    	if (playlist != null)
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    	else
	    		handled = false;
            break;
        case R.id.repeat_mode_all:
	    	if (playlist != null)
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    	else
	    		handled = false;
            break;
        case R.id.repeat_mode_single:
	    	if (playlist != null)
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	else
	    		handled = false;
            break;
        case R.id.stop:
	    	if (audioService != null)
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        default:
            handled = false;
            break;
        }

        if (!handled)
        	handled = super.onOptionsItemSelected(item);
        
        return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position and playback state in the activity's preferences each time the
		// screen pauses.
		saveListState();

		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		// Fills the track-info dialog from the trackInfo fields; each section's heading, line and
		// text are hidden when its value is empty.
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			
				View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackHeading != null)
						trackHeading.setVisibility(View.VISIBLE);
					if (trackLine != null)
						trackLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackHeading != null)
						trackHeading.setVisibility(View.GONE);
					if (trackLine != null)
						trackLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				trackHeading = trackInfoView.findViewById(R.id.album_heading);
				trackLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackHeading != null)
						trackHeading.setVisibility(View.VISIBLE);
					if (trackLine != null)
						trackLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackHeading != null)
						trackHeading.setVisibility(View.GONE);
					if (trackLine != null)
						trackLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				trackHeading = trackInfoView.findViewById(R.id.year_heading);
				trackLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackHeading != null)
						trackHeading.setVisibility(View.VISIBLE);
					if (trackLine != null)
						trackLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackHeading != null)
						trackHeading.setVisibility(View.GONE);
					if (trackLine != null)
						trackLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackHeading != null)
						trackHeading.setVisibility(View.VISIBLE);
					if (trackLine != null)
						trackLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackHeading != null)
						trackHeading.setVisibility(View.GONE);
					if (trackLine != null)
						trackLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				trackHeading = trackInfoView.findViewById(R.id.description_heading);
				trackLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackHeading != null)
						trackHeading.setVisibility(View.VISIBLE);
					if (trackLine != null)
						trackLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
						        @Override
								public void run() {
						            scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
					}
				}
				else {
					if (trackHeading != null)
						trackHeading.setVisibility(View.GONE);
					if (trackLine != null)
						trackLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		// Starts the loader that fills the dialog: stream info for live streams, asset info for
		// packaged files, remote info otherwise. Every path ends in showTrackInfo or a posted
		// removeDialog.
		case 3:
			if (pendingTrack != null) {
				final AudioItem item = pendingTrack;
				if (item.type.isLiveStream()) {
					// A stream whose last info query failed is not queried again; the dialog opens
					// with empty stream info.
					if (isNewBadUrl(item.uri)) {
						pendingTrack = item;
						TrackInfoLoader.Listener infoListener = new TrackInfoLoader.Listener() {

							@Override
							public final void onTrackInfoLoaded(
									final StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public final void onError() {
								// The failing stream is remembered, so it is not queried again.
								lastBadUrl = item.uri;
								showTrackInfo(item, StreamInfo.empty());
							}
							
							public final void onCancelled() {
								handler.post(new Runnable() {
									@Override
									public void run()
								    {
										// removeDialog is posted so it runs after the current
										// showDialog call returns, never from inside dialog
										// preparation.
										removeDialog(3);
								    }
								});
							}
						};
						
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrack = item;
					TrackInfoLoader.Listener infoListener = new TrackInfoLoader.Listener() {

						@Override
						public final void onTrackInfoLoaded(
								final StreamInfo info) {
							showTrackInfo(item, info);
						}
						
						public final void onCancelled() {
							handler.post(new Runnable() {
								@Override
								public void run()
							    {
									removeDialog(3);
							    }
							});
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						pendingTask = assetTask;
						try {
							String fileName = item.uri;
							
							// Asset names are prefixed with the playlist's audio folder when one is
							// set; a playlist still loading (null) has none.
							String audioFolder = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" and file "a.mp3" open the asset
							// "audio/a.mp3"; an empty or null folder leaves the name unchanged.
							if (audioFolder != null && !"".equals(audioFolder))
								fileName = audioFolder + "/" + fileName;

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
				            e.printStackTrace();
				            
				            pendingTask = null;
				            pendingTrack = null;
				            
				            if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
								    {
										removeDialog(3);
								    }
								});
				            }
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
					    {
							removeDialog(3);
					    }
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission and map to sound types 1, 2 and 4.
	 * pendingRingtoneType holds the track index here, and the pending fields are cleared for every
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setTrackAsSound(pendingRingtoneType, 1);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setTrackAsSound(pendingRingtoneType, 2);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setTrackAsSound(pendingRingtoneType, 4);
            }
            break;
        }
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On returning to the screen, an expanded playlist is expanded again, and a saved one is
	 * reloaded with a maximum age. Other statuses trigger nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.resume();
	        PlaylistStatus status = Radio75975_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	            return;
			}
	        if (status == PlaylistStatus.SAVED) {
	            refreshPlaylist(86400000L);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

    	return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, refresh and status fields under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    	if (pendingTrack != null)
    		outState.putParcelable("GettingTrackInfo", pendingTrack);

    	outState.putString("LastBad7Html", lastBadUrl);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The scroll offset is read only while the dialog is showing; otherwise the last value is
    	// kept in the field, but it is not written.
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the broadcast receivers; onStop undoes both.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is re-read on each start, so changes made elsewhere apply on
		// return.
		streamingMode = PodcastPreferences.getPlayerType(this);
		
		// Both flags are checked so that a bind still in progress is not requested twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.evronor.manele2015.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
	        IntentFilter filter = new IntentFilter("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.evronor.manele2015.Radio75975.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Covers the case where the service was already bound; a fresh bind syncs again in
		// onServiceConnected.
		syncPlaybackUi();
	}


	/**
	 * Saves the playlist, stops background work, unbinds and unregisters, and resets the UI
	 * timers. onStart rebuilds all of it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
	        // Skipped while the manager is already saving or expanding, so two writes of the same
	        // file do not overlap.
	        if (!Radio75975_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
	        }
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind that is requested but not yet connected is also unbound, so a connection does not
		// arrive after stop.
		if (serviceBound || serviceBindRequested) {
        	unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped, so the next start looks them up again and syncPlaybackUi
		// refreshes the title.
		trackTitleView = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		seekBar = null;

		stopRefreshAnimation();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
		// A background of -1 leaves the controls' background as it is; the text colour is applied
		// in either case.
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarBackgroundColor);
		}
		
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so true is returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager is treated as a device with telephony.
	    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis through; the reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent outboundIntent = new Intent("com.evronor.manele2015.Radio75975.PlaylistManager.action.LOAD", null, this, Radio75975_PlaylistManager.class);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75975_playlist.json");
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(outboundIntent);
	}
	
	/**
	 * Stores an empty playlist shell with this screen's name, modes and owner in the manager's
	 * static slot. The manager then expands it from the resource arrays, saves it, and replies
	 * with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent outboundIntent = new Intent("com.evronor.manele2015.Radio75975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75975_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio75975/radio_playlist_4";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentPlaybackMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();

        Radio75975_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75975_track_files);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75975_track_titles);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75975_track_descriptions);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75975_track_types);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75975_playlist.json");
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(outboundIntent);

		startRefreshAnimation();
	}
	
	/**
	 * If the menu is not created yet, the request is remembered in refreshAnimating and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;  // we can't do anything with the actionbar yet;
									  // delay until later
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshAnimating = false;
	}
	
	protected LinearLayoutManager layoutManager;

	/**
	 * Shows the current playlist in the list, creating the adapter on first use. It restores the
	 * saved scroll position and then settles any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75975);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
	        	adapter.setPlaylist(playlist);
		}
		
		restoreListScroll();
		
		if (playlist != null && audioService != null) {
			// Auto-play here fires only when the service is stopped, or paused on another
			// playlist, so a track already playing on this playlist keeps going. The index is
			// cleared either way.
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
	    			playTrack(autoPlayTrackIndex);
	            }
				autoPlayTrackIndex = -1;
	        }
			else if (autoPlayOnStart) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
	    			playTrack(0);
	            }
			}
			else
				return;
			
			autoPlayOnStart = false;
        }
	}
	
	/**
	 * Pulls title, position and button state from the service; it does nothing unless the service
	 * plays this playlist.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
		    	// The title is set only when the view reference is null, which happens after
		    	// onStop or playTrack clears it.
		    	if (trackTitleView == null)
		    		setTrackTitle(audioService.getNowPlayingText());
		    		
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// brings a freshly loaded playlist in line with the one the audio service is playing
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service already plays a playlist equal to the loaded one, the service's current
		// track is located in the new list. That index and the service's state are copied over
		// before the service is given the new list; a service on a different playlist is left
		// alone.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 2 but its current item is B. B is looked up in
					// the loaded list by item, then by URI; if found at 5, the loaded index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}

					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * The saved preference wins; without one, the playlist's mode, then the service's, then
	 * SEQUENTIAL. An invalid saved name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode currentPlaybackMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
        	if (playlist != null)
        		mode = playlist.shuffleMode;
        	else if (audioService != null)
        		mode = audioService.getShuffleMode();
        	else
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
	}
	
	/**
	 * Selects the index and asks the service to play it. If the service is not bound, it binds
	 * with the same intent; otherwise the controls are synced at once.
	 */
	private void playTrack(int trackIndex) {
		
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        
        // An index the adapter cannot resolve, or a missing service, stops here after the playlist
        // cursor has already moved.
        if (item == null || audioService == null)
        	return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
		
		startService(intent);

		// Cleared so the next syncPlaybackUi call sets the title from the service.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlaybackUi();
	}
	
	/**
	 * Scrolls to the row saved by saveListState, or to the top if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}
	}
	
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible; it is saved as 0.
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstIndex == -1)
			firstIndex = 0;

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putInt("listIndex", firstIndex);
				if (playlist != null) {
					preferenceEditor.putString("playerState", playlist.playbackState.name());
					preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * The playlist goes through the manager's static slot, which must be set before the SAVE
	 * request is started.
	 */
	private void savePlaylist() {
		Intent outboundIntent = new Intent("com.evronor.manele2015.Radio75975.PlaylistManager.action.SAVE", null, this, Radio75975_PlaylistManager.class);
		outboundIntent.putExtra("com.evronor.manele2015.PlaylistManager.extra.FILENAME", "Radio75975_playlist.json");
        Radio75975_PlaylistManager.setLoadedPlaylist(playlist);
		startService(outboundIntent);
	}


	/**
	 * One Toast is reused, so a new message replaces the text of the previous one. Empty or null
	 * messages are not shown.
	 */
	private void showToast(String displayMessage) {
		if (displayMessage == null || displayMessage.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if (toast != null) {
			toast.setText(displayMessage);
			toast.show();
		}
	}
	
	/**
	 * The shuffle mode is applied to this playlist, to the service's playlist and to the
	 * preference read by currentPlaybackMode.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode playlistMode, String message) {
    	if (playlist != null)
    		playlist.shuffleMode = playlistMode;
    	
    	AudioService localAudioService = audioService;
    	Playlist audioServicePlaylist = (localAudioService != null) ? localAudioService.getPlaylist() : null;
    	if (audioServicePlaylist != null)
    		audioServicePlaylist.shuffleMode = playlistMode;
    	
    	SharedPreferences prefs = getPrefs();

    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", playlistMode.name());
	    		editor.commit();
    		}
    	}

    	if (message != null && message.length() > 0)
    		showToast(message);
	}

	/**
	 * The repeat mode is applied to the service and the playlist and stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	// set repeat in audio service
    	if (audioService != null) 
    		audioService.setRepeatMode(repeatMode);
    	
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;

    	SharedPreferences prefs = getPrefs();

    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
    		}
    	}

    	if (message != null && message.length() > 0)
    		showToast(message);
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evronor.manele2015.AudioActivity", 0);
	}

	/**
	 * True only for a non-null URL that differs from the last failing one; null gives false.
	 */
	private boolean isNewBadUrl(String Url) {
		if (Url != null) {
	        if (!Url.equals(lastBadUrl))
	        	return true;
		}
    
		return false;
	}


	/**
	 * Checks in order, each with its own toast: external storage mounted, a playlist, a valid
	 * index, not a live stream, and telephony for a ringtone. The item, folder and type then go to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackInfo = null;
		if (playlist.isValidIndex(trackIndex))
			trackInfo = playlist.getItem(trackIndex);
		
		if (trackInfo == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (trackInfo.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_ITEM", trackInfo);
		ringtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.evronor.manele2015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}

	/**
	 * Runs when a loader finishes. It clears the pending request, then on the handler thread
	 * closes the spinner and fills and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem requestedTrack, final StreamInfo trackResult) {
		pendingTask = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
			    {
					removeDialog(3);
					
					// The result is compared by reference against StreamInfo.empty().
					if (trackResult != null && trackResult != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: title "Radio" and stream title "Song" give "Radio", two line
						// breaks, then "Song"; an empty stream title leaves just "Radio".
						trackInfoTitle = (trackResult.getStreamTitle().length() > 0) ? requestedTrack.title + separator + separator + trackResult.getStreamTitle() : requestedTrack.title;
						String statusHeading = getString((trackResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = statusHeading + separator +
										     getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator +
										     getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
										     getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator + 
	        			    				 getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					else {
						trackInfoTitle = requestedTrack.title;
						trackInfoShoutcast = "";
					}
            	    trackInfoArtist = "";
            	    trackInfoAlbum = "";
            	    trackInfoYear = "";
            	    trackInfoDescription = requestedTrack.description;
				
            	    trackInfoScrollY = 0;
            	    showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(requestedTrack.uri);
			    }
			});
		}
	}

	/**
	 * Stores the request, obtains storage permission if needed, and then sets the sound. Codes 1
	 * to 3 are sent as the permission request code, so onRequestPermissionsResult can map them
	 * back to types 1, 2 and 4.
	 */
	private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms; any other
			// button or a cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio75975.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}});
			}
			else {
				ActivityCompat.requestPermissions(Radio75975.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// With permission already granted the sound is set at once, and the pending fields are
			// cleared.
			switch (requestCode)
			{
			case 1:
				setTrackAsSound(ringtoneType, 1);
				break;
			case 2:
				setTrackAsSound(ringtoneType, 2);
				break;
			case 3:
				setTrackAsSound(ringtoneType, 4);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same listener serves both buttons, so it must tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult uses to resume the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evronor.manele2015"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}});
	}

}
