/*
 * Runs playlist jobs on the worker thread of an IntentService: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving it. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. Every status change is also
 * written to SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding can
 * be called from other components. The static currentPlaylist is shared state: a successful load
 * or expand replaces it, and expand and save read it. Cancel intents are acted on at once in
 * onStartCommand on the main thread, which sets volatile flags that the running job checks.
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

public class Audioplayer_1617639210_e21f7050a4_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file (PACKAGE_NAME + ".PlaylistManager"), so persistStatus
	 * and readStatus must keep using the same value.
	 */
	private static final String PACKAGE_NAME = "com.LorroNia.baibuli.Audioplayer_1617639210_e21f7050a4";
	/**
	 * PACKAGE_NAME is a compile-time constant, so it is already set when this static initializer
	 * calls getActionPrefix.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.";
	private static final String ACTION_LOAD         = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND       = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE         = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL       = ACTION_PREFIX+"action.CANCEL";
	
	/**
	 * Sent only through the LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED       = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED   = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED     = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED        = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR                 = ACTION_PREFIX+"broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_FILENAME              = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX+"extra.STATUS";

	// Playlist Status
	private static final String STATUS = "STATUS";     // SharedPreferences key for reading last playlist status
	
	// Local broadcast manager 
	private LocalBroadcastManager broadcaster;
	
	// Instantiate PlaylistLoader object when needed 
	private volatile Playlist.PlaylistLoader playlistFile;
	// Instantiate PlaylistExpander object when needed
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * onStartCommand sets this on the main thread and onHandleIntent reads it on the worker
	 * thread. It is only ever set to true, so later load or expand intents still queued in this
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The current active playlist
	private static Playlist currentPlaylist;
	
	
	public Audioplayer_1617639210_e21f7050a4_PlaylistManager() {
		// The name passed to super is the name of the IntentService worker thread.
		super("Audioplayer_1617639210_e21f7050a4_PlaylistManager");
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    @Override
    public void onDestroy() {
    	// While status is SAVING, a running loader is left alone so the save can finish writing.
    	// Otherwise a loader that is loading or saving is marked CANCELLED, and an expander that
    	// is expanding or resolving is cancelled.
    	if (this.status != PlaylistStatus.SAVING  // Don't cancel if it's saving
    			&& playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving() ) ) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isExpanding() || expander.isResolving() ) ) {
    		expander.cancel();
    	}    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	/*
    	 * Cancelling is handled here immediately, even when onHandleIntent is still busy.
    	 * Every intent is then passed on to onHandleIntent.
    	 */
        if (intent != null) {
	        final String action = intent.getAction();
	        // This runs before the intent is queued. A load or expand already running in
	        // onHandleIntent can therefore see the flags now, instead of only after it has
	        // finished.
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	        	if (playlistFile != null ) {
	        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        } 
        }
    	// IntentService queues the intent for the worker thread, so the cancel intent also reaches
    	// onHandleIntent, which does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, in the order they arrive.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the default age limit is 86400000 ms, which is 24 hours.
            	// createLoadIntent passes 0, which turns the age check off.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist p = loadPlaylist(filename, maxAge);
            	
            	// Cancellation is checked even when a playlist came back. A cancel that arrives
            	// during loading therefore suppresses the loaded broadcast, and currentPlaylist
            	// keeps its old value.
            	if (cancelled
            			|| (playlistFile != null && playlistFile.isCancelled() ) 
            			|| (expander != null && expander.isCancelled() )) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                	return;
            	}
            	
            	if (p != null) {
            		// Broadcast event that the new playlist has been loaded
            		if (p != null) {
    		    		Intent br = new Intent();
    			        br.setAction(ACTION_PLAYLIST_LOADED);
    			        br.addCategory(Intent.CATEGORY_DEFAULT);
    			        // currentPlaylist is replaced before the broadcast, so receivers that call
    			        // getCurrentPlaylist see the new playlist.
    			        Audioplayer_1617639210_e21f7050a4_PlaylistManager.currentPlaylist = p;
    			        br.putExtra(EXTRA_FILENAME, filename);
    			        br.putExtra(EXTRA_PLAYLIST_ID, p.id);
    			        broadcaster.sendBroadcast(br);
                	}
                	return;
            	} else /* no playlist available */ {
            		Intent br = new Intent();
            		br.setAction(ACTION_PLAYLIST_NOT_LOADED);
            		br.addCategory(Intent.CATEGORY_DEFAULT);
            		// EXTRA_STATUS holds the status left by loadPlaylist, for example STALE for a
            		// file older than the age limit or NOT_FOUND for a missing file.
            		br.putExtra(EXTRA_STATUS, status.name());
            		br.putExtra(EXTRA_FILENAME, filename); 
            		broadcaster.sendBroadcast(br);
            		return;
            	}
            } // end action == ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on the playlist already in currentPlaylist, so a load or
            	// setCurrentPlaylist must come first.
            	final Playlist p = Audioplayer_1617639210_e21f7050a4_PlaylistManager.currentPlaylist;
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist newPlaylist = null;
            	final String orig_id = p.id;
            	// Get extras
            	final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off. A null filename passes this test and is then
            	// turned away in savePlaylist with ERROR_SAVING.
            	final boolean save = !"".equals(filename) 
            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, p.id);
            	} else if (p != null) {
            		final Resources res = getResources();
            		if (res != null) {
            			String[] files = null;
            			// The expander is kept in a field so that onStartCommand and onDestroy can
            			// cancel it mid-expand. p's description, image, creator and annotation are
            			// copied onto it before expand, so the new playlist keeps them.
            			expander = new Playlist.PlaylistExpander(p.id, p.title);
            			String[] titles = null;
            			String[] track_types = null;
            			String[] descriptions = null;
            			boolean defined_track_types = (expander != null);
            			if (defined_track_types) {
            				files = res.getStringArray(files_id);
            				titles = res.getStringArray(titles_id);
            				descriptions = res.getStringArray(descriptions_id);
            				track_types = res.getStringArray(track_types_id);
            				expander.description = p.description;
            				expander.image = p.image;
            				expander.creator = p.creator;
            				expander.annotation = p.annotation;
                			newPlaylist = expander
                	        .expand(files, titles,
                	        		descriptions, track_types)
                	        	.getPlaylist();
            			}
            		}
            	} else { // currentPlaylist is null
            		newPlaylist = null;
            	}
            	
            	// This check comes before the null check, so a cancelled expand reports
            	// CANCELLED_EXPANDING rather than ERROR_EXPANDING, even when newPlaylist is null.
            	if (expander != null && expander.isCancelled() ) {
            		// Check if expander got cancelled
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, orig_id);
            		return;
            	}

            	// If expanding was faulty
            	if (newPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, orig_id);
            		return;
            	} 
            	
            	// current expanded playlist will be broadcast
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(p);
            	
            	// Broadcast that the playlist has been expanded
            	if (newPlaylist != null) {
            		Intent br = new Intent();
            		br.setAction(ACTION_PLAYLIST_EXPANDED);
            		br.addCategory(Intent.CATEGORY_DEFAULT);
            		// currentPlaylist is replaced before the broadcast, as in the load branch.
            		Audioplayer_1617639210_e21f7050a4_PlaylistManager.currentPlaylist = newPlaylist;
            		br.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            		broadcaster.sendBroadcast(br);
            	}
            	
            	if (save) {
            		// Runs on the same worker thread after the expanded broadcast. It moves the
            		// status through SAVING to SAVED or ERROR_SAVING.
            		savePlaylist(newPlaylist, filename);
            	}
            	return;
            } // end action == ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                Playlist p = Audioplayer_1617639210_e21f7050a4_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);
            } // end action == ACTION_SAVE
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is already handled in onStartCommand.
            } // end action == ACTION_CANCEL
        }
	}
	
	/**
	 * Loads and returns a new playlist.
	 * Sets status to FRESH, or to STALE.
	 * maxAgeMillis == 0 means no time limitations.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p = null; 		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The current time is taken before loading, so the time spent loading does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// check that loading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.isFailed() ) {
					long lastModified = playlistFile.lastModified;
					long millisecsOld = now - lastModified;
					// Example: maxAge is 86400000 and the file was last modified 25 h ago, so
					// millisecsOld is 90000000, which is above the limit. The status becomes STALE
					// and p stays null. A negative age, meaning a modification time in the future,
					// is also stale. A maxAge of 0 skips the check.
					if (maxAgeMillis > 0 && (millisecsOld < 0 || millisecsOld > maxAgeMillis ) ) {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the new playlist here, before onHandleIntent
						// checks for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(p);
					}
				} // else cancelled or error
			} catch (FileNotFoundException fnfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		// Null for a stale, missing, unreadable, failed or cancelled load.
		return p;
	}
	
	/**
	 * Saves a playlist to a file.
	 */
	private void savePlaylist(Playlist p, String filename) {
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
        setStatus(PlaylistStatus.SAVING);
    	// The new loader replaces the field, so onDestroy sees it. Because the status is SAVING,
    	// onDestroy does not cancel it.
    	playlistFile = new Playlist.PlaylistLoader(p);
    	if (playlistFile == null) {
    		return;
    	}
        try {
        	playlistFile.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	broadcastSaved(filename);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
        }
	}
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// commit writes synchronously, so the status is stored before the next step. The stored
		// value outlives the service.
		persistStatus(STATUS, s);
	}
	private void persistStatus(String key, PlaylistStatus s) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, s.name());
				ed.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			String n = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(n);
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;
		return isExpanding;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		boolean isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoading;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean isLoading = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isLoading;
	}
	static Intent createLoadIntent(Context context, String playlist_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617639210_e21f7050a4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		// A max age of 0 means the file is loaded whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void broadcastSaved(String filename) {
		Intent br = new Intent();
        br.setAction(ACTION_PLAYLIST_SAVED);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(br);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent br = new Intent();
        br.setAction(ACTION_ERROR);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed. Filename and playlist id are added
        // only when they are not null.
        br.putExtra(EXTRA_STATUS, status.name()); 
        if (filename != null) {
        	br.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	br.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(br);
	}
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}
}
