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

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on its worker thread and reports each outcome
 * as a local broadcast. The status is kept both in a field and in shared preferences, so other
 * components can read it through the static helpers without an instance of the service.
 */
public class Audioplayer_1617782944_601bf21c18_PlaylistManager extends IntentService
{
	// actions handled by this service
	private static final String LOAD = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.action.CANCEL";

	// broadcasts sent by this service
	private static final String PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.broadcast.ERROR";

	// intent extras
	private static final String FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// preferences that hold the status
	private static final String PREFS_FILE = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String PREFIX = "com.LorroNia.baibuli.Audioplayer_1617782944_601bf21c18.PlaylistManager.";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so every LOAD or EXPAND this instance handles after a CANCEL
     * reports cancellation.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The playlist that currently represents the playlist read in from file and possibly
	 * fully-expanded, or the playlist about to be saved to file. The reference is made static
	 * so that it can be accessed without an instance of this service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The object that reads the playlist in from file or writes it to file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The object that fully-expands playlists using the audio files, titles, descriptions
	 * and track types found in the resources.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The current status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1617782944_601bf21c18_PlaylistManager() 
	{
		// This name is given to the worker thread.
		super("Audioplayer_1617782944_601bf21c18_PlaylistManager");
	}
	
	/**
	 * Set the current playlist to the passed in playlist.
	 * @param playlist The object that represents the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Get the object that represents the current playlist.
	 * 
	 * @return The current playlist or null if no playlist exists.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
		// process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// cancel the playlist loading (unless saving) or expanding if they happen
		// to be running.
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null) && (loader.isStarted() || loader.isRunning()))
		{
			// Reached only when not SAVING, so a write to file is never interrupted here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isStarted()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Called when the service is restarted or startService() is called for this
	 * service. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL
			// here lets it reach a running LOAD or EXPAND instead of waiting behind it in the
			// queue.
			if (CANCEL.equals(action))
			{
			    cancelled = true;
				
		        // cancel the loading or expanding if they happen to be
		        // running.
                if (loader != null)
                {
    	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }

	            // the cancel request arrives here synchronously, so stop immediately
	            // rather than waiting for the loader or expander to finish.
    	        stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}		

	/**
	 * Called on the worker thread for each intent passed to startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD.equals(action)) 
			{
				// Set before anything else so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// by default the file may be one day old
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING. Without
				// the extra, maxAgeMillis is 86400000 ms, which is 24 × 60 × 60 × 1000.
				if (!((filename == null) || "".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked before the null test because loadPlaylist also returns null when
					// cancelled, and cancellation must be reported rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
		                // make the current playlist and broadcast that the playlist was 
		                // successfully loaded
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist becomes current before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.a(broadcastIntent);
						}
					}
					else
					{
						// broadcast to any interested party that the playlist could
						// not be loaded.
						final Intent broadcastIntent = new Intent();
						// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reports failure without an exception.
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.a(broadcastIntent);
					}
					
				}
				else
				{
					// broadcast to any interested party that an error occurred while
					// loading the playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// filename may be null here; broadcastError then leaves the FILENAME extra
					// out.
					broadcastError(filename, null);
				}
			} 
			else if (EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist baseFilePlaylist = getCurrentPlaylist();
				
                if (baseFilePlaylist != null)
                {
                    // Captured before expansion so every error broadcast carries the base
                    // playlist's id.
                    final String playlistId = baseFilePlaylist.id;

    				// Every resource-id extra must be supplied: the default 0 is never a valid
    				// resource id, and getStringArray throws Resources.NotFoundException for it.
    				final int audioResId = intent.getIntExtra(FILES_RES_ID, 0);
    				final int titleResId = intent.getIntExtra(TITLES_RES_ID, 0);
    				final int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
    				final int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
    				
    				final String filename = intent.getStringExtra(FILENAME);
    				// A null filename passes this test, so with the flag set savePlaylist is still
    				// called and reports ERROR_SAVING.
    				final boolean saveFileAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
    				
    				Playlist fullyExpandedPlaylist = null;
    				// A CANCEL that arrived before this intent was taken from the queue is
    				// reported without building an expander.
    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, baseFilePlaylist.id);
    				}
    				else if (baseFilePlaylist != null)
    				{
    					final Resources resources = this.getResources();
    					if (resources != null)
    					{
    						expander = new Playlist.PlaylistExpander(baseFilePlaylist.id, baseFilePlaylist.name);
    						if (expander != null)
    						{
    							final String[] audioFiles = resources.getStringArray(audioResId);
    							final String[] titles = resources.getStringArray(titleResId);
    							final String[] descriptions = resources.getStringArray(descriptionResId);
    							final String[] trackTypes = resources.getStringArray(trackTypeResId);
    							
    							// Header fields are copied from the base playlist so the expanded
    							// one keeps its title, creator, description and info.
    							expander.title = baseFilePlaylist.title;
    							expander.creator = baseFilePlaylist.creator;
    							expander.description = baseFilePlaylist.description;
    							expander.info = baseFilePlaylist.info;
    							fullyExpandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).getPlaylist();
    						}
    					}
    				}
    		
    				// Cancellation is checked first, so a cancelled expansion is reported as
    				// CANCELLED_EXPANDING whatever expand returned.
    				if (status == PlaylistStatus.CANCELLED_EXPANDING)
    				{
    					// the cancellation was already reported above
    				}
    				else if ((expander != null) && expander.isCancelled())
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					
    					broadcastError(null, playlistId);
    				}
    				else if (fullyExpandedPlaylist != null)
    				{
    			        // make the current playlist and broadcast that the playlist was 
    			        // successfully expanded
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is told before the expanded playlist replaces the base one
    					// as current.
    					AudioService.onPlaylistExpanded(baseFilePlaylist);
    					
    					if (fullyExpandedPlaylist != null)
    					{
    						final Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						setCurrentPlaylist(fullyExpandedPlaylist);
    						broadcastIntent.putExtra(PLAYLIST_ID, fullyExpandedPlaylist.id);
    						broadcastManager.a(broadcastIntent);
    					}
    					
    					// Saving comes after setCurrentPlaylist, so the expanded playlist is
    					// written; the status then moves from EXPANDED to SAVING and on to SAVED
    					// or ERROR_SAVING.
    					if (saveFileAfterExpanding)
    					{
    						savePlaylist(fullyExpandedPlaylist, filename);
    					}
    				}
    				else
    				{
    					// broadcast to any interested party that an error occurred while
    					// expanding the playlist.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
                }
                else
                {
                	// there is no playlist to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Neither a filename nor an id is known, so the error broadcast carries only
                	// STATUS.
                	broadcastError(null, null);
                }
			}
			else if (SAVE.equals(action))
			{
				// Set before savePlaylist so onDestroy leaves the loader running even while the
				// inputs are checked.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			}
			else if (CANCEL.equals(action))
			{
				// the cancel is handled in onStartCommand().
			}
		}	
	}


	/**
	 * Read the playlist stored in the file represented by the passed in filename.
	 * Return the playlist or null if it could not be read, is too old or the loading
	 * was cancelled.
	 */
   	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
   	{
		// Replaces any previous loader, so CANCEL and onDestroy act on this one.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
		       	
		       	// On cancel or failure the status stays LOADING and null is returned; the caller
		       	// decides what to broadcast.
		       	if (loader.isCancelled() || loader.hasFailed())
		       	{
		       	}
		       	else
		       	{
				   	// a maxAgeMillis of 0 ignores the creationTime and doesn't check
		            // for the age
			       	long age = currentTimeMillis - loader.creationTime;
				   	// A negative age means a creation time in the future and is also stale.
				   	// Example: maxAgeMillis 86400000 with age 90000000 gives STALE; age 3600000
				   	// gives FRESH.
				   	if ((maxAgeMillis > 0) 
		            	&& ((age < 0) || (age > maxAgeMillis)))
		           	{
		           		// the file is too old
		       			setStatus(PlaylistStatus.STALE);
		           	}
		           	else
		           	{		    
		            	playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);

		            	// AudioService learns of the playlist before onHandleIntent makes it
		            	// current.
		            	AudioService.onPlaylistLoaded(playlist);
		           	}
		       	}
			}
    	   	catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
    	   	catch (IOException e) 
    	   	{
    	   		e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	   	}
		}
		
		return playlist;
   	}
   	
	private void savePlaylist(Playlist playlist, String writeFilename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without
		// creating a loader.
		if (!((playlist == null) || (writeFilename == null) || "".equals(writeFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// a new loader writes the passed in playlist to file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
		
			try 
			{
				loader.save(this, writeFilename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(writeFilename);
				
				// Returning here keeps the error path below for failures only.
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		// did not save successfully
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(writeFilename, null);
	}
	
	/**
	 * The field feeds the STATUS extras of broadcasts; the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		putStatusPref(STATUS_KEY, newStatus);
	}

	/**
	 * Write a preference to disk such that the persistence store can be accessed
	 * by all activities running in this application.
	 * 
	 * @param key Key name of the preference to save.
	 * @param value Value to be saved.
	 */
	private void putStatusPref(String key, PlaylistStatus value)
	{
		final SharedPreferences statePrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (statePrefs != null)
		{
			SharedPreferences.Editor editor = statePrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit blocks the worker thread until the value is written.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last persisted status, which keeps its value after the service is gone until
	 * setStatus runs again. valueOf throws IllegalArgumentException if the stored name is no
	 * longer a PlaylistStatus constant, so renaming a constant breaks stored values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_KEY))
		{
			return PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return defaultStatus;
	}

	/**
	 * If a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * If loading a playlist from a file or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * If expanding a playlist or saving a playlist to a file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create the Intent that causes this IntentService to get invoked with the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = 
			new Intent(LOAD, null, context, Audioplayer_1617782944_601bf21c18_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); // don't check to see the age of the file
		
		return intent;
	}
	
	/**
	 * Broadcast information about the results to anyone who may be listening.
	 */		
	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.a(intent);
	}

	/**
	 * Broadcast information about an error to anyone who may be listening.
	 */		
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(STATUS, status.name());
		// Receivers should rely only on STATUS; FILENAME and PLAYLIST_ID may be absent.
		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(intent);
	}
	
	/**
	 * Every action and broadcast name of this service starts with this prefix; the extra keys do
	 * not, as they lack the Audioplayer_1617782944_601bf21c18 part.
	 */
	public static String getActionPrefix() 
	{
		return PREFIX;
	}
}
