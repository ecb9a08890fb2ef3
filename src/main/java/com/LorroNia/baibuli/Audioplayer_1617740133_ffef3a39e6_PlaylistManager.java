/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and announces
 * each outcome as a LocalBroadcastManager broadcast. onHandleIntent dispatches on the intent
 * action. loadPlaylist and savePlaylist do the file work through Playlist.PlaylistLoader, and the
 * send methods report results. Every stage is recorded by setStatus in a volatile field and in a
 * private SharedPreferences file, which init and the is helpers read back. The static
 * currentPlaylist is filled by a successful load or expansion, or by setCurrentPlaylist, and
 * expansion and saving read it, so one of those must happen first.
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

public class Audioplayer_1617740133_ffef3a39e6_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names use PACKAGE_NAME as their prefix, while extra keys use the
	 * shorter EXTRA_PACKAGE_NAME, so the two kinds of key never share a prefix.
	 */
	private static final String PACKAGE_NAME = "com.LorroNia.baibuli.Audioplayer_1617740133_ffef3a39e6";
	private static final String EXTRA_PACKAGE_NAME = "com.LorroNia.baibuli";
	/**
	 * Ends with a dot so callers can append a name to it; getPackagePrefix returns it.
	 */
	public static final String PACKAGE_ID = "com.LorroNia.baibuli.Audioplayer_1617740133_ffef3a39e6.PlaylistManager.";
	
	public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with the rest of the process
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The status is stored as an enum name under this key; init reads it back with valueOf.
	 */
	private static final String STATUS_PREF = "STATUS";
	private static final String PREFS_FILE = "com.LorroNia.baibuli.Audioplayer_1617740133_ffef3a39e6.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and write this state on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later load or expansion handled by this same instance takes
	 * its cancelled branch.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields rather than locals so the main-thread cancel paths can reach the loader or
	 * expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1617740133_ffef3a39e6_PlaylistManager()
	{
		// The string names the worker thread.
		super("Audioplayer_1617740133_ffef3a39e6_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every send method uses it without a
		// null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel a load that is still running (unless a save is in progress) and any running expansion.
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here so that it takes effect while onHandleIntent() is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// stopSelf ends the service, which runs onDestroy and its own cancellation checks.
			stopSelf();
		}
		
		// The cancel intent is still queued for onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Written to preferences before any work starts, so isLoadingOrExpanding reports
				// LOADING while the file is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default to 24 hours if the caller doesn't specify a maximum age. Passing in 0 means "load it no matter how old it is".
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				
				// A null or empty filename never creates a loader; the error broadcast carries
				// status ERROR_LOADING.
				if (filename != null && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				// The expander field can hold one from an earlier expansion, so a cancelled
				// expansion in this instance also makes a later load report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else if (playlist != null)
					sendPlaylist(playlist, filename);
				else
					sendNoPlaylist(filename, null);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A local copy is used so that a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				final Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				
				playlistId = oldPlaylist.id;
				
				// Each of the four ids must name a string array resource; getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If the flag is set, save becomes true
				// and savePlaylist then reports ERROR_SAVING.
				final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null)
				{
					final Resources res = getResources();
					
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist keeps the old playlist's mode, flags, filter
							// and order.
							expander.mode = oldPlaylist.mode;
							expander.flags = oldPlaylist.flags;
							expander.filter = oldPlaylist.filter;
							expander.order = oldPlaylist.order;

							// Blocks the worker thread; expander.cancel() from the main thread is
							// the only way to interrupt it.
							playlist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
						}
					}
				}
				
				// Cancellation wins even when expand() returned a playlist.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist; sendExpandedPlaylist then replaces
					// currentPlaylist with the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					sendExpandedPlaylist(playlist);
					
					// Saving happens after the expanded broadcast, so the stored status moves on
					// from EXPANDED to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist falls through to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// We've already done this work in onStartCommand() so do nothing here and leave the current status alone.
			}
		}
	}
	
	// ========================================================
	// =              LOAD AND SAVE PLAYLISTS                 =
	// ========================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Replacing the field makes a cancel that arrives during the load target this loader.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null)
		{
			try
			{
				// Age is measured from before the load. For example, with maxAgeMillis 86,400,000
				// and a timestamp 90,000,000 ms before now, the age exceeds the limit, the status
				// becomes STALE and null is returned; a timestamp in the future (negative age) is
				// also STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader is cancelled, null is returned and the status stays LOADING. If it
				// failed, null is returned and the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long ageMillis = now - loader.timestamp;
				
					// If maxAgeMillis is 0, the Playlist is treated as fresh no matter how old it is.
					if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService is told here, but currentPlaylist is set only later, in
						// sendPlaylist, and only if the load was not cancelled.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the shared loader field, which is why onDestroy checks for SAVING
			// before it cancels the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				// Returning here skips the fallback below; a null playlist, a null or empty
				// filename and an IOException all reach ERROR_SAVING.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	
	// ========================================================
	// =                 ALL BROADCAST METHODS                =
	// ========================================================

	private void sendPlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only when a loaded playlist is actually broadcast, so stale,
			// failed or cancelled loads leave it unchanged.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendNoPlaylist(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendExpandedPlaylist(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so every caller sets it with setStatus before calling
		// here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ========================================================
	// =                 STATUS READ/WRITE                    =
	// ========================================================

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit() writes synchronously on the worker thread, so the stored value is in place
		// before the broadcast that follows.
		putPref(STATUS_PREF, newStatus);
	}

	private void putPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	
	// ========================================================
	// =              PUBLIC CONVENIENCE METHODS              =
	// ========================================================
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Returns the status that the service stored the last time it was run.
	static PlaylistStatus init(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored value rather than the service's field, so it gives the last status
		// written even after the service has stopped.
		return init(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = init(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = init(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent load(Context context, String filename)
	{
		// The caller must pass the intent to startService. A max age of 0 makes the file load
		// however old it is.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617740133_ffef3a39e6_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_ID;
	}
}
