package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background. The current state is kept
 * in the shared preferences, so callers can check it with isLoadingOrExpanding and
 * similar methods; results are sent as local broadcasts.
 */

public class Audioplayer_1617643193_7c27626262_PlaylistManager extends IntentService
{	// Services
	
	/**
	 * Set in onCreate. Every broadcast in this class goes through it, so none can be sent before
	 * the service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Constants
	
	private static final String PREFERENCES_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617643193_7c27626262.PlaylistManager";
	/**
	 * This key holds the status name. getStatus reads it back with PlaylistStatus.valueOf, so
	 * renaming an enum constant makes a stored old name throw there.
	 */
	private static final String STATUS = "STATUS";

	// State
	
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand cancels from the main thread while onHandleIntent runs on
	 * the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last stored status. broadcastError reports this field, so call setStatus before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true. A later LOAD or EXPAND handled by the same service instance still
	 * sees it.
	 */
	private volatile boolean cancelled;

	// Prefix of the action and broadcast names
	private static final String PREFIX = getActionPrefix();
	/**
	 * Public so receivers can build the broadcast action names, for example getActionPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.LorroNia.baibuli.Audioplayer_1617643193_7c27626262.PlaylistManager.";
	}

	// Actions
	//
	//	ACTION_CANCEL stops the running operation.
	//	ACTION_LOAD requires a FILENAME to load the playlist from.
	//	ACTION_EXPAND expands the current playlist from the given resources.
	//	ACTION_SAVE requires a FILENAME to save the current playlist to.
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = PREFIX + "action.SAVE";

	// Extras bundle
	// ------------------------------------------------------------

	// The file the playlist is loaded from or saved to
	static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";

	// What playlist are we working with
	static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";

	// Status of the operation
	static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
		
	// Maximum age of a loaded playlist before it counts as stale
	static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	
	// Whether to save the playlist to FILENAME after expanding it
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	// What resource item contains the list of filenames for expanding a playlist
	static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	
	// What resource item contains the list of titles for expanding a playlist
	static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	
	// What resource item contains the list of descriptions for expanding a playlist
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// What resource item contains the list of track types for expanding a playlist
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Constructors
	// ------------------------------------------------------------
	
	public Audioplayer_1617643193_7c27626262_PlaylistManager() {
		super(Audioplayer_1617643193_7c27626262_PlaylistManager.class.getSimpleName());
	}

	// Property accessors
	// ------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives the service instance. EXPAND and SAVE always work on
		// whatever is set here.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored preference rather than the status field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	// Service intents
	// ------------------------------------------------------------	

	// Creates an intent that loads the playlist from the given file, whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
									Audioplayer_1617643193_7c27626262_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// FRESH_AGE_MILLISECS would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	// Lifecycle
	// ------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// The service has no usable context until onCreate, so the manager cannot be fetched in a
		// field initializer.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
 
    @Override
    public void onDestroy() {
    	
    	// A running save is left to finish
    	if (status != PlaylistStatus.SAVING)
    	{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// Only pending or running work is cancelled, so a finished loader keeps its
					// state for later isCancelled checks.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
        super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
		{
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// Cancel here, since onHandleIntent only runs after the current operation
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
			this.stopSelf();
		}
		// The CANCEL intent is still queued here. onHandleIntent reaches its empty CANCEL branch
		// only after the current operation ends.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a LOAD intent lacks the max-age extra.
	 */
	private static final long FRESH_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction(); 
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);	
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_AGE_MILLISECS);
				// Fails before any loader is created. A null filename is left out of the error
				// broadcast, while an empty one is sent.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = 
						this.loadPlaylist(filename, maxAgeMillis);
				// The expander is checked too, so an earlier cancelled expansion on this instance
				// also makes this load report cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null)
					{
						// Send a message to the activity that the playlist was not loaded.
						Intent notification = new Intent();
						notification.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					    notification.addCategory(Intent.CATEGORY_DEFAULT);
					    notification.putExtra(EXTRA_STATUS, status.name());
					    notification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(notification);
					} else {
						if (playlist != null)
						{
							// Send a message to the activity that the playlist has been loaded.
							Intent notification = new Intent();
							notification.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
						    notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers can read the playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
						    notification.putExtra(EXTRA_FILENAME, filename);
						    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(notification);
						}
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field. Its id is taken here so every error broadcast
				// names the playlist being expanded.
				Playlist original = currentPlaylist;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				// All four ids are required. A missing extra gives 0, which is no valid resource
				// id, so getStringArray throws.
				int filesResId =			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);									
				String filename =			intent.getStringExtra(EXTRA_FILENAME); 
			    // A null filename passes this test. savePlaylist then rejects it and reports
			    // ERROR_SAVING.
			    boolean saveAfterExpanding =!"".equals(filename)
									   		 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					playlist = null;
					return;
				} else if (original != null) {
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null)
						{
							String[] files =        resources.getStringArray(filesResId);
							String[] titles =       resources.getStringArray(titlesResId); 
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes =   resources.getStringArray(trackTypesResId);
							// Copies the original's metadata. The id and name already went to the
							// constructor.
							expander.description = original.description;
							expander.version = original.version;
							expander.creator = original.creator;
							expander.category = original.category;
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand(); // Expand!
						} else
							playlist = null;
					} else
						playlist = null;
				} else
					playlist = null;
				// A cancel arriving during expand() is seen here. No EXPANDED broadcast is sent,
				// and currentPlaylist keeps the original.
				if ((expander != null) && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the original playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) 
						{
							// Send a message to the activity that the playlist has been expanded.
							Intent notification = new Intent();
							notification.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						    notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
						    notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(notification);
						}
						if (saveAfterExpanding)
						{
							// The final status is then SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	// Loads the playlist from the given file and sets the status accordingly.
	// Returns null if the playlist is stale, not found or could not be loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try
		{
			// Taken before loading, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled())
			{
				// Cancelled: nothing to return
			} else if (loader.hasFailed()) {
				// Failed: nothing to return
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms ago is
				// STALE. A maxAgeMillis of 0 or less accepts any age.
				long age = (now - loader.timestamp);
				// A playlist from the future counts as stale too
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);	
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so its catch must stay first for
			// NOT_FOUND to be reported.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL arriving now marks this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a message to the activity that the file has been saved.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS, status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{	
				editor.putString(key, status.name());
				// commit writes synchronously. That blocks only the worker thread, and the value
				// is stored before any broadcast that follows.
				editor.commit();    	
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent notification = new Intent();
		notification.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
	    notification.addCategory(Intent.CATEGORY_DEFAULT);
	    notification.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(notification);
	}
	private void broadcastError(String filename, String playlistId) {
		// Send a message to the activity with the current (error) status.
		Intent notification = new Intent();
		notification.setAction(PREFIX + "broadcast.ERROR");
	    notification.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sends the current status field. Filename and playlist id are added only when not null.
	    notification.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	notification.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcastManager.a(notification);
	}
}
