/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved file and, if it is
 * recent enough, stores it in the static currentPlaylist. An expand takes that playlist, fills it
 * out from four string-array resources and can then save it; a save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus both in memory and in shared preferences, so other
 * components can read it through the static getStatus helpers. A cancel request is caught in
 * onStartCommand on the main thread and flags the loader and expander used by the intent being
 * handled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist operations on a worker thread.
 * Sends an intent upon completion.
 * 
 * @see IntentService
 */
public class Audioplayer_1617739602_92d2dbe401_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names; with its trailing dot cut off it also
	 * names the preferences file.
	 */
	private static final String actionPrefix = "com.LorroNia.baibuli.Audioplayer_1617739602_92d2dbe401.PlaylistManager.";

	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	/** Extras use a shorter prefix than the actions and broadcasts. */
	public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

	/** Current playlist. */
	private static Playlist currentPlaylist;

	/** Status */
	private static final String PREFS_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * In-memory copy of the last status; broadcastError reads it, so setStatus must run before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** For communicating with other components */
	private LocalBroadcastManager broadcastManager;

	/** The loader used */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander is used */
	private volatile Playlist.PlaylistExpander expander;

	/** Was the operation cancelled? */
	private volatile boolean cancelled;


	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_1617739602_92d2dbe401_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1617739602_92d2dbe401_PlaylistManager");
	}


	/*
	 * ================================================================================================================
	 * Overrides
	 * ================================================================================================================
	 */

	@Override
	public void onCreate() {
		super.onCreate();

		// Set up before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops unfinished work when the service is destroyed, but leaves the loader alone while the
	 * status is SAVING, so a save started by savePlaylist is not cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader if has not finished saving, and loading or saving is in process
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Cancel expanding if expanding is in process
		if (expander != null && (expander.isStarted() || expander.isExpanding()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel can reach the loader or expander of the intent the worker is busy with.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Read by the load and expand branches of onHandleIntent once their work has run.
				cancelled = true;

				// Cancel loader if operation in process
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Cancel expanding if expanding is in process
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * ================================================================================================================
	 * Method overrides
	 * ================================================================================================================
	 */

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load a saved playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent sends 0 instead, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of three cancel signals counts: the service flag, the loader's state
					// or the expander's state.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// Broadcast success
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before sending, so a receiver that
								// calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast failure
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, for example STALE or NOT_FOUND,
							// tells receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Was cancelled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					}
				} else {
					// Failure to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename, without calling loadPlaylist.
					broadcastError(filename, (String) null);
				}
			}

			// Expand a playlist with information from resource files and optionally save it
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// The static field is read once so this branch works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Gather info
					final String playlistId = playlist.id;
					// A missing resource extra defaults to 0, which is not a valid resource id, so
					// callers must send all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs EXTRA_SAVE_AFTER_EXPANDING true and a filename other than
					// empty; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Was cancelled before expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
					}
					// Expand playlist
					else if (playlist != null) {
						final Resources r = getResources();

						// Get the string arrays in the resource files
						if (r != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it; the
							// server URLs, cpid and siteId are copied from the source playlist
							// before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.versionNumber);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.fallbackServerUrl = playlist.fallbackServerUrl;
								expander.albumArtFallbackServerUrl = playlist.albumArtFallbackServerUrl;
								expander.cpid = playlist.cpid;
								expander.siteId = playlist.siteId;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Was cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}

					// Playlist is successfully expanded
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist to the background service
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// Broadcast success
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save enhanced playlist
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
					}

					// Failed to expand
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}

				// Failed to expand
				else {
					// No current playlist: nothing was loaded or set through setCurrentPlaylist
					// before this request.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}

			// Save the current playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}


	/**
	 * Writes the status to memory and to preferences, so getStatus in other components sees each
	 * step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus newStatus) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			final SharedPreferences.Editor sharedPrefsEditor = preferences.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(statusKey, newStatus.name());
				// commit writes before returning, so the status is stored before the next step or
				// broadcast.
				sharedPrefsEditor.commit();
			}
		}
	}


	/*
	 * ================================================================================================================
	 * Private methods
	 * ================================================================================================================
	 */

	/**
	 * Load locally a saved playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in the field so a cancel or onDestroy can set its state to CANCELLED during the
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long nowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the one-day limit of 86,400,000 ms, a playlist stamped one hour earlier
					// has age 3,600,000 and is FRESH, one stamped two days earlier is STALE, and a
					// stamp later than now gives a negative age and is STALE unless the limit is 0
					// or less.
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// A non-positive maximum age accepts any saved playlist
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Set newly loaded playlist to be background service
						// playlist
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Success returns early; a null playlist, a null or empty filename or an IOException all
		// fall through to the failure steps below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// A loader built around the playlist does the writing; it is stored in the field,
			// where onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}


	/*
	 * ================================================================================================================
	 * Static methods
	 * ================================================================================================================
	 */

	/**
	 * Retrieve last known status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Stored values are enum names written by setStatus, so valueOf maps them back.
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Is there an ongoing expansion operation?
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is there an ongoing loading operation?
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is there an ongoing saving operation?
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		// EXPANDING counts as saving too, since an expand request may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * currentPlaylist is static, so every instance shares it and other components can set it
	 * before sending ACTION_EXPAND or ACTION_SAVE.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Builds an ACTION_LOAD intent aimed at this service with max age 0, so a saved playlist of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1617739602_92d2dbe401_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return i;
	}


	/*
	 * ================================================================================================================
	 * Broadcasts
	 * ================================================================================================================
	 */

	/**
	 * Notify that the playlist was saved.
	 */
	private void broadcastSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcast an error along with the current status.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which operation failed and why; callers
		// set the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
}
