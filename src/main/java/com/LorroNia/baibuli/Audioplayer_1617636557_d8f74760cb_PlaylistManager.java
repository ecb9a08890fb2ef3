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
 * Handles LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach work already running. Each status change is
 * written to shared preferences, so other components can read it through getStatus.
 */
public class Audioplayer_1617636557_d8f74760cb_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions.
	 */

	public static String getActionPrefix() {
		// This prefix begins the ACTION_ and BROADCAST_ names below, but not the EXTRA_ names,
		// which use a shorter prefix.
		return "com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.";
	}

	public static final String ACTION_LOAD =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME =
			"com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS =
			"com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
			"com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager.broadcast.ERROR";

	/**
	 * Places in which to store shared preferences.
	 */

	private static final String PREFS_FILE =
			"com.LorroNia.baibuli.Audioplayer_1617636557_d8f74760cb.PlaylistManager";

	/**
	 * The status is stored as the enum name and parsed back with valueOf, so renaming a
	 * PlaylistStatus constant makes an already stored value throw IllegalArgumentException.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Stores the status of playlist loading, expanding, and saving for use
	 * throughout the application.
	 */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Stores the current playlist if we (or another component within this
	 * application) have loaded or expanded one.
	 */

	private static Playlist currentPlaylist = null;

	/**
	 * Handles loading and expanding of playlists.
	 */

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Held in fields so that onDestroy and CANCEL on the main thread can stop work started on the
	 * worker thread; volatile for that cross-thread read.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Indicates that this service has been cancelled.
	 */

	private volatile boolean cancelled;

	/**
	 * Used for local broadcasts.
	 */

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audioplayer_1617636557_d8f74760cb_PlaylistManager() {
		// Name the worker thread (for debugging)
		super(Audioplayer_1617636557_d8f74760cb_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param list
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist list) {
		// Static, so the playlist outlives this service instance and is shared with other classes
		// in the package.
		currentPlaylist = list;
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist, or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside this process; receivers must register with this same
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a running save can
		// finish writing its file. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null
				&& (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here, before queuing, because onHandleIntent would only see CANCEL after the
			// current request finished. The flag is never cleared, so LOAD and EXPAND intents
			// already queued in this instance also end as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel expanding
				if (builder != null) {
					builder.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// CANCEL is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same service, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            Describes the work to be done, and associated data.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Get the intent action
		final String action = intent.getAction();

		// Load a playlist
		if (ACTION_LOAD.equals(action)) {

			// LOADING is stored before the filename is checked, so a missing filename goes
			// straight from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// The default is 86400000 ms, which is 24 × 60 × 60 × 1000. A value of 0 or less turns
			// the age check off; createLoadIntent passes 0.
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// One day by default
			final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Without a filename there is nothing to load
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			// Load the playlist
			final Playlist playlist =
					loadPlaylist(filename, maxAgeMillisecs);

			// If the user cancelled
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled())) {
				// A playlist that did load is discarded here and is not made current.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			// If we have a current playlist 
			if (playlist != null) {

				// Broadcast success loading playlist
				if (playlist != null) {
					// The status stays as loadPlaylist left it (FRESH). This broadcast carries the
					// filename and id, but no status.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME,
							filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

				return;
			}

			// Otherwise broadcast error loading playlist
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS,
					status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME,
					filename);
			broadcastManager.sendBroadcast(notLoadedIntent);

		}

		// Expand a playlist
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Get the current playlist
			final Playlist current = currentPlaylist;
			// The snapshot is read once, so later changes to the static field do not affect this
			// request. Its id tags the error broadcasts below.
			final String currentPlaylistId = current == null ? null
					: current.id;

			// If no playlist is available
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
			// so callers must supply all four.
			final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a filename other than "". A null filename passes this
			// test, and savePlaylist then ends in ERROR_SAVING.
			final boolean save =
					(!"".equals(filename) &&
					 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			final Playlist playlist;

			// If the user cancelled, skip expanding
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				playlist = null;
				return;
			} else {
				// Expand the playlist
				playlist =
						expandPlaylist(current, trackTypesResId, filesResId, titlesResId, descriptionsResId);
			}

			// If the expanding was cancelled
			if (cancelled || (builder != null && builder.isCancelled())) {
				// A cancelled expander reports CANCELLED_EXPANDING even if build() returned a
				// playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);

				return;
			}

			// If we have expanded the playlist
			if (playlist != null) {

				// AudioService is given the playlist as it was before expansion. currentPlaylist
				// is replaced with the expanded one only below.
				setStatus(PlaylistStatus.EXPANDED);

				// Let the audio service know about the expanded playlist
				AudioService.onPlaylistExpanded(current);

				// Broadcast success expanding the playlist
				if (playlist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Save the playlist as requested (and let savePlaylist
				// broadcast any error)
				if (save) {
					// Runs after the EXPANDED broadcast. The status then moves on to SAVING, then
					// to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}

			}

			// Otherwise broadcast error expanding playlist
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(
						null, currentPlaylistId);
			}
		}

		// Save a playlist
		else if (ACTION_SAVE.equals(action)) {
			// Save the current playlist
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. A null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Ignored
		}
	}

	/**
	 * Loads the specified playlist.
	 * 
	 * @param filename
	 *            The filename of the playlist.
	 * @param maxLoaderFileAgeMillisecs
	 *            The maximum age the file is allowed to be.
	 * @return The loaded {@link Playlist} or null if there is an error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoaderFileAgeMillisecs) {
		// Returns null on cancel, failure, a stale file or an I/O error. Cancel leaves the status
		// as LOADING.
		Playlist playlist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			// Load the playlist
			try {
				// Taken before load, so the time spent loading is not counted in the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If we failed to load the playlist
				if (loader.isCancelled()
						|| loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If we need to check if the file is too old
				boolean tooOld = false;
				if (maxLoaderFileAgeMillisecs > 0) {
					// With now = 1000000 and timestamp = 400000, the age is 600000, which is
					// within a one-day limit. A negative age (timestamp in the future) counts as
					// too old.
					final long fileAge = now - loader.timestamp;
					tooOld = fileAge < 0
							|| fileAge > maxLoaderFileAgeMillisecs;
				}

				// If the file is not too old
				if (!tooOld) {
					// AudioService is notified only for a fresh playlist.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException: FileNotFoundException is a subclass,
				// and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Expands the specified playlist using the specified audio file and
	 * localized string resources.
	 * 
	 * @param playlistToExpand
	 *            The playlist to expand.
	 * @param trackTypesResId
	 *            The resource ID specifying the track types for each entry
	 *            in the specified {@link Playlist}.
	 * @param filesResId
	 *            The resource ID specifying the audio file URIs for each
	 *            entry in the specified {@link Playlist}.
	 * @param titlesResId
	 *            The resource ID specifying the titles for each entry in the
	 *            specified {@link Playlist}.
	 * @param descriptionsResId
	 *            The resource ID specifying the descriptions for each entry
	 *            in the specified {@link Playlist}.
	 * @return The {@link Playlist} of expanded items.
	 */
	private Playlist expandPlaylist(final Playlist playlistToExpand,
			final int trackTypesResId, final int filesResId, final int titlesResId,
			final int descriptionsResId) {
		// Returns null only without a source playlist or resources; otherwise it returns whatever
		// build() gives.
		Playlist playlist = null;

		if (playlistToExpand != null) {

			final Resources resources =
					getResources();

			if (resources != null) {
				// Expand the playlist
				builder = new Playlist.PlaylistExpander(
						playlistToExpand.id, playlistToExpand.title);
				if (builder != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions =
							resources.getStringArray(descriptionsResId);
					final String[] trackTypes =
							resources.getStringArray(trackTypesResId);

					// Metadata is carried over from the source; the entries come from the resource
					// arrays.
					builder.description = playlistToExpand.description;
					builder.version = playlistToExpand.version;
					builder.language = playlistToExpand.language;
					builder.date = playlistToExpand.date;

					playlist =
							builder
									.addEntries(files, titles, descriptions, trackTypes)
									.build();
				}
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename of the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Save the current playlist
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {

			// Set again because the EXPAND path reaches this method without the SAVING status that
			// ACTION_SAVE sets.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets CANCEL and onDestroy see this save's loader; onDestroy
			// leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current playlist status and saves it to shared preferences for
	 * global access across the application.
	 * 
	 * @param status
	 *            The current playlist status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Saves the current playlist status on shared preferences for global access
	 * across the application.
	 * 
	 * @param key
	 *            The shared preferences key.
	 * @param status
	 *            The current playlist status.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously. All callers run on the worker thread, so the main
				// thread is not blocked.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the current playlist status.
	 * 
	 * @param context
	 *            The current application context.
	 * @return The current playlist status.
	 */
	static PlaylistStatus getStatus(
			final ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored; valueOf throws if a stored name is not in
		// PlaylistStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Get the expanding status.
	 * 
	 * @param context
	 *            The current application context.
	 * @return True if this service is expanding a playlist; false otherwise.
	 */
	static boolean isExpanding(
			final ContextWrapper context) {
		// Reads the stored value, not the live service, so a status such as EXPANDING persists if
		// the process dies mid-task, until the next setStatus.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the loading or expanding status.
	 * 
	 * @param context
	 *            The current application context.
	 * @return True if this service is loading or expanding a playlist; false
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the saving or expanding status.
	 * 
	 * @param context
	 *            The current application context.
	 * @return True if this service is saving or expanding a playlist; false
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(
			final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent for calling {@link Audioplayer_1617636557_d8f74760cb_PlaylistManager}.
	 * 
	 * @param context
	 *            The current application or activity context.
	 * @param filePath
	 *            The playlist filename path.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filePath) {
		Intent svcIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1617636557_d8f74760cb_PlaylistManager.class);
		svcIntent.putExtra(EXTRA_FILENAME, filePath);
		svcIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return svcIntent;
	}

	/**
	 * Broadcast that the playlist has been saved.
	 * 
	 * @param filename
	 *            The filename to which the playlist was saved.
	 */
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Broadcast specified error.
	 * 
	 * @param filename
	 *            The filename to which the error is related.
	 * @param playlistId
	 *            The playlist to which the error is related.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
