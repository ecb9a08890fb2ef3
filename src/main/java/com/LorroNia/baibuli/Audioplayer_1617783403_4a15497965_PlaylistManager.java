/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with an action intent
 * (createLoadIntent builds the LOAD one), and onHandleIntent dispatches on that action.
 * loadPlaylist and savePlaylist do the file work through a PlaylistLoader, and expansion goes
 * through a PlaylistExpander. A successful load or expand is stored in the static currentPlaylist,
 * and later EXPAND and SAVE jobs act on it. Every status change goes through setStatus, which also
 * writes it to private shared preferences so readStatus and the isX helpers can check progress
 * from any context.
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

import com.LorroNia.baibuli.Playlist.PlaylistExpander;
import com.LorroNia.baibuli.Playlist.PlaylistLoader;
import com.LorroNia.baibuli.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists asynchronously on a separate worker thread.<br>
 * Its work is based on the class IntentService.<br>
 * The class can carry out four different jobs with a start command.<br> 
 * These jobs are executed in the "onHandleIntent" method.<br>
 * The job itself is indicated by the ACTION value.<br>
 */
public class Audioplayer_1617783403_4a15497965_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string below starts with this prefix, so receivers can match on
	 * getActionPrefix(); the EXTRA keys use a shorter prefix and do not match it.
	 */
	private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.";
	private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers inside this app
	 * process get them.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.LorroNia.baibuli.Audioplayer_1617783403_4a15497965.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Stays null until the first successful load unless setCurrentPlaylist is called; it is
	 * replaced after a successful load or expand on the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while onHandleIntent may be using them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Starts as UNKNOWN for each instance, while the copy in preferences may still hold the last
	 * status written by an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Audioplayer_1617783403_4a15497965_PlaylistManager() {
		super("Audioplayer_1617783403_4a15497965_PlaylistManager");
	}
	
	// currentPlaylist is static and therefore shared by all instances of the service.
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// The broadcaster is set here, before any intent is handled, and every broadcast helper
		// depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// don't cancel saving a playlist to file
		if (this.status != PlaylistStatus.SAVING && this.loader != null 
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = FileState.CANCELLED;
		}
		// The expander is cancelled whatever the current status is, unlike the loader above.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called when the service gets a start intent.<br>  
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// If a cancel action is requested, then cancel loading and expanding and stop the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches a job that is already running on the worker thread instead of waiting behind
			// it.
			cancelled = true; 
			if (loader != null) {
				loader.state = FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf(); 
		
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/*
	 * Called on the worker thread to process each queued Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String dataFile = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes
				// 0, which turns the age check in loadPlaylist off.
				final long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (dataFile == null || ("").equals(dataFile)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(dataFile, null);
				} else {
					// load the playlist
					Playlist p = loadPlaylist(dataFile, maxLoadAgeMillisecs);
					// Cancellation takes precedence over a result: a CANCEL flag, a loader
					// reporting done, or a cancelled expander all report CANCELLED_LOADING even
					// when p is non-null.
					if (this.cancelled || (this.loader != null && this.loader.isDone()) 
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(dataFile, null);
					} else if (p != null) {
						if (p != null) {
							final Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							//store the loaded playlist in static variable Playlist currentPlaylist.
							Audioplayer_1617783403_4a15497965_PlaylistManager.setCurrentPlaylist(p);
							broadcastLoaded.putExtra(EXTRA_FILENAME, dataFile);
							// Receivers get the playlist itself through getCurrentPlaylist(),
							// which was set just above.
							broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
							// broadcast: PLAYLIST_LOADED extras: FILENAME and PLAYLIST_ID
							broadcaster.sendBroadcast(broadcastLoaded);
						}
					} else { 
						// error (loading playlist)
						final Intent broadcastError = new Intent();
						// STATUS here is whatever loadPlaylist set, for example NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcastError.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastError.putExtra(EXTRA_STATUS, this.status.name());
						broadcastError.putExtra(EXTRA_FILENAME, dataFile);
						// broadcast: PLAYLIST_NOT_LOADED extras: STATUS and FILENAME
						broadcaster.sendBroadcast(broadcastError);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied into a local so the whole job uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String plid = pl.id;	
					Playlist expanded = null;
					// The four extras are resource ids of string arrays; a missing extra reads as
					// 0.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String dataFile = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, so the save flag is still read, and
					// savePlaylist then rejects the null path with ERROR_SAVING.
					if (!("").equals(dataFile)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so a CANCEL or onDestroy can
							// reach it; it copies folder, root, fileName and options from the
							// source playlist.
							expander = new PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] expanders = res.getStringArray(files);
								String[] expandedTitles = res.getStringArray(titles);
								String[] expandedDescriptions = res.getStringArray(descriptions);
								String[] expandedTracktypes = res.getStringArray(tracktypes);
								expander.folder = pl.folder;
								expander.root = pl.root;
								expander.fileName = pl.fileName;
								expander.options = pl.options;
								expanded = expander
										.expand(expanders, expandedTitles, expandedDescriptions, expandedTracktypes).build();
							}
						}
					}
					
					// This check runs after the build, so a cancel that arrives during expansion
					// overrides a finished result.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, plid);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the unexpanded playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(pl);
						
						if (expanded != null){
							final Intent broadcastExpanded= new Intent();
							broadcastExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1617783403_4a15497965_PlaylistManager.setCurrentPlaylist(expanded);
							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// broadcast: PLAYLIST_EXPANDED extra: PLAYLIST_ID
							broadcaster.sendBroadcast(broadcastExpanded);
						}
						
						// Saving runs on the same worker thread after the broadcast, moving the
						// status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, dataFile);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					// No playlist has been loaded yet, so the error broadcast carries neither file
					// name nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// This saves whatever the last load or expand stored; a null playlist ends in
				// ERROR_SAVING.
				this.savePlaylist(Audioplayer_1617783403_4a15497965_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filePath, long maxLoadAgeMillisecs) {
		// Each load gets a fresh loader stored in the field, so a cancel from the main thread
		// targets the current job.
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of this
				// load.
				final long now = System.currentTimeMillis();
				loader.load(this, filePath);
				// No playlist is built. A failed load sets ERROR_LOADING, otherwise the status stays as the caller set it.
				if (this.loader.isDone() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the one-day default and loadedAt 25 hours before now, age is
					// 90,000,000 ms, more than 86,400,000, so the status becomes STALE and null is
					// returned. A loadedAt in the future gives a negative age and is also STALE.
					final long age = now - this.loader.loadedAt;
					if (maxLoadAgeMillisecs > 0 && (age < 0 || age > maxLoadAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						Playlist p = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only after the status is FRESH.
						AudioService.onPlaylistLoaded(p);
						return p;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from a read
				// error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return null;
	}


	

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist or a null or empty path skips saving and falls through to the error path
		// below.
		if ((playlist != null) && (filePath != null) && !("").equals(filePath)) {
			this.setStatus(PlaylistStatus.SAVING);
			// While this loader is in the field and the status is SAVING, onDestroy leaves it
			// running.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filePath);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filePath);
				// Returning here keeps a successful save from reaching the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The in-memory status and the stored copy are updated together, so the ERROR broadcast
		// and readStatus report the same value.
		this.status = status;
		this.saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes before returning, so readStatus in another component sees the
				// new status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		// Without a stored status the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			String key = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(key);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// This also counts expansion as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context c, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1617783403_4a15497965_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 makes loadPlaylist accept a loaded playlist of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always included; the file name and playlist id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return  ACTION_PREFIX; 
	}

}
