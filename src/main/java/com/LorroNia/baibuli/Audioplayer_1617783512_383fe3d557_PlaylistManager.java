/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist with an age
 * check, expanding a template playlist from four string-array resources, and saving a playlist to
 * a file. Each outcome is reported by a local broadcast and recorded as a PlaylistStatus, both in
 * a field and in SharedPreferences, so the static getStatus helpers can read it from any context.
 * The static playlist field is the hand-off point: the loaded and expanded broadcast helpers set
 * it before broadcasting, and the expand and save actions read it. Cancel intents are caught in
 * onStartCommand on the main thread, so they can stop the loader or expander while the worker is
 * still busy.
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

public class Audioplayer_1617783512_383fe3d557_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance between intents.
	 */
	private static Playlist playlist;
	
	public Audioplayer_1617783512_383fe3d557_PlaylistManager() {
		super("Audioplayer_1617783512_383fe3d557_PlaylistManager");
	}
	
	static void setPlaylist(Playlist playlist) {
		Audioplayer_1617783512_383fe3d557_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels running work when the service is stopped, for example by stopSelf after a cancel
	 * intent.
	 */
	@Override
	public void onDestroy() {
		// Don't stop loading if we are in the middle of saving.
		if ((status!=PlaylistStatus.SAVING) && (loader!=null) &&
				(loader.isLoading() || 
				 loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel expanding if it is running.
		if ((expander!=null) &&
				(expander.isStarted() ||
				 expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Called on the main thread for every intent before it is queued, so a cancel takes effect at
	 * once even while onHandleIntent is busy with an earlier intent. The cancel intent still goes
	 * to super, which queues it and later hands it to the empty cancel branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null) && 
			 (Audioplayer_1617783512_383fe3d557_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() )) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {return;}
		
		final String action = intent.getAction();
		// Load: reads the file, then broadcasts loaded, not-loaded or error.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing; createLoadIntent passes 0, which
			// loadPlaylist treats as no limit.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 
							ONE_DAY_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation wins even if a playlist was read, so a cancelled load never replaces
			// the shared playlist.
			if (cancelled || 
					(loader!=null && loader.isCancelled()) || 
					(expander!=null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// We got the playlist, maybe broadcast it.
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and the
				// broadcast carries that status name.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand: builds a full playlist from the shared template plus resource arrays, then
			// optionally saves it.
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the params.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist template = getPlaylist();
			Playlist expanded = null;
			// A missing extra leaves the id at 0.
			int fileNames = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
			int itemTitles = intent.getIntExtra(EXTRA_ITEMTITLES_RES_ID, 0);
			int itemDescriptions = intent.getIntExtra(EXTRA_ITEMDESCRIPTIONS_RES_ID, 0);
			int itemTypes = intent.getIntExtra(EXTRA_ITEMTYPES_RES_ID, 0);
			// Taken before expansion so error broadcasts can still name the template.
			String templateId;
			if (template!=null)
				templateId = template.id;
			else
				templateId = null;
			boolean shouldSave = false;
			shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Only an empty filename disables saving; a null filename keeps the flag, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename)) shouldSave = false;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
			} else {
				// Expand the template.
				// 1. Get all the data.
				Resources resources = getResources();
				if (resources != null) {
					// 2. Expand.
					this.expander = new Playlist.PlaylistExpander(template.id, template.title);
					if (expander != null) {
						String files[] = resources.getStringArray(fileNames);
						String itemTitlesArray[] = resources.getStringArray(itemTitles);
						String itemDescriptionsArray[] = resources.getStringArray(itemDescriptions);
						String itemTypesArray[] = resources.getStringArray(itemTypes);
						expander.description = template.description;
						expander.language = template.language;
						expander.author = template.author;
						expander.copyright = template.copyright;
						// The four arrays are passed in the same order as the resource ids.
						expanded = expander.expand(files, itemTitlesArray, itemDescriptionsArray, itemTypesArray).build();
						// Don't replace the template yet.
					}
				}
			}
			
			// Checked after expansion because a cancel can arrive from the main thread while
			// expand runs.
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templateId);
				return;
			} 
			// Stays null when no Resources were available.
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templateId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService is given the template, not the expanded playlist.
			AudioService.onPlaylistExpanded(template);
			
			// Maybe broadcast.
			if (expanded != null) {
				// This also replaces the shared static playlist with the expanded one.
				broadcastPlaylistExpanded(expanded);
			}
			
			// Maybe save.
			if (shouldSave) {
				// savePlaylist broadcasts its own saved or error result.
				savePlaylist(expanded, filename);
				return;
			} 
		} else if (ACTION_SAVE.equals(action)) {
			// Save: writes whatever playlist is currently shared.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Handle this in onStartCommand(),
			// which is called before onHandleIntent() and
			// therefore sets the cancelled flag first.
		}
	}

	/**
	 * Reads the file, then accepts it only if its stored timestamp is recent enough; returns null
	 * for cancelled, failed, stale or missing files, with the status set to match, except that a
	 * cancel leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeMilliseconds) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader == null) return null;
		
		try {
			// The clock is read before the file, so slow reading does not age the playlist.
			long currentTime = System.currentTimeMillis();
			this.loader.read(this, filename);
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: a timestamp 3,600,000 ms before now gives age 3,600,000, within the one-day
			// default of 86,400,000, so FRESH. A timestamp in the future gives a negative age and
			// is STALE unless the limit is disabled.
			long age = currentTime - loader.timestamp;
			// A limit of zero or less accepts any age.
			if (maxAgeMilliseconds <= 0l ||
					(age >= 0 && age <= maxAgeMilliseconds)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts saved or error; a null playlist or a null or empty
	 * filename goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean didSave = false;
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field matters for onDestroy, which leaves the loader alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				didSave = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (didSave) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored value in step, so the static readers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the broadcast that follows
		// it.
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expansion counts as loading, because the playlist is not ready until it ends.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expansion also counts as saving, because it can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_1617783512_383fe3d557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l); // No age limit.
				
		return intent;
		
	}
	
	/**
	 * The shared playlist is set before sending, so receivers can call getPlaylist and find it.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1617783512_383fe3d557_PlaylistManager.setPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status lets receivers tell stale, missing and failed loads apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1617783512_383fe3d557_PlaylistManager.setPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Filename and playlist id are added only when known; the status always is.
	 */
	private void broadcastError(String filename, String templateId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (templateId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, templateId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	
	// The different actions: Load, Expand, Save and Cancel.
	public static final String ACTION_LOAD =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.action.CANCEL";
	
	// Parameters
	public static final String EXTRA_FILENAME = 
			"com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS =
			"com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAMES_RES_ID = 
			"com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_ITEMTITLES_RES_ID = 
			"com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_ITEMDESCRIPTIONS_RES_ID = 
			"com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_ITEMTYPES_RES_ID = 
			"com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = 
			"com.LorroNia.baibuli.Audioplayer_1617783512_383fe3d557.PlaylistManager";
	/**
	 * Returns the preferences name with a trailing dot.
	 */
	public static String getPrefsName() { return PREFS_NAME + "."; }
	
	private static final String KEY_STATUS = 
			"STATUS";
	
	// Other static stuff.
	private static final long ONE_DAY_MILLISECONDS = 
			24*60*60*1000l;
	
};
