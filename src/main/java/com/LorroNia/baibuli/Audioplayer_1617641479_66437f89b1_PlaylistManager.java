package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It reports each result as a local broadcast and stores its status in shared preferences, so
 * other components can query it through readStatus.
 */
public class Audioplayer_1617641479_66437f89b1_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617641479_66437f89b1.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617641479_66437f89b1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist, so a saved file is accepted however
		// old it is. The one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String NAMED_PREFS = "com.LorroNia.baibuli.Audioplayer_1617641479_66437f89b1.PlaylistManager";

	/** Preference key under which the status is stored. */
	private static final String PREF_STATUS = "STATUS";
	
	/** Reference to the current playlist object. */
	private static Playlist currentPlaylist;
	
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Playlist loader prior to it successfully loading a playlist into memory<br>
	 * - or prior to it starting to save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** Current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag to indicate the request for the service to die has been received. */
	private volatile boolean cancelled;

	/**
	 * Creates a playlist manager IntentService. Invoked by the Android OS in
	 * response to startService(Intent).
	 */
	public Audioplayer_1617641479_66437f89b1_PlaylistManager() {
		super (Audioplayer_1617641479_66437f89b1_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread and can be reached while onHandleIntent is busy on the worker
	 * thread. That is why the fields it touches are volatile. The cancel intent is still queued by
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Loads and subsequently expands (if necessary) an audio playlist in a
	 * background thread, saving a playlist if requested, in response to receiving
	 * an {@link Intent} with action ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Set default expiry age as 1 day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result. A load cancelled after it
					// produced a playlist is still reported as CANCELLED_LOADING, and that
					// playlist never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else {
						if (p == null) {
							// No playlist loaded
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing loaded.
							playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
							playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistBroadcast);
						} else {
							// Playlist loaded successfully
							if (p != null) {
								Intent playlistBroadcast = new Intent();
								playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								setCurrentPlaylist(p);
								playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
								playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(playlistBroadcast);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = getCurrentPlaylist();
				if (p != null) {
					final String playlistId = p.id;
					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Default to not saving a playlist after expanding
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist p2 = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, p.id);
					} else {
						// Request to expand current playlist
						if (p != null) {
							// Current playlist is not null
							final Resources r = getResources();
							if (r != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// Expand the files arrays into a playlist
								expander = new Playlist.PlaylistExpander(p.id, p.name);
								if (expander != null) {
									files = r.getStringArray(filesResId);
									titles = r.getStringArray(titlesResId);
									descriptions = r.getStringArray(descriptionsResId);
									trackTypes = r.getStringArray(trackTypesResId);
									expander.author = p.author;
									expander.publisher = p.publisher;
									expander.version = p.version;
									expander.language = p.language;
									// Expand
									p2 = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// Checked before p2, so a cancelled expansion is reported as cancelled even if
					// it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (p2 != null) {
							// Playlist expanded successfully
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion. The
							// current playlist is replaced by p2 only afterwards.
							AudioService.onPlaylistExpanded(p);
							if (p2 != null) {
								Intent playlistBroadcast = new Intent();
								playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p2);
								playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, p2.id);
								broadcaster.sendBroadcast(playlistBroadcast);
							}
							// Save the expanded playlist
							if (save)
								savePlaylist(p2, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. A null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent .getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing = let the current processing finish
			}
		}
	}


	/**
	 * Attempts to load an audio playlist from the specified filename.
	 * 
	 * @param filename
	 *            - the filename from which to load the playlist.
	 * @param maxAgeMilliSecs
	 *            - the maximum allowable age of the playlist file in milliseconds.<br>
	 *            Set maxAgeMilliSecs to zero to skip the age check.
	 * 
	 * @return the loaded playlist if successful; null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now = 0L;
			try {
				// Taken before loading, so the time spent reading is not counted in the file's
				// age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or reports an error without throwing, null is
				// returned and the status stays LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					// With a max age of 86,400,000 ms, a file written 90,000,000 ms ago is STALE.
					// A timestamp in the future also gives a negative age and counts as STALE. A
					// max age of 0 or less skips the check.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// File not expired
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for fresh loads.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	
	/**
	 * Attempts to save an audio playlist to the specified filename.
	 * 
	 * @param p
	 *            - the playlist to save.
	 * @param filename
	 *            - the filename to which to save the playlist.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Null or empty input falls through to the ERROR_SAVING path below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader, so onDestroy sees the one that is saving.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	
	/**
	 * Updates the status of the Playlist Manager.
	 * 
	 * @param s
	 *            - the status value to record.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(PREF_STATUS, s);
	}

	
	/**
	 * Sets and stores a name,value pair in shared preferences.
	 * 
	 * @param name
	 *            - the name in the name,value pair.
	 * @param value
	 *            - the value in the name,value pair.
	 */
	private void writeStatus(String name, PlaylistStatus value) {
		final android.content.SharedPreferences prefs = getSharedPreferences(NAMED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus call made right after this already
				// sees the new value.
				editor.commit();
			}
		}
	}
	

	/**
	 * Retrieves the status of the Playlist Manager.
	 * 
	 * @param con
	 *            - the context in which persisted preferences should be read.
	 * 
	 * @return the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper con) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences prefs = con.getSharedPreferences(NAMED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String name = PlaylistStatus.UNKNOWN.name();
			// Stored text must name a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, name));
		}
		return status;
	}
	

	/**
	 * @param con
	 *            - the context in which persisted preferences should be read.
	 * 
	 * @return true if the Playlist Manager thinks it is currently expanding a
	 *         playlist into AudioItems; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper con) {
		// Reads the persisted value, which stays at EXPANDING if the process ends mid-expansion.
		return readStatus(con) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * @param con
	 *            - the context in which persisted preferences should be read.
	 * 
	 * @return true if the Playlist Manager thinks it is currently loading or
	 *         expanding a playlist into AudioItems; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper con) {
		final PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * @param con
	 *            - the context in which persisted preferences should be read.
	 * 
	 * @return true if the Playlist Manager thinks it is currently saving or
	 *         expanding a playlist into AudioItems; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper con) {
		final PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	private void broadcastSaved(String filename) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistBroadcast);
	}

	
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus recorded last, so callers set the status before calling this.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorBroadcast);
	}


	@Override
	public void onDestroy() {
		// Cancel the active loader unless it is saving
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving())))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		// Cancel the active expander
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

}
