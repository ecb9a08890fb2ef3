/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast intent handed to broadcastManager. The playlist being worked
 * on lives in the static currentPlaylist: a successful load sets it, an expansion reads it and
 * replaces it with the expanded result, and a save writes it to a file. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so the static
 * read helpers can report progress to callers that hold no reference to the service. Cancel
 * requests are acted on in onStartCommand, before they are queued, by flagging the running loader
 * or expander.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617778220_3db435f694_PlaylistManager extends IntentService {
	
	// Intent actions
	static private final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617778220_3db435f694.PlaylistManager.";
	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // load the playlist
	/**
	 * Expands currentPlaylist from the string-array resources named by the *_RES_ID extras.
	 */
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Saves currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect at once instead of
	 * waiting behind the job in progress.
	 */
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a load intent carries no max-age extra; a value of zero or less turns the age
	 * check in loadPlaylist off.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
	final static String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"; // the filename of a playlist
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID"; // the ID of an array with the audio files
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID"; // the ID of an array with the titles
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // the ID of an array with the descriptions
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // the ID of an array with the type of track
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // set to true to have the expanded playlist saved after expanding
		
	/**
	 * Broadcast names reuse ACTION_PREFIX, so they share the namespace that getActionPrefix
	 * returns.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts so receivers can tell, for example,
	 * NOT_FOUND from STALE.
	 */
	static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	
	// SharedPreferences storage
	private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617778220_3db435f694.PlaylistManager";
	
	// private fields
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * The tasks are written on the worker thread and cancelled from onStartCommand or onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, by a cancel intent, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the latest status; setStatus also persists it for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.c broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; setCurrentPlaylist and getCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1617778220_3db435f694_PlaylistManager() {
		super("Audioplayer_1617778220_3db435f694_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through
		// broadcastManager.
		broadcastManager = android.support.v4.content.c.a(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is marked cancelled here, while an
		// expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent runs on the worker, so a cancel reaches the
		// running task here instead of after it finishes.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// The cancel intent still goes to super below and is queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0, which accepts
				// a file of any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without attempting a
				// load.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load returns, so a cancel that arrived mid-load wins over a
				// successful result and the playlist is dropped.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// loaded OK
					if (playlist != null) {
						final Intent actionIntent = new Intent();
						actionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces currentPlaylist; loadPlaylist has
						// already set the status to FRESH.
						currentPlaylist = playlist;
						actionIntent.putExtra(EXTRA_FILENAME, filename);
						actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.a(actionIntent);
					}
					return;
				}
				else {
					final Intent actionIntent = new Intent();
					actionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as NOT_FOUND or STALE.
					actionIntent.putExtra(EXTRA_STATUS, status.name());
					actionIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.a(actionIntent);
					return;
				}
			}
			// expand the current playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				Playlist expandedPlaylist = null;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				
				// Expansion needs a playlist already in currentPlaylist, such as one set by a
				// LOAD.
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				
				// Each resource id is 0 when its extra is missing.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// No save follows when the filename is empty or the save extra is absent.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						final Resources resources;
						resources = getResources();
						if (resources != null) {
							
							// The expander starts from the current id and name; title,
							// description, subtitle and artwork are copied below so the expanded
							// playlist keeps them.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expandTask != null) {
								final String[] paths, labels, descriptions, trackTypes;
								// Read in files, titles, descriptions, track-types order, matching
								// the argument order of expand.
								paths = resources.getStringArray(filesResId);
								labels = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								expandTask.title = playlist.title;
								expandTask.description = playlist.description;
								expandTask.subtitle = playlist.subtitle;
								expandTask.artwork = playlist.artwork;
								
								expandedPlaylist = expandTask.expand(paths, labels, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Reached after both success and failure, so a cancel takes priority over either
				// report.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent actionIntent = new Intent();
						actionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist is stored before the broadcast is handed on, so
						// receivers reading getCurrentPlaylist afterwards get the expanded one.
						currentPlaylist = expandedPlaylist;
						actionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.a(actionIntent);
					}
					if (saveAfterExpanding) {
						// A failure here reports through savePlaylist's own ERROR broadcast; the
						// EXPANDED broadcast has already gone out.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// perform an asynchronous file save operation
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Returns the playlist only when the file loads and is young enough, otherwise null, leaving
	 * the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist;
		fileTask = new Playlist.PlaylistLoader();
		long currentMillisecs = 0;
		// The labelled block lets a cancelled or failed load break straight to the return with
		// playlist null.
		longThings: {
			if (fileTask != null) {
				// The FileNotFoundException handler must stay ahead of the IOException one, its
				// superclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				try {
					// The time is taken before loading, so the age is measured from when the
					// request started.
					currentMillisecs = System.currentTimeMillis();
					fileTask.load(this, filename);
					if (fileTask.isCancelled() || fileTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						playlist = null;
						break longThings;
					}
					final long millisecsSinceSave = currentMillisecs - fileTask.savedAtMillis;
					// Example: with maxAge 86400000, a file saved 3600000 ms earlier is FRESH and
					// one saved 90000000 ms earlier is STALE; a negative age, from a save time
					// after now, is STALE unless maxAge is 0 or less, which accepts any file.
					if (maxAgeMillisecs <= 0 || (millisecsSinceSave >= 0 && millisecsSinceSave <= maxAgeMillisecs)) {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);						
					}
				} catch (FileNotFoundException e) {
					// the playlist file does not exist
					setStatus(PlaylistStatus.NOT_FOUND);
					playlist = null;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} 
			}
			else {
				playlist = null;
			}
		}
		return playlist;
	}


	/**
	 * Sends one broadcast: SAVED on success, or ERROR with the filename when the playlist or
	 * filename is null or empty, or when the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// save the playlist to file
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces fileTask, so a cancel intent reaches
			// this save through fileTask.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the success path out of the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Every status change is persisted, so readStatus callers see it without a reference to
		// the service.
		saveStatus("STATUS", playlistStatus);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		// Returns UNKNOWN when no status is stored; saveStatus writes enum names, which valueOf
		// turns back into constants.
		if (settings != null && settings.contains("STATUS")) {
			value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit intent to this service; a max age of 0 makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617778220_3db435f694_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	private void broadcastSaved(final String filename) {
		final Intent actionIntent = new Intent();
		actionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		actionIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(actionIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent actionIntent = new Intent();
		actionIntent.setAction(BROADCAST_ERROR);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always attached so receivers can tell which failure occurred; the
		// filename and playlist id are added only when given.
		actionIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			actionIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(actionIntent);
	}
	
}
