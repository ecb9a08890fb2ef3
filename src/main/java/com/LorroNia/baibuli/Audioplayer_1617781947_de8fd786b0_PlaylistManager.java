/*
 * Runs playlist loading, expanding and saving as an IntentService, reporting each result as a
 * local broadcast and writing its progress status to SharedPreferences so other components can
 * poll it through the static getters. onStartCommand runs on the main thread and handles CANCEL at
 * once, flagging and cancelling the current loader or expander, while onHandleIntent handles LOAD,
 * EXPAND and SAVE one intent at a time on the worker thread. The volatile loader, expander and
 * flag fields are how that main-thread cancel reaches work in progress. A loaded or expanded
 * playlist goes into a static field, which EXPAND and SAVE then read, so both depend on an earlier
 * successful LOAD or setCurrentPlaylist call.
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

public class Audioplayer_1617781947_de8fd786b0_PlaylistManager extends IntentService {

	// Private Constants

	private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617781947_de8fd786b0.PlaylistManager.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    

    /**
     * Extra keys use their own prefix, separate from the action prefix, so senders must use these
     * exact keys rather than deriving them from action names.
     */
    private static final String EXTRA_PREFIX =
    	"com.LorroNia.baibuli.PlaylistManager.";
   
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME"; // For LOAD, EXPAND and SAVE
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID"; // For EXPAND
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID"; // For EXPAND
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; // For EXPAND
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // For EXPAND
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // For EXPAND
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // For LOAD
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS"; // For ERROR and PLAYLIST_NOT_LOADED broadcasts
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID"; // For PLAYLIST_ and ERROR broadcasts

    /**
     * The status is stored here under PREF_STATUS so the static getters can read it through any
     * ContextWrapper without a reference to the running service.
     */
    private static final String PREFS_NAME =
    	"com.LorroNia.baibuli.Audioplayer_1617781947_de8fd786b0.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    
    // Fields

    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load and, after savePlaylist replaces it, the loader for a save,
     * which is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so later LOAD or EXPAND intents on this
     * instance also report as cancelled.
     */
    private volatile boolean cancelled;
    
    
    // Constructors

    /**
     * Workaround for the fact that IntentService has no noarg constructor
     */
    public Audioplayer_1617781947_de8fd786b0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617781947_de8fd786b0_PlaylistManager");
    }

    
    // Package-Private Static Getters

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    // Public Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is cancelled by writing its state directly, while the expander is
     * cancelled through cancel(); a save is left to finish.
     */
    @Override
    public void onDestroy() {
    	
		// Cancel any in-flight loads or expansions.
    	
    	// A save in progress is not cancelled.
	   if (status != PlaylistStatus.SAVING && fileLoader != null &&
	   		(fileLoader.isPending() || fileLoader.isRunning()))
	   		fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
       if (expander != null && (expander.isPending() || expander.isRunning()))
    	    expander.cancel();
		super.onDestroy();
    }
  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            	
    	// CANCEL is handled here because onHandleIntent would only see it after the current job
    	// finished.
    	if (intent != null) {
        	String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (fileLoader != null)
    				fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	        if (expander != null)
    	    	    expander.cancel();
    	    	stopSelf();
    		}
    	}
    	
   		// CANCEL intents are passed on as well, so they are also queued and reach onHandleIntent,
   		// where they do nothing.
   		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
        	String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {
        		// Try to load a playlist.
        		
        		setStatus(PlaylistStatus.LOADING);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// The default is one day, 86,400,000 ms; a value of 0 or less turns the age check
        		// in loadPlaylist off.
        		long maxAgeMillis = intent.getLongExtra(
        			EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
        		// With a null name, the error broadcast carries no filename extra.
        		if (fileName == null || "".equals(fileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        		// Any cancel signal wins over a built playlist, so currentPlaylist is left
        		// unchanged and the caller gets CANCELLED_LOADING.
        		if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
        			(expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(fileName, null);
    	    	} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before sending, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
    	    	} else {
					// A null result covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them
					// apart by EXTRA_STATUS.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}

        	} else if (ACTION_EXPAND.equals(action)) {
        		// Expand the current playlist using the parallel string arrays
        		// given by the resource IDs for the file names, track titles,
        		// track descriptions, and track types.
        	
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist playlist = null;
        		Playlist oldPlaylist = getCurrentPlaylist();
        		// EXPAND can only extend an existing playlist; without one it broadcasts
        		// ERROR_EXPANDING with no id.
        		String playlistId = null;
        		if (oldPlaylist != null)
        			playlistId = oldPlaylist.id;
        		else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
        		}
        		
        		// Missing resource IDs default to 0, which is not a valid resource, so callers
        		// must supply all four arrays for getStringArray to succeed.
        		int filesResID = intent.getIntExtra(
        			EXTRA_FILES_RES_ID, 0);
        		int titlesResID = intent.getIntExtra(
        			EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResID = intent.getIntExtra(
            			EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResID = intent.getIntExtra(
        			EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving needs the flag plus a filename that is not empty; a null filename passes
        		// this test, and savePlaylist then reports ERROR_SAVING.
        		boolean saveAfterExpanding = (!"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

    	        if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
    	       	} else if (oldPlaylist != null) {
	        		Resources res = getResources();
	        		if (res != null) {
	        			// The expander is kept in the field so a CANCEL can reach it during
	        			// expand, and it is seeded with the old playlist's id, title, paths,
	        			// description and tracks.
	        			expander = new Playlist.PlaylistExpander(oldPlaylist.id,
        					oldPlaylist.title);
	        			if (expander != null) {
	        				String filenames[] = res.getStringArray(
	        				filesResID);
	        				String titles[] = res.getStringArray(
	        					titlesResID);
	        				String descriptions[] = res.getStringArray(
	        					descriptionsResID);
	        				String trackTypeStrings[] = res.getStringArray(
	        					trackTypesResID);
	        				expander.basePath = oldPlaylist.basePath;
	        				expander.folder = oldPlaylist.folder;
	        				expander.description = oldPlaylist.description;
	        				expander.tracks = oldPlaylist.tracks;
	                		playlist = expander.expand(
	                			filenames, titles, descriptions, trackTypeStrings).build();
           				}
        			}
        		}
        		
    	        // Cancellation is checked after expand returns, so a cancel during expansion
    	        // discards its result.
    	        if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
    	        } else if (playlist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the old playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        		
        	} else if (ACTION_SAVE.equals(action)) {
        		// Save a playlist.
        		
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is current; a null playlist or filename ends in
        		// ERROR_SAVING.
        		savePlaylist(getCurrentPlaylist(),
        			intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand.
        	}
    	}
    }
        
    
    // Private Methods
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns a playlist only when loading succeeded and the file is young enough; otherwise
    	// it returns null and leaves the reason in status.
    	Playlist playlist = null;
    	fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader != null) {
        	try {
        		// The time is taken before the load, so time spent reading the file does not add
        		// to the playlist's age.
        		long now = System.currentTimeMillis();
        		fileLoader.load(this, filename);
	        	if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
	        		long age = now - fileLoader.timestamp;
	        		// With a one-day limit, a timestamp 90,000,000 ms old gives age above
	        		// 86,400,000 and is STALE; a timestamp in the future gives a negative age and
	        		// is also STALE.
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
			    		playlist = fileLoader.build(this);
			    		setStatus(PlaylistStatus.FRESH);
		        		// AudioService is told about the playlist here, even if onHandleIntent
		        		// later finds a cancel and suppresses the LOADED broadcast.
		        		AudioService.onPlaylistLoaded(playlist);
	        		}
	        	} else if (fileLoader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException extends IOException, so it has to be caught first to
        		// produce NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// Every path that does not reach the early return, whether from bad input or an
    	// IOException, ends in ERROR_SAVING and an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save loader replaces the field, and SAVING is set just before it, so onDestroy
    		// leaves this save alone.
    		fileLoader = new Playlist.PlaylistLoader(playlist);
    		if (fileLoader != null) {
	    		try {
    				fileLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
    				return;
    			} catch (IOException e) {
	        		e.printStackTrace();
	    		}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Each status change is written to preferences as well as to the field, so pollers in
        // other components follow every step.
        status = newStatus;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus myStatus) {
        
        // Get SharedPreferences from service
        SharedPreferences settings = getSharedPreferences(
        	PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null) {
            
            // Save SharedPreferences
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, myStatus.name());
                // commit writes synchronously, so the new status is readable through getStatus
                // once setStatus returns.
                editor.commit();
            }
        }
    }
    
    
    // Package-Private Static Methods
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
	}
    
    
    // Package-Private Static Getters
    
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Returns UNKNOWN when no status has been stored; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
        
        // Get the settings
        SharedPreferences sharedPrefs = cw.getSharedPreferences(
        	PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            
            // Try to load the status
            if (sharedPrefs.contains(PREF_STATUS)) {
                String statusString = sharedPrefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name());
               	myStatus = PlaylistStatus.valueOf(statusString);
            }
        }		
        return myStatus;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These checks read the stored status, not the field, so they work from any component with a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING);
    }

    
    // Package-Private Static Intent Creators
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    		Audioplayer_1617781947_de8fd786b0_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check, so a saved playlist loads whatever its
    	// age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    
    // Private Methods - Broadcasting
    
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The status extra comes from the field, so each caller sets the status before calling; every
     * call in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    
    // Public Static Constant Getters
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
