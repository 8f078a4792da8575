package com.evronor.manele2015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. Each status change is persisted to shared preferences, and results go out as local
 * broadcasts. Cancel requests are handled in onStartCommand on the main thread, so they can reach
 * the loader or expander while onHandleIntent is still busy with an earlier intent.
 */
public class Radio92135_PlaylistManager extends IntentService {
	
	/**
	 * These names are built with getPrefix(), which reads CLASS_NAME. CLASS_NAME is a compile-time
	 * constant, so it is already set when these fields are initialised, even though it is declared
	 * further down.
	 */
	public static final String 
		BROADCAST_PLAYLIST_LOADED = 
			Radio92135_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",

		BROADCAST_PLAYLIST_NOT_LOADED = 
			Radio92135_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		
		BROADCAST_PLAYLIST_EXPANDED =
			Radio92135_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED",

		BROADCAST_PLAYLIST_SAVED =
			Radio92135_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED",

		BROADCAST_ERROR =
			Radio92135_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	public static final String
		ACTION_LOAD =
			Radio92135_PlaylistManager.getPrefix() + "action.LOAD",

		ACTION_EXPAND =
			Radio92135_PlaylistManager.getPrefix() + "action.EXPAND",
			
		ACTION_SAVE =
			Radio92135_PlaylistManager.getPrefix() + "action.SAVE",
		
		ACTION_CANCEL =
			Radio92135_PlaylistManager.getPrefix() + "action.CANCEL";
			
	
	/**
	 * Create an intent for loading the specified playlist.
	 *
	 * @param context
	 * the application context needed for creating the intent.
	 * @param filename
	 * the name (full path) of the playlist file.
	 * @return
	 * the intent.
	 */

	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( Radio92135_PlaylistManager.ACTION_LOAD, null, context, Radio92135_PlaylistManager.class );
		intent.putExtra( Radio92135_PlaylistManager.EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// saved playlist of any age. An intent without this extra falls back to one day.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		
		return intent;		
		
	}
	
	/**
	 * The playlist loader.
	 */
	
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * The playlist expander.
	 */
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Whether the task has been cancelled.
	 */
	
	private volatile boolean cancelled = false;

	/**
	 * Status of playlist loading, expanding and saving.
	 */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The local broadcast manager.
	 */
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * The current playlist.
	 */
	
	private static Playlist currentPlaylist = null;	
	
	/**
	 * Name of the preferences file and prefix of the actions and broadcasts.
	 */
	
	private static final String CLASS_NAME = "com.evronor.manele2015.Radio92135.PlaylistManager";
	
	/**
	 * Class prefix.
	 * 
	 * @return
	 * the class prefix.
	 */
	
	public static String getPrefix() {
		
		// This is called while the static fields above are initialised. That only works because
		// CLASS_NAME is a constant and is inlined.
		return CLASS_NAME + ".";
		
	}	
	
	/**
	 * Extras for starting tasks.
	 */
	
	public static final String 
		EXTRA_FILENAME = 
			"com.evronor.manele2015.PlaylistManager.extra.FILENAME",
			
		EXTRA_FILES_RES_ID = 
			"com.evronor.manele2015.PlaylistManager.extra.FILES_RES_ID",
		
		EXTRA_TITLES_RES_ID = 
			"com.evronor.manele2015.PlaylistManager.extra.TITLES_RES_ID",
			
		EXTRA_DESCRIPTIONS_RES_ID = 
			"com.evronor.manele2015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			
		EXTRA_TRACK_TYPES_RES_ID = 
			"com.evronor.manele2015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							
		EXTRA_PLAYLIST_ID = 
			"com.evronor.manele2015.PlaylistManager.extra.PLAYLIST_ID",	
			
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.evronor.manele2015.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			
		EXTRA_MAX_AGE_MILLISECS = 
			"com.evronor.manele2015.PlaylistManager.extra.MAX_AGE_MILLISECS",
			
		EXTRA_STATUS = 
			"com.evronor.manele2015.PlaylistManager.extra.STATUS";	
	
	/**
	 * Load the saved playlist status.
	 * 
	 * @param context
	 * the application context.
	 * @return
	 * the playlist status.
	 */
	
