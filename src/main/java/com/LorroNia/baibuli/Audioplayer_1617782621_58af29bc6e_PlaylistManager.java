/*
 * An IntentService that loads, expands and saves one playlist, keeping it in a static field that
 * every instance shares. Requests run one at a time on the worker thread through onHandleIntent: a
 * load reads a file through Playlist.PlaylistLoader and keeps the result only if it is fresh
 * enough, an expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, and a save writes the current playlist. Each
 * step records a PlaylistStatus both in memory and in shared preferences, where the static
 * getStatus helpers read it. Outcomes are reported as local Intents carrying a file path, playlist
 * id or status name. Cancel requests are handled on the main thread in onStartCommand by setting
 * flags that the worker checks once a load or expand returns.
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

public class Audioplayer_1617782621_58af29bc6e_PlaylistManager extends IntentService {
    /**
     * Read by expand and save; set only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    // request actions
    public static String getActionPrefix() { return "com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.PlaylistManager."; }
    /**
     * onHandleIntent dispatches by exact string match, so request intents must carry one of these
     * actions.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // request extras
    private static final String PARAM_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    /**
     * When absent the load uses one day (86,400,000 ms); zero or a negative value turns the age
     * check off.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // the following apply to ACTION_EXPAND
    private static final String PARAM_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // broadcast actions
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // status names
    private static final String PREFERENCE_ROOT = "com.LorroNia.baibuli.Audioplayer_1617782621_58af29bc6e.PlaylistManager";
    /**
     * Key inside the PREFERENCE_ROOT preferences file that holds the last status name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    
    // broadcast params
    private static final String BROADCAST_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Same key as the request extra, so senders and receivers use one name for the path.
     */
    private static final String BROADCAST_FILENAME = PARAM_FILENAME;
    
    // variables
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; error broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1617782621_58af29bc6e_PlaylistManager() {
        super("Audioplayer_1617782621_58af29bc6e_PlaylistManager");
    }
     
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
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
	    // While saving, the loader field holds the saver, so it is left to finish; an expander is
	    // stopped in every case.
	    if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    }
    	}
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
	    }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The worker is busy with the current request, so cancel has to act here; the intent
            // still reaches super and is queued, but onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
        	    if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
	            if (expander != null) {
                	expander.cancel();
                }
	            // stopSelf with no start id asks the service to stop, which leads to onDestroy.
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
            	setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000) ;
                // A null path adds no filename extra to the error broadcast; an empty one is added
                // as is.
                if (filePath == null || "".equals(filePath)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filePath, null) ;
                	return;
                }
                Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);

                // Loading is synchronous, so cancellation is checked only once it returns; any of
                // the three flags discards a loaded playlist, even one loadPlaylist already marked
                // FRESH.
                if (cancelled
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filePath, null) ;
                }
                else {
                	if (playlist != null) {
            	        if (playlist != null) {
            	        	Intent localIntent = new Intent() ;
				        	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	setCurrentPlaylist(playlist);
				        	localIntent.putExtra(BROADCAST_FILENAME, filePath) ;
				        	localIntent.putExtra(BROADCAST_PLAYLIST_ID, playlist.id) ;
	                	    broadcaster.a(localIntent);
                    	}
                	}
                	else {
	                	// No cancel but no playlist: the status sent tells why, as STALE,
	                	// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported an
	                	// interruption.
	                	Intent localIntent = new Intent() ;
		        		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
		        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	localIntent.putExtra(BROADCAST_STATUS, status.name()) ;
			        	localIntent.putExtra(BROADCAST_FILENAME, filePath) ;
			        	broadcaster.a(localIntent);
					}
                }
        	}
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// This local shadows the static field of the same name.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = currentPlaylist.id;
            	// A missing id reads as 0, so callers must supply all four resource ids.
            	final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filePath = intent.getStringExtra(PARAM_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean doSave = ! "".equals(filePath)
						&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, currentPlaylist.id) ;
                }
                else {
                	if (currentPlaylist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
		            	    // Kept in the field so that onStartCommand and onDestroy can cancel it
		            	    // while expand runs.
		            	    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title) ;
	            	        if (expander != null) {
	    		            	String[] files = resources.getStringArray(filesResId) ;
	    		            	String[] titles = resources.getStringArray(titlesResId) ;
	    		            	String[] descriptions = resources.getStringArray(descriptionsResId) ;
	    		            	String[] trackTypes = resources.getStringArray(trackTypesResId) ;
	    		            	// inherit values from currentPlaylist
	    		            	expander.description = currentPlaylist.description ;
	    		            	expander.album = currentPlaylist.album ;
	    		            	expander.artist = currentPlaylist.artist ;
	    		            	expander.genre = currentPlaylist.genre ;
	    		            	// The arrays go in the order files, titles, descriptions, track
	    		            	// types.
	    		            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
		    		        }
		            	}
		            }
                }
            	// Expander cancellation wins over a result, so a playlist built just before
            	// cancelling is dropped.
            	if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, playlistId);
            	}
            	else if (expandedPlaylist != null) {
	            	
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
					// AudioService is given the playlist as it was before expanding; the expanded
					// one replaces it only below.
					AudioService.onPlaylistExpanded(currentPlaylist);
	            	
	            	if (expandedPlaylist != null) {
	                	Intent localIntent = new Intent();
	                	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		setCurrentPlaylist(expandedPlaylist);
	        	        localIntent.putExtra(BROADCAST_PLAYLIST_ID, expandedPlaylist.id);
	        	        broadcaster.a(localIntent);
	              	}
	            	
	            	// Saving comes after the expanded intent, so receivers get it before the saved
	            	// or error intent.
	            	if (doSave) {
				    	savePlaylist(expandedPlaylist, filePath);
					}
				}
				else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
				}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Works on the shared current playlist; a null playlist or path ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = getCurrentPlaylist();
                final String filePath = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filePath);
              }
            else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when it loaded uncancelled and passed the age check. Example with a
     * max age of 3,600,000 ms: a timestamp 30 minutes old gives age 1,800,000, which is FRESH; one
     * 2 hours old gives 7,200,000, which is STALE; a future timestamp gives a negative age, which
     * is STALE unless max age is 0 or less.
     */
    private Playlist loadPlaylist(final String filePath, long maxAgeMillisecs) {
        // Stored in the field before load starts so that a cancel can reach it.
        loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
        if (loader != null) {
            try {
        	    // Taken before the read, so a slow load does not add to the measured age.
        	    final long currentTimeMillis = System.currentTimeMillis();
       	        loader.load(this, filePath);
        	    if (loader.isCancelled() || loader.isInterrupted()) {
        	    	// nothing loaded, playlist stays null
        	    }
        	    else {
        			final long dateMillis = loader.timestamp;
        			final long ageMillis = currentTimeMillis - dateMillis ;
        			// A max age of 0 or less accepts any timestamp, future ones included.
        			if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
	                    playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
        			}
        			else if (ageMillis < 0) {
    	                setStatus(PlaylistStatus.STALE);
        			}
					else {
						setStatus(PlaylistStatus.STALE);
					}
        	    }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }
    
    /**
     * Swaps the loader field for one wrapping the playlist. Success sets SAVED, sends the saved
     * intent and returns; a null playlist, a null or empty path, or an IOException falls through
     * to ERROR_SAVING with an error intent.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
    	if (playlist != null && filePath != null && ! "".equals(filePath)) {
        	setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
	    		try {
			        loader.save(this, filePath);
			        setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
					return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
    		}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
    }

    /**
     * The preference copy lets other components read the status through getStatus.
     */
    private void setStatus(PlaylistStatus stat) {
    	status = stat;
        putStatus(PREFERENCE_STATUS, stat);
    }

	private void putStatus(String key, PlaylistStatus stat) {
		//getSharedPreferences will return handle to specified file
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_ROOT, 0) ;
		if (prefs != null) {
			//Editor is used for modifying values
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored; a stored value must be a PlaylistStatus name
	 * or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_ROOT, 0) ;
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * These read the stored status, so they reflect the last one written, even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final boolean result;
    	PlaylistStatus status = getStatus(contextWrapper);
		result = status == PlaylistStatus.EXPANDING;
    	return result;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final boolean result;
		final PlaylistStatus status = getStatus(contextWrapper);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final boolean result;
		final PlaylistStatus status = getStatus(contextWrapper);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

    /**
     * Max age 0 turns the freshness check off, so any readable file is loaded.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1617782621_58af29bc6e_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filePath);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	private void broadcastSaved(String filePath) {
    	Intent localIntent = new Intent() ;
    	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(BROADCAST_FILENAME, filePath) ;
    	broadcaster.a(localIntent);
	}

	/**
	 * Null path or id are left out; the status comes from the field at the time of the call.
	 */
	private void broadcastError(String filePath, String playlistId) {
    	Intent localIntent = new Intent() ;
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(BROADCAST_STATUS, status.name()) ;
    	if (filePath != null) {
        	localIntent.putExtra(BROADCAST_FILENAME, filePath) ;
    	}
    	if (playlistId != null) {
        	localIntent.putExtra(BROADCAST_PLAYLIST_ID, playlistId) ;
    	}
    	broadcaster.a(localIntent);
	}
}
