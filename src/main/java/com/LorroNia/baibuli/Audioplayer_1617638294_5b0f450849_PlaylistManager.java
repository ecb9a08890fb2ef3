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
 * An {@link IntentService} subclass for handling large playlists in the
 * background.
 * <p>
 *
 * An operation involving a playlist can cause the broadcast of up to 3 events:
 * load, of a playlist from a file, expand, of a playlist to include file
 * info, and save, to a file. The latest operation performed is saved in a
 * status in a {@link SharedPreferences} file.
 * </p>
 */
public class Audioplayer_1617638294_5b0f450849_PlaylistManager extends IntentService {
	/**
	 * Ends with '.', so names built on it read as prefix + name. The action and extra strings
	 * below are written out in full and do not use it.
	 */
	private static final String PACKAGE_PREFIX = "com.LorroNia.baibuli." + "Audioplayer_1617638294_5b0f450849" + '.';

	public static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager",
			PREFS_STATUS = "STATUS";
	/**
	 * The sender of local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy of the playlist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Flag that indicates whether the loading and expanding operations have been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and saver of playlists.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * The expander of a playlist.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * The status as it will appear to the outside caller.
	 */
	private volatile PlaylistStatus status;
	/**
	 *
	 * Creates the {@link android.app.IntentService}.
	 *
	 */
    public Audioplayer_1617638294_5b0f450849_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1617638294_5b0f450849_PlaylistManager");
		// Kept in memory only until the first setStatus persists it. readStatus also falls back to
		// UNKNOWN when nothing has been stored.
		this.status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Sets the shared playlist. Can also be reset to null.
	 *
	 * @param playlist the playlist
	 */
	static void setSharedPlaylist(final Playlist playlist) {
        // Static, so it outlives this service. Broadcasts carry only the playlist ID, and
        // receivers fetch the playlist itself here.
        sharedPlaylist = playlist;
    }
	/**
	 * Gets the shared playlist. May return null if no playlist has been set.
	 *
	 * @return the shared playlist or <code>null</code>
	 */
	static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
	@Override
    public void onCreate() {
		super.onCreate();
        // Every broadcast method depends on this. It is set here rather than in the constructor
        // because the service has no usable Context before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	/**
	 * Implements the {@link #onDestroy()} method of {@link android.app.Service Android Service} by cancelling any
	 * uncompleted loader or expander.
	 */
	@Override
	public void onDestroy() {
        // A save in progress is not cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null) {
			// The loader is stopped by setting its state field, while the expander below is
			// stopped through cancel().
			if (this.loadTask.isPending() || this.loadTask.isRunning()) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
        if (this.expandTask != null) {
			if (this.expandTask.isPending() || this.expandTask.isRunning()) {
                this.expandTask.cancel();
            }
		}
        super.onDestroy();
    }
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
		// reach a LOAD or EXPAND already running in onHandleIntent on the worker thread.
		if (intent != null && "com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            //Intents that set cancelled = true: loading and expanding.
            this.cancelled = true;
			if (this.loadTask != null) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
			if (this.expandTask != null) {
                this.expandTask.cancel();
            }
			stopSelf();
		}
        // CANCEL is queued as well, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	/**
	 *
	 * The action taken by this {@link android.app.IntentService IntentService} depends on the {@code intent}:
	 * load, expand or save a playlist. Cancelling is handled in {@link #onStartCommand(Intent, int, int)}.
	 *
	 * @param intent the contents of which depend on the action
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms = 24 * 60 * 60 * 1000, one day. A value of 0 or less
                // turns the age check in doLoad off.
                final long maxAgeMillisecs = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty name gives ERROR_LOADING without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked only after loading returns. A load that finished in the
                // meantime is discarded and sharedPlaylist is left unchanged.
                if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled())
                        || (this.expandTask != null && this.expandTask.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoaded(fileName, playlist);
                    return;
                }
                // Reached with whatever status the load left, such as NOT_FOUND, STALE or
                // ERROR_LOADING, and that status travels in the broadcast.
                broadcastNotLoaded(fileName);
                return;
            }
            if ("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Read once, so a change to sharedPlaylist during expansion does not affect this
                // run. It must already be set by an earlier LOAD or by setSharedPlaylist.
                final Playlist expandMe = sharedPlaylist;
                if (expandMe != null) {
                    final String expandMeID = expandMe.id;
                    final Context context = this;
                    final Resources resources = context.getResources();
                    // All four IDs default to 0, which is never a valid resource ID, so
                    // getStringArray below throws unless the caller supplies each one.
                    final int filesResID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                    // A null name passes this check when the flag is set. savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point means no expander is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandMe.id);
                    } else if (expandMe != null && resources != null) {
                        this.expandTask = new Playlist.PlaylistExpander(expandMe.id, expandMe.title);
                        if (this.expandTask != null) {
                            final String[] files = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);
                            final Playlist.PlaylistExpander expander = this.expandTask;
                            // These fields are copied so the expanded playlist keeps the source
                            // playlist's metadata.
                            expander.creator = expandMe.creator;
                            expander.image = expandMe.image;
                            expander.annotation = expandMe.annotation;
                            expander.date = expandMe.date;
                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                    // A cancel during expand() is seen only afterwards, and any result it produced
                    // is dropped.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandMeID);
                        return;
                    }
                    // Receivers hear EXPANDED before any save is attempted, so a save failure
                    // comes as a separate ERROR broadcast. AudioService is given expandMe, the
                    // playlist before expansion.
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandMe);
                        broadcastExpanded(playlist);
                        if (save) {
                            this.savePlaylist(playlist, fileName);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandMeID);
                    return;
                }
                // There is no shared playlist, so the error carries neither a file name nor an ID.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // May be null. savePlaylist then reports ERROR_SAVING.
                final Playlist save = sharedPlaylist;
                final String fileName2 = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                this.savePlaylist(save, fileName2);
                return;
            }
            // Unknown actions are ignored, and so is CANCEL, which has already been handled in
            // onStartCommand.
            if (!"com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            } //Cancelling has already been done in onStartCommand.
        }
	}

	/**
	 * Attempts to load the specified playlist from a file.
	 *
	 * @param fileName the playlist's file name
	 * @param maxAgeMillisecs the maximum age, in milliseconds, of the file
	 *        for the playlist's load to succeed
	 * @return the loaded and recreated <code>playlist</code> or null if the
	 *         loading failed
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Returns null on NOT_FOUND, an IO error, a stale file, cancellation or loader failure. A
        // new loader is stored in the field each time, so a CANCEL reaches the one currently
        // running.
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask != null) {
			try {
                playlist = doLoad(fileName, playlist, maxAgeMillisecs);
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return playlist;
	}

    private Playlist doLoad(String fileName, Playlist playlist, long maxAgeMillisecs) throws IOException {
        final Context context = this;
        // Taken before loading, so the time the load takes does not count toward the file's age.
        final long started = System.currentTimeMillis();
        this.loadTask.load(context, fileName);
        if (!this.loadTask.isCancelled() && !this.loadTask.isFailed()) {
            // Example: a file saved 2 h earlier has age 7200000 ms and passes the 86400000
            // default. A negative age, meaning savedAt is later than now, also counts as stale.
            final long fileAge = started - this.loadTask.savedAt;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = this.loadTask.toPlaylist(context);
                this.setStatus(PlaylistStatus.FRESH);
                // This runs before broadcastLoaded stores the playlist in sharedPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
        } else if (this.loadTask.isFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
	 * Saves the specified playlist to the file.
	 *
	 * @param playlist the playlist to save
	 * @param fileName the playlist's file name
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING, and the
        // broadcast carries that name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set again because the EXPAND path arrives here with status EXPANDED. onDestroy
            // leaves the loader running while the status is SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null) {
                return;
            }
            final Context context = this;
            try {
                this.loadTask.save(context, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
	 * Sets the status and saves it in a {@link SharedPreferences} file.
	 *
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
        // Broadcasts read this.status, so setStatus must come before each broadcast call.
        this.status = status;
        persistStatus(PREFS_STATUS, this.status);
    }

    private void persistStatus(final String KEY_STATUS, final PlaylistStatus status) {
        final Context context = this;
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readStatus sees the new value
		// as soon as setStatus returns.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
	}
	/**
	 * Reads the value in the {@link #PREFS_STATUS} setting in the
	 * {@link #PREFS_NAME} {@link SharedPreferences} file and returns the
	 * enum-constant {@link PlaylistStatus}.
	 *
	 * @param context the invoking context
	 * @return the status of the playlist manager
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
        // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored name
        // that is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
			final SharedPreferences settings =
					context.getSharedPreferences(PREFS_NAME, 0);
            if (settings != null && settings.contains(PREFS_STATUS)) {
                    status = PlaylistStatus.valueOf(
                            settings.getString(PREFS_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
            }
        return status;
	}
	static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	/**
	 * The stored value changes only through setStatus, so a run that stops before reaching a final
	 * status leaves LOADING or EXPANDING in place.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
	static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
	/**
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 *
	 * @param context the calling context
	 * @param fileName the file name
	 * @return the new <code>Intent</code>
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1617638294_5b0f450849_PlaylistManager.class);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
		// Passing 0 turns the age check off and replaces the one-day default.
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	/**
	 * Broadcasts that the playlist was loaded.
	 *
	 * @param fileName the playlist's file name
	 * @param playlist the playlist
	 */
	private void broadcastLoaded(final String fileName, final Playlist playlist) {
        // A null playlist sends nothing. The playlist is stored before sending, so receivers can
        // look it up by ID.
        if (playlist != null) {
            final Intent loaded = new Intent();
            loaded.setAction("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Store the playlist in sharedPlaylist and send the ID back as a string.
            sharedPlaylist = playlist;
            loaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
            loaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.a(loaded);
        }
    }
	/**
	 * Broadcasts that the playlist was not loaded, along with the current status.
	 *
	 * @param fileName the playlist's file name
	 */
	private void broadcastNotLoaded(final String fileName) {
        final Intent notLoaded = new Intent();
        notLoaded.setAction("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        notLoaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
        notLoaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.a(notLoaded);
    }
	/**
	 * Broadcasts that the playlist was saved to a file.
	 *
	 * @param fileName the playlist's file name
	 */
	private void broadcastSaved(final String fileName) {
        final Intent saved = new Intent();
		saved.setAction("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.a(saved);
    }
	/**
	 * Broadcasts that the playlist was expanded; not guaranteed to be saved.
	 *
	 * @param playlist the expanded playlist
	 */
	private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent expanded = new Intent();
            expanded.setAction("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Store the playlist in sharedPlaylist and send the ID back as a string.
            sharedPlaylist = playlist;
            expanded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.a(expanded);
        }
    }
	/**
	 * Broadcasts that there was an error in loading, expanding or saving the playlist.
	 *
	 * @param fileName the playlist's file name
	 * @param playlistID the ID of the playlist
	 */
	private void broadcastError(final String fileName, final String playlistID) {
        final Intent error = new Intent();
		error.setAction("com.LorroNia.baibuli.Audioplayer_1617638294_5b0f450849.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed. The file name and ID extras are added
		// only when they are non-null, so receivers must handle them being absent.
		error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
            error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        }
		if (playlistID != null) {
            error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
		this.broadcastManager.a(error);
	}
	/**
     * Returns the prefix of the action and broadcast names of the playlist manager.
     * @return the prefix
     */
	public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }
}