	static PlaylistStatus loadStatus( ContextWrapper context ) {
		
		// UNKNOWN is the result when the preferences file or the "STATUS" key is absent.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( CLASS_NAME, Context.MODE_PRIVATE );
		
		if ( prefs != null ) {
			if ( prefs.contains( "STATUS" ) ) {
				// valueOf throws IllegalArgumentException for a string that names no
				// PlaylistStatus constant. saveStatus writes status.name(), which always parses.
				result = 
					PlaylistStatus.valueOf( 
						prefs.getString( 
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()
						)					
					); 
			}
		}
		
		return result;
		
	}		
	
	public Radio92135_PlaylistManager() 
	{
		// The name labels the worker thread.
		super( "Radio92135_PlaylistManager" );
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 * the playlist.
	 */
	
	static void setCurrentPlaylist( Playlist playlist ) {
		
		currentPlaylist = playlist;
		
	}
	
	/**
	 * Cancel a running load or expansion of the playlist.
	 */
	
	@Override
	public void onDestroy() {
		
		// A loader is left alone while the status is SAVING, so destroying the service does not
		// mark a save in progress as cancelled.
		if ( 
			this.status != PlaylistStatus.SAVING &&
			this.loader != null && (
				this.loader.isPending() || 
				this.loader.isRunning() 
			)
		) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( 
			this.expander != null && (
				this.expander.isPending() ||
				this.expander.isRunning() 
			)
		) {
			this.expander.cancel();
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Detect when the service is being cancelled.
	 */
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// This runs before the intent is queued, which lets a cancel interrupt work for an earlier
		// intent. Once set, cancelled stays true for this service instance, so every later
		// ACTION_EXPAND it handles reports CANCELLED_EXPANDING.
		if ( 
			intent != null &&
			Radio92135_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() )
		) {
			
			this.cancelled = true;
			
			if ( this.loader != null ) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( this.expander != null ) {
				this.expander.cancel();
			}
			
			this.stopSelf();
			
		}
		
		// Every intent is still queued, the cancel one included; onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
		
	}
	
	/**
	 * Whether a playlist expansion is in progress.
	 * 
	 * @param context
	 * the application context.
	 * @return
	 * true if a playlist expansion is in progress.				
	 */
	
	static boolean isExpanding( ContextWrapper context ) {
		
		// This reads the persisted status, so it needs no running service instance. If the process
		// died mid-task, it reports the last status written.
		return ( loadStatus( context ) == PlaylistStatus.EXPANDING );
		
	}
	
	/**
	 * Whether a playlist is being loaded or expanded.
	 * 
	 * @param context
	 * the application context.
	 * @return
	 * true if a playlist is being loaded or expanded.
	 */
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = loadStatus( context );
		
		return ( 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING 
		);
		
	}	
	
