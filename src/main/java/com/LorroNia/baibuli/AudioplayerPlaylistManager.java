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
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Each step's status is mirrored to shared preferences so other components can poll it
 * through readStatus(). Results go out as local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617642544_14fbd937dc.PlaylistManager.";
	
	/** Name of the shared preferences file in which the playlist manager stores its status. */
	private static final String PREFS_FILE = 
		          "com.LorroNia.baibuli.Audioplayer_1617642544_14fbd937dc.PlaylistManager";
	/** Name of the status value within the shared preferences file. */
	private static final String PREFS_STATUS = "STATUS";
	
	
	//
	// Client --------------------------------------------------------
	//
	
	/**
	 * Reads the status last stored by the playlist manager.
	 * @param context context used to open the shared preferences
	 * @return the stored status, or <code>UNKNOWN</code> if no status is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the status stored in the playlist manager preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored string must be a PlaylistStatus name, as written by putStatus(); any
			// other value makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expansion counts as loading here and as saving in isSavingOrExpanding(), so callers back off
	 * during any of the three.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * The literal keys must stay equal to EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A max age of
	 * 0 makes loadPlaylist() accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Static, so one playlist is shared by all clients and service instances. broadcastLoaded()
	 * and broadcastExpanded() overwrite it.
	 */
	static void setPlaylist(Playlist playlist) { AudioplayerPlaylistManager.playlist = playlist; }
	static Playlist getPlaylist() { return playlist; }
	
	//
	// Service ---------------------------------------------------------------
	//
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is left to finish. Only a load or the expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the intent being handled. The flag and fields are volatile
		// because onHandleIntent() reads them on the worker thread.
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		
		// The CANCEL intent is still queued; its branch in onHandleIntent() does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Without the extra, max age is 86400000 ms = 24 × 60 × 60 × 1000. createLoadIntent()
			// always sets 0 instead.
			final String filename = 
				intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = 
				intent.getLongExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						            86400000L);
			Playlist playlist = null;
			
			// A null or empty filename is reported as ERROR_LOADING through ACTION_ERROR, not
			// ACTION_PLAYLIST_NOT_LOADED.
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				
				playlist = loadPlaylist(filename, maxAge);
			
				// Cancellation wins over any result. A playlist loaded before the cancel is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// The status sent here is whatever loadPlaylist() left: NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcastNotLoaded(playlist, filename);
					}
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist newPlaylist = null;
			// Expands the shared static playlist, not one passed in the intent.
			Playlist oldPlaylist = AudioplayerPlaylistManager.playlist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept for error broadcasts because broadcastExpanded() replaces the static
			// playlist.
			String playlistId = oldPlaylist.id;
			Resources r = null;
			
			final int files_res_id = 
				intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = 
				intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = 
				intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = 
				intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist() then rejects it with
			// ERROR_SAVING.
			final boolean save = !"".equals(filename) && 
                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				
			} else if (oldPlaylist == null || 
					(r = getResources()) == null) {
				newPlaylist = null;
				
			} else {
				expander =
					new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.source);
				if (expander != null) {
					// All four extras must be valid string-array ids. The default 0 makes
					// getStringArray() throw Resources.NotFoundException.
					String[] files = r.getStringArray(files_res_id);
					String[] titles = r.getStringArray(titles_res_id);
					String[] descs = r.getStringArray(descriptions_res_id);
					String[] trackTypes = r.getStringArray(track_types_res_id);
					// Metadata not rebuilt from the track arrays is carried over from the old
					// playlist.
					expander.oldTitle = oldPlaylist.title;
					expander.oldImageUrl = oldPlaylist.imageUrl;
					expander.oldWebUrl = oldPlaylist.webUrl;
					expander.oldStreamType = oldPlaylist.streamType;
					newPlaylist =
						expander.setTracks(files, titles, descs, trackTypes).complete();
				} else {
					newPlaylist = null;
				}
			}
			
			// The expander may have been cancelled while expanding
			if (expander != null && expander.isCancelled()) {
				// Update the status and broadcast the error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (newPlaylist != null) { // success
				// The status is set before broadcasting so receivers calling readStatus() see
				// EXPANDED. A following save moves it on to SAVING and then SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				
				// At this point the static playlist is still the old one; broadcastExpanded()
				// swaps in the new one.
				AudioService.onPlaylistExpanded(oldPlaylist);
				
				broadcastExpanded(newPlaylist);
				
				if (save) savePlaylist(newPlaylist, filename);
				
			} else { // failure
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// This saves the static shared playlist; the local variable of the load branch is out
			// of scope here.
			setStatus(PlaylistStatus.SAVING);
			
			// savePlaylist() will do the broadcasting and updating the status to
			// 'SAVED' when complete
			savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
		
	}
	
	/**
	 * Returns the playlist only if it loaded and is fresh; otherwise returns null. Either way the
	 * status is set. Example: start 1000000, lastModified 900000 gives age 100000, which is fresh
	 * under the one-day default. A negative age (modified in the future) is stale unless maxAge <=
	 * 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// the caller will handle cancel; a failure is recorded here
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long lastModified = loader.lastModified;
					long age = start - lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.loader.buildPlaylist(this);
						// FRESH is set and AudioService notified before the caller broadcasts
						// ACTION_PLAYLIST_LOADED.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reports its own outcome: SAVED with ACTION_PLAYLIST_SAVED, or ERROR_SAVING with
	 * ACTION_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field means a later cancel acts on this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Keeps the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}
	
	// Stores the status under the given key in the shared preferences
	private void putStatus(String keyName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		// Stored by enum name so readStatus() can parse it back with valueOf; status must be
		// non-null.
		editor.putString(keyName, status.name());
		editor.commit();
	}
	
	//
	// Broadcasting
	//
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		// The static playlist is set before sending, so receivers calling getPlaylist() get the
		// new playlist.
		if (playlist == null) return;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		AudioplayerPlaylistManager.playlist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status at send time, which explains why the playlist was not loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
				
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist == null) return;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		AudioplayerPlaylistManager.playlist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
				
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set an error or cancel status before calling, since it is sent as
		// EXTRA_STATUS.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1617642544_14fbd937dc_PlaylistManager");		
	}
	
	// The current playlist, shared with clients through getPlaylist()/setPlaylist().
	private static Playlist playlist = null;
	/**
	 * Also read on the main thread by onDestroy(), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	
	//
	// Playlist manager actions for Intents.
	//
	
	/**
	 * Loads the playlist from a file, then broadcasts whether it was loaded.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expands the current playlist from the string-array resources given as extras.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Saves the current playlist by writing it to a file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancels a load or expansion in progress and stops the service.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	//
	// Message actions (from the playlist manager).
	//

	/**
	 * The playlist is loaded from a file successfully; the new playlist can be
	 * obtained with <code>getPlaylist()</code>.  The message contains the extras
	 * <code>EXTRA_FILENAME</code> and <code>EXTRA_PLAYLIST_ID</code>.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * An attempt was made to load a playlist, but the playlist was not loaded.
	 * This message contains two extras: <code>EXTRA_STATUS</code> describes the status
	 * at that time, and <code>EXTRA_FILENAME</code> is the playlist filename.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The playlist was expanded.  The new playlist can be obtained with
	 * <code>getPlaylist()</code>; its ID is sent as the extra <code>EXTRA_PLAYLIST_ID</code>.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Playlist was successfully saved to the given path (which will be sent
	 * as an intent extra).
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * An error occurred.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	//
	// Intent extras for actions as well as for messages (from the playlist manager).
	//
	
	/**
	 * Extra containing the playlist filename.
	 */
	private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	/**
	 * Extra containing the resource ID of the string-array of track files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra containing the resource ID of the string-array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra containing the resource ID of the string-array of track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra containing the resource ID of the string-array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra containing the Boolean value determining whether the playlist is saved to file after
	 * successfully expanding it.  The default is false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra containing the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra used by messages to indicate the status of the service when the message was sent.
	 */
	private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	/**
	 * Extra used by load actions to indicate the maximum age, in milliseconds, for the playlist.
	 * A playlist last modified longer ago than this (or in the future) is considered stale.
	 * A value of zero or less treats a playlist of any age as fresh.  Defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
