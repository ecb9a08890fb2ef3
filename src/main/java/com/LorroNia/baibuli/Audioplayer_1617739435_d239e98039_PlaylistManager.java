/*
 * Runs playlist load, expand and save requests one intent at a time on a background worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each request
 * moves a status value through stages. The status is kept in a field and also written to private
 * shared preferences, so other components can read it through the static getStatus helpers.
 * Results go out as local broadcasts whose actions all begin with getActionPrefix(). A loaded or
 * expanded playlist becomes the static currentPlaylist, which expand and save later read, so a
 * load or setCurrentPlaylist call must come before them.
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

public class Audioplayer_1617739435_d239e98039_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing resets it, so once set, any later load or expand in this service instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the latest load or save, so that onDestroy and CANCEL can mark it
	 * cancelled from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander for the latest expand; it is kept in a field for the same reason as the
	 * loader, and the load branch also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the stage; setStatus also persists it, and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and with other classes; it is set by
	 * sendLoadedBroadcast, sendExpandedBroadcast and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;  // The current playlist
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1617739435_d239e98039_PlaylistManager() {
		super("Audioplayer_1617739435_d239e98039_PlaylistManager");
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
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; a load that is running or pending is marked
    	// cancelled, and an expander that is running or pending is cancelled.
    	if ((status != PlaylistStatus.SAVING) &&
    			(loader != null) && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one by one on its worker thread, so CANCEL must act
		// here; if handled in onHandleIntent it would wait behind the very job it is meant to
		// stop.
		if ((intent != null) && (Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if ((loader != null)) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if ((expander != null)) {
	    		expander.cancel();
	    	}
			
			stopSelf();
		}
		// The CANCEL intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ((Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
    			// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
    			// the request at once.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
    			// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
    			// always sends 0, which turns the age check off.
    			final long maxAgeMillis = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS",
    					86400000L);

    			// If no valid filename was provided then send an error message
    			if ((filename == null) || ("".equals(filename))) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
    				return;
    			}
    			
    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

    			// Cancellation is checked before the result, so a playlist that did load is not
    			// announced if a CANCEL arrived meanwhile.
    			if (cancelled || ((loader != null) && (loader.isCancelled())) || (this.expander != null) && (this.expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
            		sendErrorBroadcast(filename, null);
    			}
    			else if (playlist != null){
    				sendLoadedBroadcast(playlist, filename);
    			}
    			else {
    				// Reached for a missing, stale, failed or errored file; the STATUS extra
    				// carries whichever stage loadPlaylist left behind.
    				sendNotLoadedBroadcast(playlist, filename);
    			}
    			return;
    		}
    		
    		if ((Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
    			// none set it ends as ERROR_EXPANDING.
    			final Playlist unexpandedPlaylist = currentPlaylist;
    			if (unexpandedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendErrorBroadcast(null, null);
    				return;
    			}
    			final String playlistId = unexpandedPlaylist.id;
        		// The four resource ids default to 0 when absent, and getStringArray(0) throws
        		// Resources.NotFoundException, so callers must supply all four.
        		final int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
        		final int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
        		final int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		final int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
    			// Needs both the flag and a filename that is not empty; a null filename passes
    			// this test, but savePlaylist then rejects it with ERROR_SAVING.
    			final boolean saveAfterExpanding = (!"".equals(filename))  &&
    					intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			Playlist expandedPlaylist = null;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, unexpandedPlaylist.id);
            		return;
    			}
    			else if (unexpandedPlaylist != null) {
    				final Resources resources = getResources();
    				if (resources != null) {
    					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
    					if (expander != null) {
    						final String[] files = resources.getStringArray(filesResId);
    						final String[] titles = resources.getStringArray(titlesResId);
    						final String[] descriptions = resources.getStringArray(descriptionsResId);
    						final String[] trackTypes = resources.getStringArray(trackTypesResId);
    				
    						// Copy the playlist's existing values into the expander.
    						expander.files = unexpandedPlaylist.files;
    						expander.descriptions = unexpandedPlaylist.descriptions;
    						expander.titles = unexpandedPlaylist.titles;
    						expander.trackTypes = unexpandedPlaylist.trackTypes;
    				
    						// The expander already holds the playlist's own arrays; the four
    						// resource arrays are passed to expand, and build() gives the new
    						// playlist.
    						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			// As in the load branch, a cancel takes precedence over any result.
    			if ((expander != null) && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendErrorBroadcast(null, playlistId);
    			}
    			else if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
        			// The unexpanded playlist is taken out of AudioService; the broadcast that
        			// follows makes the expanded one current.
        			AudioService.removePlaylist(unexpandedPlaylist);
    				sendExpandedBroadcast(expandedPlaylist);
    				// Saving comes after the EXPANDED broadcast, and savePlaylist moves the status
    				// on to SAVING and then SAVED or ERROR_SAVING.
    				if (saveAfterExpanding) {
    					savePlaylist(expandedPlaylist, filename);
    				}
    			}
				else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendErrorBroadcast(null, playlistId);
				}
    			return;
    		}
    		
    		if ((Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever is current; a null playlist or a null or empty filename ends in
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
    			return;
    		}
    		
    		// CANCEL intents arrive here because onStartCommand passes them on; nothing is left to
    		// do.
    		if ((Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
    			// Cancellation is handled in onStartCommand.
    		}
    	}
    }
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. Otherwise it returns null, with the status set to NOT_FOUND, STALE or ERROR_LOADING;
     * a cancelled or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Pull the playlist from the file...
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || (loader.hasFailed())) {
					return playlist;
				}
				
				final long playlistAge = now - loader.timestamp;
	    		// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
	    		// the age is 90,000,000, which is stale; a timestamp later than now gives a
	    		// negative age, also stale; a maxAgeMillis of 0 or less skips the check.
	    		if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {  // Playlist is stale
					setStatus(PlaylistStatus.STALE);
				}
	    		else {
			    	playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is registered with AudioService.
					AudioService.addPlaylist(playlist);
	    		}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
		return playlist;
    }

    /**
     * Ends in SAVED with a saved broadcast only when save returns normally; a null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean success = false;
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so onDestroy sees this loader while the status is SAVING
	    	// and leaves it alone.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				success = true;
	    	} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
		}
    }
    
    /**
     * Every stage change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
        		"com.LorroNia.baibuli.Audioplayer_1617739435_d239e98039.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putString(key, status.name());
	            // commit writes synchronously on the worker thread, so a getStatus call made right
	            // after sees the new stage.
	            prefsEditor.commit();
	        }
    	}
    }
    
    /**
     * Reads the persisted stage, so callers need only a context and no reference to the service.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.LorroNia.baibuli.Audioplayer_1617739435_d239e98039.PlaylistManager", Context.MODE_PRIVATE);
    	if ((prefs != null) && (prefs.contains("STATUS"))) {
    		final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
    		// constant.
    		return PlaylistStatus.valueOf(status);
    	}
    	else {
    		return PlaylistStatus.UNKNOWN;
    	}
    }

    static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "action.LOAD", null,
    			context, Audioplayer_1617739435_d239e98039_PlaylistManager.class);
   		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
   		// Max age 0 turns off the staleness check in loadPlaylist, so any readable file is loaded.
   		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS",
   				0l);
    	return intent;
    }

    private void sendLoadedBroadcast(final Playlist playlist, final String filename) {
    	if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast goes out, so receivers can already read
			// it through getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }

    private void sendNotLoadedBroadcast(final Playlist playlist, final String filename) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
	    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendExpandedBroadcast(final Playlist playlist) {
    	if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }

    private void sendSavedBroadcast(final String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either
     * being absent; STATUS tells them which step failed.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audioplayer_1617739435_d239e98039_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Every action and broadcast name in this service is built from this prefix.
     */
    public static String getActionPrefix() {
    	return "com.LorroNia.baibuli.Audioplayer_1617739435_d239e98039.PlaylistManager.";
    }
    
}
