/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. onHandleIntent dispatches on the intent action, reports each outcome as a local
 * broadcast, and records every step as a PlaylistStatus in SharedPreferences so other components
 * can poll it through getStatus. A loaded or expanded playlist is handed over through the static
 * currentPlaylist field, while the broadcast carries only the filename and playlist id. Cancel
 * requests are caught in onStartCommand on the main thread and marked on the shared loader and
 * expander, so the worker thread drops its result. Expanding works only on a playlist that an
 * earlier load or setCurrentPlaylist already placed in currentPlaylist.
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

public class Audioplayer_1617783597_38719d40e0_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.LorroNia.baibuli.Audioplayer_1617783597_38719d40e0.PlaylistManager.";

	// Intent actions:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts to the app:
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras:
	private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Constants for SharedPreferences:
	private static final String PREFS_NAME =
			"com.LorroNia.baibuli.Audioplayer_1617783597_38719d40e0.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared between the service and the app. The broadcast methods set it before sending, so a
	 * receiver can read the new playlist through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These four fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives it holds for every later intent this
	 * instance handles.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1617783597_38719d40e0_PlaylistManager()
	{
		super("Audioplayer_1617783597_38719d40e0_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The save path reuses the loader field, so skipping the loader while SAVING lets a write
		// that has already started run to completion.
		if (status != PlaylistStatus.SAVING)		// Once started saving, don't cancel.
		{
			if (loader != null)
			{
				if (loader.isStarted() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// Cancel loader.
			}
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
			expander.cancel();				// "Cancel" expander.

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs intents one after another, so a cancel
			// queued there would only run after the load or expand it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;			// Mark as cancelled.
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// Cancel loader.
				if (expander != null)
					expander.cancel();										// "Cancel" expander.

				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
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
				final String filename = intent.getStringExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing. createLoadIntent
				// always passes 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);		// Stale files are more than 1 day old.
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel routes wins over the result and overrides the status
					// loadPlaylist left behind.
					if (!cancelled &&
					    ((loader == null) || !loader.isCancelled()) &&				// Check not cancelled.
					    ((expander == null) || !expander.isCancelled()))
					{
						// Notify app.
						if (playlist != null)
						{
							// Notify Audioplayer that playlist is loaded.
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							// Notify Audioplayer that playlist is not loaded.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist. It should already have been loaded.
				// If it wasn't loaded, we cannot expand it, and we return an error.
				final Playlist currentPlaylist = this.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					Playlist expanded = null;

					// Fields to build expanded playlist that are not copied from the existing playlist:
					final int filesResId = intent.getIntExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says. A null filename
					// gets through here, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanded =
							("".equals(filename) ? false :
								intent.getBooleanExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion began means no expander is created at
					// all.
					if (cancelled)
					{
						expanded = null;		// Discard expanded playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else
					{
						expanded = null;
						if (currentPlaylist != null)
						{
							final Resources resources = getResources();		// To get resources from app.
							if (resources != null)
							{
								// Stored in the field rather than a local variable so that
								// onStartCommand and onDestroy can cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.title);

								if (expander != null)
								{
									// Get parallel arrays from resources.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copy some fields from the original playlist to the expanded one.
									expander.trackIndex = currentPlaylist.trackIndex;
									expander.shuffle = currentPlaylist.shuffle;
									expander.trackPosition = currentPlaylist.trackPosition;
									expander.repeat = currentPlaylist.repeat;

									expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}

					// A cancel during expand takes precedence even when a playlist was produced.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						// Notify other service that old, unexpanded playlist is replaced.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the replaced playlist before the app gets the
						// expanded one.
						AudioService.playlistReplaced(currentPlaylist);

						// Notify Audioplayer that playlist is expanded.
						broadcastPlaylistExpanded(expanded);
	
						// Saving runs after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanded)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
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
				// If no playlist has been loaded this is null, and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audioplayer_1617783597_38719d40e0_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded uncancelled and fresh, otherwise null, and leaves
	 * the reason in status. The new loader goes into the field so a cancel can reach it during
	 * load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so age is measured from the time of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
	
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					final long age = (now - loader.savedTime);		// Age of file.
					// Example: maxAge 86,400,000 with the file saved 25 hours earlier gives age
					// 90,000,000, which is STALE. A negative age, meaning the saved time lies in
					// the future, is also STALE. With maxAge 0 every file counts as fresh.
					if ((maxAgeMillisecs > 0) &&
						((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(playlist);
					}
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

	/**
	 * Success broadcasts SAVED and returns early. Invalid arguments and write failures both fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy relies on the SAVING status, not on this
			// object, to leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Fall through to broadcastError() below.
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
	 * a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String keyName, final PlaylistStatus status)
	{
		// Save status for later queries from Audioplayer app.
		final SharedPreferences preferences =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the value written by saveStatus. Returns UNKNOWN when the service has never stored a
	 * status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read status saved by the service.
		final SharedPreferences preferences =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they reflect the service's latest step even from
	 * another component.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent =
				new Intent(ACTION_LOAD, null, context,
						Audioplayer_1617783597_38719d40e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// Infinity.
		return intent;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcasts to the app:

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename)
	{
		// Nothing is sent for a null playlist.
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is passed through a static field, not in Extras.
			setCurrentPlaylist(playlist);							// Data for Audioplayer.
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why the playlist was not loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is passed through a static field, not in Extras.
			setCurrentPlaylist(playlist);							// Data for Audioplayer.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always included. The filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Exposes the shared prefix so other code can build or match these action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
