/*
 * Runs as a background queue service that loads, expands and saves playlists one request at a time
 * and reports each outcome through local broadcasts. A load reads a stored playlist and rejects it
 * when it is older than the allowed age; on success it becomes the process-wide current playlist.
 * An expand builds a new playlist from the current one plus string-array resources and can save it
 * afterwards, and a save writes the current playlist to a file. Every status change is also
 * written to private preferences so other components can poll it through the static readers, while
 * cancel requests arrive on the main thread and set volatile flags that the worker thread checks
 * once a load or expansion returns.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617700152_71c8584868_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX
		= "com.LorroNia.baibuli.Audioplayer_1617700152_71c8584868.PlaylistManager.";
	private static final String BROADCAST_PREFIX
		= "com.LorroNia.baibuli.Audioplayer_1617700152_71c8584868.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX
		= "com.LorroNia.baibuli.PlaylistManager.";
	
	/**
	 * Status is kept under one key in this preferences file, and readStatus must use the same name
	 * and key to see what setStatus wrote.
	 */
	private static final String PREFS_NAME
	= "com.LorroNia.baibuli.Audioplayer_1617700152_71c8584868.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String PLAYLIST_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Maximum age of a loaded playlist in milliseconds; when absent, onHandleIntent uses one day,
	 * and zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * An expand needs all four of these to name string-array resources, since the default 0 is not
	 * a valid resource ID and getStringArray would throw.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so the playlist outlives this service instance and can be read by other components in
	 * the same process; it is replaced by setCurrentPlaylist and by each successful load or
	 * expansion here.
	 */
	private static Playlist s_currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; this one field holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader m_playlistLoader = null;
	private volatile Playlist.PlaylistExpander m_playlistExpander = null;
	/**
	 * Set by a cancel request and not reset anywhere in this class, so once true every later load
	 * or expand handled by this instance reports as cancelled.
	 */
	private volatile boolean m_cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus, and broadcasts read it so their EXTRA_STATUS
	 * matches what was stored.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager m_localBroadcastManager = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		s_currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return s_currentPlaylist;		
	}
	
	public Audioplayer_1617700152_71c8584868_PlaylistManager()
	{
		super("Audioplayer_1617700152_71c8584868_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through this
		// manager.
		m_localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel all background work; a loader that is saving is left alone.
		if (m_status != PlaylistStatus.SAVING)
		{
			if (m_playlistLoader != null)
			{
				// Only a loader still waiting or working is marked cancelled; a finished one keeps
				// its state.
				if (m_playlistLoader.isPending() || m_playlistLoader.isRunning())
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (m_playlistExpander != null)
		{
			if (m_playlistExpander.isPending() || m_playlistExpander.isRunning())
			{
				m_playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here rather than in onHandleIntent because the worker thread takes
		// intents in order, so a queued cancel would only run after the work it is meant to stop.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				m_cancelled = true;
				if (m_playlistLoader != null)
				{
					m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (m_playlistExpander != null)
				{
					m_playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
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
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the load at once with ERROR_LOADING; the error
				// broadcast carries an empty filename but leaves out a null one.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load is
					// reported as an error with CANCELLED_LOADING rather than as
					// PLAYLIST_NOT_LOADED.
					if (m_cancelled ||
						m_playlistLoader != null && m_playlistLoader.isCancelled() ||
						m_playlistExpander != null && m_playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Without cancellation, a null playlist carries whatever status
						// loadPlaylist set, such as STALE when a one-day limit meets a two-day-old
						// file, or NOT_FOUND.
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, m_status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						m_localBroadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						// Update the current playlist and broadcast the loaded playlist.
						if (playlist != null)
						{
							// Successfully loaded the playlist.
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist sees the new one; the status is
							// already FRESH from loadPlaylist.
							s_currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							m_localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Expansion starts from the playlist last loaded or expanded; with none, the
				// request fails with ERROR_EXPANDING and an error broadcast carrying neither
				// filename nor ID.
				Playlist successorPlaylist = s_currentPlaylist;
				if (successorPlaylist != null)
				{
					String playlistID = successorPlaylist.id;
					
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding
					    = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources resources = null;
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, successorPlaylist.id);
					}
					else if (successorPlaylist == null ||
							 (resources = getResources()) == null)
					{
						// Nothing to expand without a playlist and resources.
					}
					else
					{
						// The expander takes the base playlist's ID and name, and the lines below
						// copy its description, link, author and image, so only the tracks come
						// from the resources.
						this.m_playlistExpander = new Playlist.PlaylistExpander(
							successorPlaylist.id, successorPlaylist.name);
						if (this.m_playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							m_playlistExpander.description = successorPlaylist.description;
							m_playlistExpander.link = successorPlaylist.link;
							m_playlistExpander.author = successorPlaylist.author;
							m_playlistExpander.image = successorPlaylist.image;
							playlist = m_playlistExpander
								.expand(
									files,
									titles,
									descriptions,
									trackTypes)
								.getPlaylist();
						}
					}
					// A cancelled expander wins over any result, so a playlist built before
					// cancellation is discarded.
					if (this.m_playlistExpander != null && this.m_playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						// Successfully expanded the playlist.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told with the base playlist, before the current playlist
						// is replaced below.
						AudioService.onPlaylistExpanded(successorPlaylist);
						
						// Update the current playlist and broadcast the expanded playlist.
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							s_currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							m_localBroadcastManager.sendBroadcast(broadcast);
						}
						// The save writes the expanded playlist and sends its own PLAYLIST_SAVED
						// or error broadcast after PLAYLIST_EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Either the playlist expansion was cancelled or it didn't complete all the way.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no current playlist or no filename the save
				// fails with ERROR_SAVING.
				savePlaylist(s_currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// ACTION_CANCEL is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Each load puts a new loader in the field, so cancel and onDestroy act on the latest one.
		m_playlistLoader = new Playlist.PlaylistLoader();
		if (m_playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from when this request
				// began.
				long timeNow = System.currentTimeMillis();
				
				m_playlistLoader.load(this, filename);
				// For example, a start of 1,000,000,000 and a stored timestamp of 900,000,000 give
				// 100,000,000 ms, which exceeds the one-day limit of 86,400,000.
				long ageMillis = timeNow - m_playlistLoader.timestamp;
				if (m_playlistLoader.isCancelled() || m_playlistLoader.hasFailed())
				{
					// Cancelled or failed: onHandleIntent reports it.
				}
				else
				{
					// A zero limit, as createLoadIntent sends, skips this test; a negative age
					// means the timestamp lies after load start and is treated as stale too.
					if (maxAgeMillis > 0 &&
						(ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Build the Playlist object from the loaded data.
						playlist = m_playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the load before onHandleIntent broadcasts it and
						// replaces the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This narrower catch tells a missing file apart from other read errors, and Java
				// requires it to come before the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Can't read the file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// Only a non-null playlist with a non-empty filename is saved; anything else falls to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null &&
			filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saving loader in m_playlistLoader lets a cancel request reach it, while
			// onDestroy leaves it alone because the status is SAVING.
			m_playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (m_playlistLoader != null)
			{
				try
				{
					m_playlistLoader.save(this, filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * All status changes pass through here, keeping the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences appPrefers
			= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appPrefers != null)
		{
			SharedPreferences.Editor prefsEditor = appPrefers.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so another component reading
				// the status right afterwards sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned while nothing has been stored yet, as before the first request.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefers
			= context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appPrefers != null && appPrefers.contains(PREFS_STATUS))
		{
			result
				= PlaylistStatus.valueOf(
					appPrefers.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the stored status, so they work from any component without a
		// reference to the running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			    status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			    status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Builds an explicit load request with a max age of 0, which turns off the staleness check so
	 * a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent serviceIntent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audioplayer_1617700152_71c8584868_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	private void broadcastSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		m_localBroadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always travels with an error, while filename and playlist ID are added only
		// when non-null.
		broadcast.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);			
		}
		m_localBroadcastManager.sendBroadcast(broadcast);		
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
