/*
 * Runs as an IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent sends LOAD
 * through loadPlaylist, builds a larger playlist from four string-array resources for EXPAND, and
 * sends SAVE through savePlaylist. Every step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can read it through the static getStatus helpers.
 * The static currentPlaylist is the input to EXPAND and SAVE, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the loader and expander that the worker thread is using.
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

public class Audioplayer_1617637621_f92f19006b_PlaylistManager extends IntentService {
	private static final String TAG =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager";
	private static final String ACTION_LOAD =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.LorroNia.baibuli.Audioplayer_1617637621_f92f19006b.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		"com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and broadcastError,
	 * hence volatile; setStatus is the only writer after construction.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, not a local, so that onStartCommand and onDestroy can reach the running
	 * loader and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set it makes every later LOAD and
	 * EXPAND on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance, which stops once its queue is empty; a later
	 * instance's EXPAND or SAVE works on it.
	 */
	private static Playlist currentPlaylist;
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	public Audioplayer_1617637621_f92f19006b_PlaylistManager() {
		super("Audioplayer_1617637621_f92f19006b_PlaylistManager");
	} // Playlist Manager

	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate
	

    @Override
    public void onDestroy() {
    	/*
    	 * Don't do this if we're in the middle of saving right now...
    	 */
    	if(status != PlaylistStatus.SAVING) {
    		// A running load or save is cancelled by setting the loader state directly; the loader
    		// is expected to check that state while it works.
    		if(playlistLoader != null) {
    			if(playlistLoader.isLoading() || playlistLoader.isSaving()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}

    	// The expander is cancelled whatever the status, since an expansion has no file write to
    	// protect.
    	if(expander != null) {
	        if(expander.isPending() || expander.isRunning()) {
	        	expander.cancel();
	        }
		}
        super.onDestroy();
    } // onDestroy    

    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still inside onHandleIntent; the super call still queues the CANCEL intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	            if(playlistLoader != null) {
	    			playlistLoader.state = 
	    					Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	            if(expander != null) {
	            	expander.cancel();
	            }
	            // Asks the service to stop, which leads to onDestroy and its own cancellation of
	            // the loader and expander.
	            stopSelf();
	        }
	    }
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day.
    			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					86400000L);
                // A null or empty name ends the request as ERROR_LOADING before any loader is
                // created; the error broadcast then has no filename extra.
                if(fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                
    			// If necessary, actually load the playlist.
    			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
    			
    			// If we're canceled, do clean up and bail out.
                if(cancelled || 
                	(playlistLoader != null && playlistLoader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
        			// Cancellation can come from the CANCEL flag, the loader state or the
        			// expander, and it takes priority over any playlist that was loaded.
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                	return;
                }
                
                // Tell listeners whether the playlist could be loaded.
    			if(playlist != null) {
    				if(playlist != null) {
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// currentPlaylist is replaced before the broadcast goes out, so receivers
            			// can call getCurrentPlaylist straight away.
            			currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	        broadcaster.sendBroadcast(broadcastIntent);
    				}
    			} else {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status here was set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
        			// still LOADING when the loader reported failure without throwing.
        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        	        broadcaster.sendBroadcast(broadcastIntent);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = currentPlaylist;
    			if(playlist != null) {
                	String playlistId = playlist.id;
                	Playlist expanded = null;
                	// Each of the four array ids must be passed as a real string-array resource;
                	// an absent extra gives 0, which getStringArray cannot resolve.
                	int filesResId = intent.getIntExtra(
                			EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(
                			EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(
                			EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(
                			EXTRA_TRACK_TYPES_RES_ID, 0);
        			String fileName = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename still yields true here, because "" does not equal null;
        			// savePlaylist then rejects it with ERROR_SAVING.
        			boolean saveAfterExpanding =
        					(!"".equals(fileName) &&
        						intent.getBooleanExtra(
        							EXTRA_SAVE_AFTER_EXPANDING, false));
        			
                	if(cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                	} else {
                		if(playlist != null) {
                    		Resources resources = getResources();
                    		if(resources != null) {
                    			// The new expander goes into the field before any work, so a
                    			// CANCEL that arrives during addTracks or build can reach it.
                    			expander = new Playlist.PlaylistExpander(playlist.id, 
                    					playlist.title);
                    			if(expander != null) {
                            		String[] files =
                                			resources.getStringArray(filesResId);
                                	String[] titles =
                            			resources.getStringArray(titlesResId);
                                	String[] descriptions = 
                            			resources.getStringArray(descriptionsResId);
                                	String[] trackTypes =
                            			resources.getStringArray(trackTypesResId);
                            		// Copies the playlist's metadata so that the expanded playlist
                            		// keeps it; only the track list comes from the resources.
                            		expander.description = playlist.description;
                            		expander.artwork = playlist.artwork;
                            		expander.author = playlist.author;
                            		expander.category = playlist.category;
                					Playlist.PlaylistExpander pe = expander.addTracks(
                    					files, titles, descriptions, trackTypes);
                					expanded = pe.build();
                				}
                        	}
                		}
                	}
    				
            		// A cancel that arrives during build overrides a finished result, so nothing
            		// is published and the status becomes CANCELLED_EXPANDING.
            		if(expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		} else if (expanded != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// AudioService is notified first, then currentPlaylist becomes the
                    	// expanded playlist before the broadcast, which carries only the expanded
                    	// id.
                    	AudioService.playlistExpanded(playlist);
            			if(expanded != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = expanded;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                					expanded.id);
                	        broadcaster.sendBroadcast(broadcastIntent);
            			}
                        
                    	// The save runs on this same worker thread, so the next queued intent
                    	// waits until it has finished.
                    	if(saveAfterExpanding) {
                    		savePlaylist(expanded, fileName);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                } else {
                	// With no current playlist there is no id to report, so the error broadcast
                	// carries the status alone.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			Playlist playlist = currentPlaylist;
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing current playlist or filename is rejected inside savePlaylist with
    			// ERROR_SAVING.
    			savePlaylist(playlist, fileName);
            } else if(ACTION_CANCEL.equals(action)) {
				// No-op... it's already getting handled elsewhere.
			}
        }
	} // onHandleIntent


    /**
     * Returns the playlist only when the saved copy is young enough, and otherwise returns null
     * with the reason left in status. The age is the time taken before the load minus the saved
     * timestamp. With maxAgeMillis 86400000, a file saved two hours earlier gives 7200000 and is
     * FRESH; one saved two days earlier gives 172800000 and is STALE. A maxAgeMillis of zero or
     * less accepts any age, while a negative age (a timestamp in the future) otherwise counts as
     * stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				long loadedAt = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load returns null and leaves the status at LOADING for the
				// caller to interpret.
				if(playlistLoader.isCancelled() ||
					playlistLoader.hasFailed()) {
				} else {
					long age = loadedAt - playlistLoader.timestamp;

					if(maxAgeMillis <= 0 || 
						(age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.playlistLoaded(playlist);

					} else {
			        	setStatus(PlaylistStatus.STALE);
					}
				}
     		} catch(FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
     	} // if there's a playlistLoader
		return playlist;
    } // loadPlaylist


	/**
	 * Validates its input, wraps the playlist in a new loader and writes it under fileName, then
	 * broadcasts either PLAYLIST_SAVED or an error. The status is SAVING while the write runs,
	 * which is what keeps onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) {
        	return;
        }
        
        try {
        	playlistLoader.save(this, fileName);
        	setStatus(PlaylistStatus.SAVED); 
        	broadcastSaved(fileName);
        } catch(IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
        }
	} // savePlaylist
	
	
	/**
	 * Every status change is written straight through to preferences, so getStatus reflects it
	 * even after this service has been destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	persistStatus("STATUS", status);
	} // setStatus
	
	private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = 
    			this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the stored status is current before any
    			// broadcast that follows it.
    			editor.commit();
    		}
    	}
	} // persistStatus
	
	
	/**
	 * Reads the status from the same preferences file that persistStatus writes, and returns
	 * UNKNOWN if no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(TAG, 
    			Context.MODE_PRIVATE);
    	if(prefs != null) {
    		if(prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(
        				prefs.getString(
        					"STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return status;
	} // getStatus
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	} // isExpanding
	
	
	/**
	 * EXPANDING counts as busy for both loading and saving, because an expansion replaces the
	 * current playlist and may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	} // isBusyLoading
	

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	} // isBusySaving

	
	/**
	 * Builds an explicit intent for this service that the caller passes to startService; the
	 * result arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null,
				context,
				Audioplayer_1617637621_f92f19006b_PlaylistManager.class);

		intent.putExtra(
				Audioplayer_1617637621_f92f19006b_PlaylistManager.EXTRA_FILENAME,
				fileName);
		
		/*
		 * A max age of 0 accepts the saved playlist whatever its age.
		 */
		intent.putExtra(
				Audioplayer_1617637621_f92f19006b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	} // createLoadIntent
	

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
	} // broadcastSaved
	
	
	/**
	 * The status name is always included, but the filename and playlist id are added only when
	 * they are non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(broadcastIntent);
	} // broadcastError
	
	
	/**
	 * Every action and broadcast action string above begins with this prefix; the extra keys use a
	 * different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}
	
	
} // Playlist Manager