	/**
	 * Whether a playlist is being saved or expanded.
	 * 
	 * @param context
	 * the application context.
	 * @return
	 * true if a playlist is being saved or expanded.
	 */
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = loadStatus( context );
		
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
		
	}	
	
	/**
	 * Get the current playlist.
	 * 
	 * @return
	 * the current playlist.
	 */
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * Broadcast an error together with the current status.
	 * 
	 * @param filename
	 * the playlist filename, or null.
	 * @param playlistId
	 * the playlist id, or null.
	 */
	
	private void sendError( String filename, String playlistId ) {
		
		// EXTRA_STATUS tells receivers which failure happened. The filename and id extras are left
		// out when null.
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, this.status.name() );
		if ( filename != null ) {
			i.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		
		this.broadcastManager.sendBroadcast( i );
			
	}
	
	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 * the playlist filename.
	 * @param maxAgeMilliseconds
	 * the maximum age of the playlist.
	 * @return
	 * the playlist.
	 */
	
	private Playlist loadPlaylist( 
		String filename,
		long maxAgeMilliseconds
	) {
	
		// The result is null on a stale playlist, a cancel, a failure or an I/O error. The status
		// set here tells which, also when the loader reports failed without throwing; a cancel's
		// status is set by the caller.
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if ( this.loader != null ) {
		
			try {
				
				// The time is taken before loading, so the load's own duration does not count
				// toward the playlist's age.
				long timeMillis = System.currentTimeMillis();
				
				this.loader.load( this, filename );
				if ( this.loader.hasFailed() ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
				if (
					!this.loader.isCancelled() && 
					!this.loader.hasFailed() 
				) {
					
					// Check the age of the playlist.
					
					boolean stale = false;
					
					if ( maxAgeMilliseconds > 0 ) {
						// With a max age of 86400000 and a timestamp 25 h old, deltaT is 90000000
						// and the playlist is stale. A negative deltaT, meaning a future
						// timestamp, is stale too. A max age of 0 or less skips the check.
						long deltaT = timeMillis - this.loader.timestamp;
						
						stale = 
							deltaT < 0 || 
							deltaT > maxAgeMilliseconds;
					}
					
					if ( stale ) {
						this.setStatus( PlaylistStatus.STALE );
						playlist = null;
					}			
					else {
						playlist = this.loader.createPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
						
						AudioService.onPlaylistLoaded( playlist );
					}
				}							
	
			}
			catch ( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
			
		}
		
		return playlist;
	
	}
	
	/**
	 * Save a playlist.
	 * 
	 * @param playlist
	 * the playlist.
	 * @param filename
	 * the playlist filename.
	 */
	
	private void savePlaylist( Playlist playlist, String filename ) {
		
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (
			playlist != null &&
			filename != null &&
			!"".equals( filename )
		) {			
	
			this.setStatus( PlaylistStatus.SAVING );
			
			// The new loader replaces the field, so onDestroy checks this one together with the
			// SAVING status.
			this.loader = new Playlist.PlaylistLoader( playlist );

			if ( this.loader == null ) {
				return;
			}			
		
			try {
		
				this.loader.save( this, filename );
				this.setStatus( PlaylistStatus.SAVED );
				
				this.sendPlaylistSaved( filename );
				
				// The return skips the error report below. Only bad arguments or an IOException
				// reach it.
				return;

			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
			
		}
		
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.sendError( filename, null );
		
	}
	
	/**
	 * Set the playlist status.
	 * 
	 * @param status
	 * the playlist status.
	 */
	
	private void setStatus( PlaylistStatus status ) {
	
		// The field and the persisted copy change together, so the static helpers that read
		// preferences see the same status.
		this.status = status;
		this.saveStatus( "STATUS", this.status );	
	
	}
	
	/**
	 * Save the playlist status.
	 * 
	 * @param key
	 * the key.
	 * @param status
	 * the status.
	 */
	
	private void saveStatus( String key, PlaylistStatus status ) {
		
		SharedPreferences prefs = this.getSharedPreferences( CLASS_NAME, Context.MODE_PRIVATE );
		
		if ( prefs != null ) {
			
			SharedPreferences.Editor edit = prefs.edit();		
			
			if ( edit != null ) {
				edit.putString( key, status.name() );
				// commit writes synchronously, so a loadStatus call right after this sees the new
				// value.
				edit.commit();
			}
		
		}		
		
	}
	
	/**
	 * Send a notification when a playlist is saved.
	 * 
	 * @param filename
	 * the file name.
	 */
	
	private void sendPlaylistSaved( String filename ) {
		
		Intent i = new Intent();
		i.setAction( BROADCAST_PLAYLIST_SAVED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		
		this.broadcastManager.sendBroadcast( i );			
		
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		
		if ( intent != null ) {
			
			final String action = intent.getAction();
			
			if ( Radio92135_PlaylistManager.ACTION_LOAD.equals( action ) ) {
				
				this.setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( Radio92135_PlaylistManager.EXTRA_FILENAME );
				// Without this extra the max age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMilli = 
					intent.getLongExtra( 
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L 
					);	
				
				if ( 
					filename == null ||
					"".equals( filename )
				) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.sendError( filename, null );
				}
				else {
				
					Playlist p = this.loadPlaylist( filename, maxAgeMilli );
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if ( 
						this.cancelled || (
							this.loader != null &&
							this.loader.isCancelled()
						) || (
							this.expander != null &&
							this.expander.isCancelled()
						)
					) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.sendError( filename, null );
					}
					else if ( p != null ) {
						
						if ( p != null ) {
							
							Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							
							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							Radio92135_PlaylistManager.currentPlaylist = p;
							i.putExtra( Radio92135_PlaylistManager.EXTRA_FILENAME, filename );
							i.putExtra( Radio92135_PlaylistManager.EXTRA_PLAYLIST_ID, p.id );	
							
							this.broadcastManager.sendBroadcast( i );							
														
						}
						
					}	
					else {
						
						// This covers the stale, not-found and failed cases; EXTRA_STATUS says
						// which.
						Intent i = new Intent();
						i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( EXTRA_STATUS, this.status.name() );
						i.putExtra( EXTRA_FILENAME, filename );
						
						this.broadcastManager.sendBroadcast( i );
						
					}
					
				}
				
			}
			else if ( Radio92135_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
				
				this.setStatus( PlaylistStatus.EXPANDING );
				
				Playlist p = null;	
				
				// Expansion builds on the playlist last loaded, expanded or set. Without one it
				// ends in ERROR_EXPANDING.
				Playlist basePlaylist = Radio92135_PlaylistManager.getCurrentPlaylist();					
				
				if ( basePlaylist != null ) {

					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId =
						intent.getIntExtra( 
								Radio92135_PlaylistManager.EXTRA_FILES_RES_ID, 
								0 
						);	
					
					int titlesResId =
							intent.getIntExtra( 
									Radio92135_PlaylistManager.EXTRA_TITLES_RES_ID, 
									0 
							);	

					int descriptionsResId =
							intent.getIntExtra( 
									Radio92135_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
									0 
							);	
					
					int trackTypesResId =
							intent.getIntExtra( 
									Radio92135_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0 
							);	
				
					String basePlaylistId = basePlaylist.id;
					
					String basePlaylistFilename = 
						intent.getStringExtra( 
							Radio92135_PlaylistManager.EXTRA_FILENAME 
						);
					
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals( basePlaylistFilename ) && (
							intent.getBooleanExtra( 
								Radio92135_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
								false 
							)
						);	
					
					if ( this.cancelled ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.sendError( null, basePlaylist.id );
						return;
					}
					else if ( basePlaylist != null ) {

						Resources res = this.getResources();					
					
						if ( res != null ) {
							
							this.expander = 
								new Playlist.PlaylistExpander( 
									basePlaylist.id,
									basePlaylist.title 
								);
							
							if ( this.expander != null ) {
								
								String[] files = 
									res.getStringArray( filesResId );
			
								String[] titles = 
									res.getStringArray( titlesResId );
			
								String[] descriptions = 
									res.getStringArray( descriptionsResId );
			
								String[] trackTypes = 
									res.getStringArray( trackTypesResId );	
			
								this.expander.title = basePlaylist.title;
								this.expander.author = basePlaylist.author;
								this.expander.description = basePlaylist.description;
								this.expander.imageUrl = basePlaylist.imageUrl;
								
								p = 
									this.expander
										.addTracks( files, titles, descriptions, trackTypes )
											.build();	
									
							}
													
						}
						
					}
					
					// This is checked before p, so a cancel during expansion wins over any result.
					if ( 
						this.expander != null &&
						this.expander.isCancelled()
					) {
						
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.sendError( null, basePlaylistId );
						
						return;
						
					}							
					
					if ( p != null ) {
						this.setStatus( PlaylistStatus.EXPANDED );	
						
						// AudioService gets the expanded playlist.
						AudioService.onPlaylistExpanded( p );
						
						if ( p != null ) {
							
							Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_EXPANDED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The expanded playlist replaces currentPlaylist, so later EXPAND or
							// SAVE intents act on it.
							Radio92135_PlaylistManager.currentPlaylist = p;
							i.putExtra( Radio92135_PlaylistManager.EXTRA_PLAYLIST_ID, p.id );	
							
							this.broadcastManager.sendBroadcast( i );							
														
						}
						
						// The save runs after the broadcast, so receivers see EXPANDED first and
						// then SAVED or an error.
						if ( saveAfterExpanding ) {
							this.savePlaylist( p, basePlaylistFilename );
						}
						
					}
					else {
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.sendError( null, basePlaylistId );
					}
					
				}	
				else {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.sendError( null, null );
				}					
			
			}
			else if ( Radio92135_PlaylistManager.ACTION_SAVE.equals( action ) ) {
				this.setStatus( PlaylistStatus.SAVING );
				
				// This saves whatever currentPlaylist holds at the moment this intent is handled.
				Playlist basePlaylist = Radio92135_PlaylistManager.getCurrentPlaylist();	
				String basePlaylistFilename = 
					intent.getStringExtra( 
						Radio92135_PlaylistManager.EXTRA_FILENAME 
					);
				
				this.savePlaylist( basePlaylist, basePlaylistFilename );
			}
			else if ( Radio92135_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand.
			}			
			
		}
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();

		// The broadcast manager is set here, before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
		
	}	
	
}
