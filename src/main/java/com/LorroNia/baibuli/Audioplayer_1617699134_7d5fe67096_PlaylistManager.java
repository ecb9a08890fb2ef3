/*
 * Runs playlist work on an IntentService worker thread. Load intents read a saved playlist and
 * check its age, expand intents build a larger playlist from string-array resources, and save
 * intents write the current playlist to a file. The static currentPlaylist links these steps:
 * expand and save read it, and a successful load or expand replaces it. Each status change is
 * written to private preferences so other components can poll it through getStatus, and each
 * result is reported by a local broadcast. A cancel intent is handled in onStartCommand on the
 * main thread by flagging the running loader or expander.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617699134_7d5fe67096_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent creates and runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives each service instance; it is the playlist that expand and save act
	 * on, and other classes in the package reach it through the two accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617699134_7d5fe67096.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY.
	 */
	public static final String STATUS_PREFS = "com.LorroNia.baibuli.Audioplayer_1617699134_7d5fe67096.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	
	// Broadcasts
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; onHandleIntent checks it after a load finishes and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1617699134_7d5fe67096_PlaylistManager()
	{
		super( "Audioplayer_1617699134_7d5fe67096_PlaylistManager" );
	}
	
	static void setCurrentPlaylist( Playlist theCurrentPlaylist )
	{
		currentPlaylist = theCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so the broadcast helpers can send without a null check.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// A loader whose status is SAVING is left alone, so a save in progress is not flagged as
		// cancelled when the service is destroyed; the expander is cancelled whenever it is
		// pending or running.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker thread is still busy with an earlier intent instead of waiting
		// behind it.
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if ( playlistLoader != null )
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if ( playlistExpander != null )
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day
				final long maxAgeInMillis = intent.getLongExtra( EXTRA_MAX_AGE_IN_MILLISECS, 86400000L );
				
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					final Playlist playlist = loadPlaylist( filename, maxAgeInMillis );
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading but was cancelled meanwhile is reported as an error, not as loaded.
					if ( cancelled || ( ( playlistLoader != null ) && playlistLoader.isCancelled() ) || ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// currentPlaylist is replaced before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, which lets receivers tell an old file from a missing one.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// The static field is copied once, so the rest of this branch works on a single
				// playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if ( oldPlaylist != null )
				{
					final String oldPlaylistId = oldPlaylist.id;
					
					// Each of the four IDs must name a string-array resource; the four arrays are
					// read below and passed together to addTracks.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, oldPlaylist.id );
					}
					else if ( oldPlaylist != null )
					{
						final Resources resources = getResources();
						
						if ( resources != null )
						{
							// The expander starts from the old playlist's id and name and copies
							// its description, category, author and artwork, so the built playlist
							// keeps these and adds the resource tracks.
							playlistExpander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );
							
							if ( playlistExpander != null )
							{
								final String[] tracks = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.artwork = oldPlaylist.artwork;
								newPlaylist = playlistExpander.addTracks( tracks, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// A cancel that arrives while the build runs is reported as
					// CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist keeps
					// the old playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, oldPlaylistId  );
					}
					else if ( newPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						if ( oldPlaylist != null )
						{
							// AudioService is given the old playlist, before currentPlaylist is
							// switched to the new one.
							AudioService.onPlaylistExpanded( oldPlaylist );
						}
						
						if ( newPlaylist != null )
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						
						if ( saveAfterExpanding )
						{
							// The save runs on the same worker thread after the expanded
							// broadcast, so receivers learn of the expansion before the file is
							// written.
							savePlaylist( newPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, oldPlaylistId );
					}
				}
				else
				{
					// There is no current playlist, so no id can be reported.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING inside savePlaylist.
				setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and is not stale;
	 * otherwise it returns null and records the reason in status.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeInMillis )
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if ( playlistLoader != null )
		{
			try
			{
				// The time is taken before load, so the time spent reading the file does not add
				// to the computed age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				
				if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed() )
				{
					final long createdAt = playlistLoader.timestamp;
					final long age = currentTime - createdAt;
					
					// A max age of zero or less turns the check off, as createLoadIntent does. For
					// example, with currentTime 10,000, timestamp 4,000 and max age 5,000, the age
					// is 6,000 and the result is STALE; a timestamp later than currentTime gives a
					// negative age and is also STALE.
					if ( maxAgeInMillis > 0 && ( age < 0 || age > maxAgeInMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = playlistLoader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is notified only for a fresh playlist; onHandleIntent then
						// stores it in currentPlaylist.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( playlistLoader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( final FileNotFoundException e )
			{
				// FileNotFoundException is caught first because it is a subclass of IOException,
				// so a missing file becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reports either PLAYLIST_SAVED or ERROR with the filename. The loader field is replaced by
	 * one that wraps the playlist, and onDestroy leaves that loader alone while status is SAVING.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			
			if ( playlistLoader != null )
			{
				try
				{
					playlistLoader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( filename );
				}
				catch ( final IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}
	
	private void setStatus( final PlaylistStatus newStatus )
	{
		status = newStatus;
		// Each status change is persisted immediately, so components that read the preferences see
		// the latest state.
		saveStatus( STATUS_KEY, status );
	}
	
	private void saveStatus( final String key, final PlaylistStatus status )
	{
		final SharedPreferences preferences = getSharedPreferences( STATUS_PREFS, Context.MODE_PRIVATE );
		
		if ( preferences != null )
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status the service last stored in preferences, or UNKNOWN if nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences( STATUS_PREFS, Context.MODE_PRIVATE );
		
		if ( preferences != null )
		{
			if ( preferences.contains( STATUS_KEY ) )
			{
				status = PlaylistStatus.valueOf( preferences.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return status;
	}
	
	static boolean isExpanding( final ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Requests a load with a max age of 0, which turns off the staleness check, so any file that
	 * loads without failure counts as FRESH.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1617699134_7d5fe67096_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_IN_MILLISECS, 0L );
		return intent;
	}
	
	private void broadcastSaved( final String filename )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	/**
	 * Call this only after status is set, because its name goes into EXTRA_STATUS; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null )
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		
		if ( playlistId != null )
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}		
}
