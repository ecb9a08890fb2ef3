/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents, and
 * onHandleIntent runs them one at a time. CANCEL is caught in onStartCommand on the main thread,
 * so it reaches a job that is already running. The last loaded or expanded playlist sits in a
 * static field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist
 * left there. Each setStatus call is also written to private SharedPreferences, so the static
 * getStatus helpers can report progress without a running service.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.LorroNia.baibuli.Playlist.PlaylistExpander;
import com.LorroNia.baibuli.Playlist.PlaylistLoader;
import com.LorroNia.baibuli.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617737565_e4eafedec4_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617737565_e4eafedec4.PlaylistManager.";
	
	private static final String ACTION_LOAD			    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";			
	private static final String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast names add "broadcast." where request actions add "action.", so a broadcast name
	 * can never equal a request action.
	 */
	private static final String BROADCAST_PREFIX            = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED 		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED 	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED 		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR					= BROADCAST_PREFIX + "ERROR";
	
	/**
	 * This prefix differs from ACTION_PREFIX, so receivers must use these constants rather than
	 * build keys from the action prefix.
	 */
	protected static final String EXTRA_PREFIX              = "com.LorroNia.baibuli.PlaylistManager.extra.";						
	public static final String EXTRA_STATUS             	= EXTRA_PREFIX + "STATUS";											
	public static final String EXTRA_FILENAME             	= EXTRA_PREFIX + "FILENAME";											
	/**
	 * EXPAND reads these four ids as string-array resources, and an absent extra gives 0, for
	 * which Resources.getStringArray throws NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";									
	public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";									
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";							
	public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";								
	/**
	 * If absent, LOAD uses 86400000 ms, while createLoadIntent sends 0, which loadPlaylist treats
	 * as no age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";								
	public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";									
	/**
	 * An empty filename turns this off, but a null filename leaves it on, and savePlaylist then
	 * reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX	+ "SAVE_AFTER_EXPANDING";					
	

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance and other code can reach it through the
	 * accessors; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it holds for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcast extras read this field, so each branch calls setStatus before it sends its
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audioplayer_1617737565_e4eafedec4_PlaylistManager()
	{
		super("Audioplayer_1617737565_e4eafedec4_PlaylistManager");
	}

	
	/**
	 * Lets package code seed the playlist used by a later EXPAND or SAVE without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1617737565_e4eafedec4_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// While a save is running, its loader is left alone so the write can finish; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isLoading() || playlistStore.isSaving())
					playlistStore.state = LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent would queue this intent behind the running job;
			// the intent still reaches super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Setting the loader state directly makes the LOAD branch's isCancelled check true
				// once load returns.
				if (playlistStore != null)
					playlistStore.state = LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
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
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty name fails at once, without creating a loader.
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Checked after load returns, so a cancel that arrives mid-load gives
					// CANCELLED_LOADING rather than a NOT_LOADED broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String)null);
						return;
					}

					// Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
					// receivers can tell the causes apart.
					if (playlist == null)
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending because LocalBroadcastManager delivers later, so
						// receivers that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// midway through this expansion.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
				else
				{
					String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before building, so a CANCEL arriving during
							// addTracks can reach it.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] media = resources.getStringArray(filesResId);

								String[] titles = resources.getStringArray(titlesResId);

								String[] descriptions = resources
										.getStringArray(descriptionsResId);

								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the expanded playlist
								// keeps its author, artwork, description and category.
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(media, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel wins even when build returned a playlist: currentPlaylist stays as
					// it was and no save happens.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null,  playlistId);
						return;
					}

					if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the playlist from before expansion, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcaster.sendBroadcast(expandedIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set even when savePlaylist then rejects a null playlist or filename, so the
				// stored status goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}


	// A stored playlist older than maxAgeMillisecs counts as stale; a value of 0 or less means no limit.
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistStore = new PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The age is measured from when the request started. For example, t1 = 10000 with
				// timestamp 4000 and max 5000 gives an age of 6000, which is STALE; a timestamp
				// later than t1 also counts as stale.
				long t1 = System.currentTimeMillis();
				playlistStore.load(this, fileName);

				// Returns without changing status, so it stays LOADING and the caller decides
				// between cancelled and not loaded.
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return null;

				long t2 = playlistStore.timestamp;
				
				if (maxAgeMillisecs <= 0 || ((t1 - t2) >= 0L && (t1 - t2) <= maxAgeMillisecs))
				{
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh playlists, and it runs on the worker
					// thread.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// for NOT_FOUND to be reported.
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


	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so CANCEL can reach this save, while onDestroy skips it because
			// status is SAVING.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null)
				return;

			try
			{
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(fileName);
				// Returning here skips the shared error path below, which every failed check or
				// IOException reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, (String)null);
	}
	
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously on the worker thread, so getStatus called from another
		// component sees each change as soon as this returns.
		saveStatusToPrefs("STATUS", status);
	}


	private void saveStatusToPrefs(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.LorroNia.baibuli.Audioplayer_1617737565_e4eafedec4.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}


	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.LorroNia.baibuli.Audioplayer_1617737565_e4eafedec4.PlaylistManager", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
		// constant, for example after a rename.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));

		return status;
	}


	/**
	 * These read the stored status, so they return whatever was last written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context, String fileName)
	{
		// An explicit intent for this service; max age 0 accepts a stored playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1617737565_e4eafedec4_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	
	private void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	
	/**
	 * Status comes from the field, so callers run setStatus first; the filename and id extras are
	 * left out when null, and receivers get null for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent saveErrorIntent  = new Intent();
		saveErrorIntent.setAction(ACTION_ERROR);
		saveErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			saveErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			saveErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(saveErrorIntent);
	}
}
