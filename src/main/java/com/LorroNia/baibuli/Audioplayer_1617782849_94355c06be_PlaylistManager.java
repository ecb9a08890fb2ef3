/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each chosen
 * by an action string under getActionPrefix(). Each request records its progress through
 * setStatus, which keeps it in a volatile field and also persists it to shared preferences so the
 * static getStatus and is...() helpers can report it from other components. Finished playlists are
 * published through the static currentPlaylist, which expand and save read as their input, and
 * outcomes go out as local broadcasts. A CANCEL intent is acted on at once in onStartCommand by
 * setting a flag and marking the current loader and expander cancelled.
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

public class Audioplayer_1617782849_94355c06be_PlaylistManager extends IntentService
{

	/**
	 * The worker also writes this after a successful load or expand, replacing whatever the last
	 * request produced.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1617782849_94355c06be_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
    	return Audioplayer_1617782849_94355c06be_PlaylistManager.currentPlaylist;
	}

    /**
     * Shared by every instance and caller; EXPAND and SAVE act on whatever it holds when they run,
     * and it is null until something stores a playlist.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1617782849_94355c06be_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617782849_94355c06be_PlaylistManager");
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because onDestroy reads it on the main thread while the worker updates it; it is
     * changed through setStatus so the persisted copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and checked by the worker after loading and before
     * expanding; once set it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Created here because onCreate runs before any intent reaches onHandleIntent, so every
    	// broadcast has a manager to go through.
    	this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Abort unfinished work, but let a save run to completion
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}
    	// The expander has no SAVING exception, so an expansion in progress is cancelled whenever
    	// the service is destroyed.
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
    	// effect even while onHandleIntent is busy with an earlier request.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if ((Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
	    		this.cancelled = true;
		    	if (this.loader != null) {
		    		this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		    	}
		    	if (this.expander != null) {
		    		this.expander.cancel();
		    	}
		    	this.stopSelf();
	    	}
    	}
    	// CANCEL intents are still queued and later reach onHandleIntent, which ignores them.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
	    	    // Defaults to 86400000 ms, which is 24 hours; createLoadIntent passes 0, which
	    	    // turns the age check off.
	    	    final long maxAgeMillis = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		Playlist playlist = null;
	    		// A null or empty file name fails with ERROR_LOADING before any loader is created.
	    		if (fileName != null && !"".equals(fileName)) {
	            	playlist = this.loadPlaylist(fileName, maxAgeMillis);
	    		}
	    		else {
	    	        this.setStatus(PlaylistStatus.ERROR_LOADING);
	    			this.broadcastError(fileName, null);
	    			return;
	    		}
	        	// Cancellation takes priority over any result: once a cancel has been seen, even a
	        	// loaded playlist is dropped and CANCELLED_LOADING is broadcast.
	        	if (this.cancelled || (this.loader != null && this.loader.isCancelled())
	        	|| (this.expander != null && this.expander.isCancelled())) {
	    	        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		this.broadcastError(fileName, null);
	        		return;
	        	}
	        	if (playlist != null) {
	    			if (playlist != null) {
		    			Intent successIntent = new Intent();
		    			successIntent.setAction(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		    			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Published before the broadcast so receivers can fetch it through
		        		// getCurrentPlaylist.
		        		Audioplayer_1617782849_94355c06be_PlaylistManager.setCurrentPlaylist(playlist);
		    			successIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
		    			successIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			broadcaster.sendBroadcast(successIntent);
	    			}
	            }
	    		else {
        	    	Intent errorIntent = new Intent();
        	    	errorIntent.setAction(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        	    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	// STATUS carries what loadPlaylist left behind, such as STALE, NOT_FOUND or
        	    	// ERROR_LOADING, so receivers can tell why nothing was loaded.
        	    	errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
        	    	errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        	    	this.broadcaster.sendBroadcast(errorIntent);
	    		}
            }
            else if ((Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	// With no published playlist the request ends with ERROR_EXPANDING and an error
            	// broadcast carrying neither a file name nor an id.
            	Playlist compressedPlaylist = Audioplayer_1617782849_94355c06be_PlaylistManager.currentPlaylist;
            	if (compressedPlaylist != null) {
            		String compressedPlaylistId = compressedPlaylist.id;
            		// Each id must name a string-array resource; the four arrays are handed to the
            		// expander together.
            		int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
            		Playlist expandedPlaylist = null;
            		boolean saveAfterExpanding = false;
            		// The save flag is read whenever the name is not empty; a null name still
            		// reads it, and savePlaylist then rejects that name with ERROR_SAVING.
            		if (!"".equals(fileName)) {
            			saveAfterExpanding = intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
            		}
        	    	if (this.cancelled) {
        	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, compressedPlaylist.id);
						return;
        	    	}
        	    	else if (compressedPlaylist != null) {
            			Resources resources = this.getResources();
            			if (resources != null) {
            				this.expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
            				if (this.expander != null) {
            			    	String[] files = resources.getStringArray(filesResId);
            			    	String[] titles = resources.getStringArray(titlesResId);
            			    	String[] descriptions = resources.getStringArray(descriptionsResId);
            			    	String[] trackTypes = resources.getStringArray(trackTypesResId);
            			    	this.expander.artist = compressedPlaylist.artist;
            			    	this.expander.artworkUrl = compressedPlaylist.artworkUrl;
            			    	this.expander.album = compressedPlaylist.album;
            			    	this.expander.basePath = compressedPlaylist.basePath;
                            	// Runs on the worker thread; a CANCEL arriving meanwhile calls
                            	// expander.cancel(), which the check below turns into
                            	// CANCELLED_EXPANDING.
                            	expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
            		 		}
            			}
            		}
                	if (this.expander != null && this.expander.isCancelled()) {
    	        	    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			this.broadcastError(null, compressedPlaylistId);
                		return;
                	}
                	if (expandedPlaylist != null) {
                	    this.setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService is handed the compressed playlist, and this happens before
		        		// the expanded one is published.
		        		AudioService.onPlaylistExpanded(compressedPlaylist);
	        			
            			if (expandedPlaylist != null) {
	            			// Broadcast success
			    			Intent successIntent = new Intent();
			    			successIntent.setAction(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			    			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		Audioplayer_1617782849_94355c06be_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			    			successIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    			this.broadcaster.sendBroadcast(successIntent);
            			}

                		// Saving changes the status again, to SAVED or ERROR_SAVING, after
                		// PLAYLIST_EXPANDED has already been sent.
                		if (saveAfterExpanding) {
                			this.savePlaylist(expandedPlaylist, fileName);
                		}
                	}
        	        else {
        	        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        				this.broadcastError(null, compressedPlaylistId);
        	        }
            	}
    	        else {
    	        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				this.broadcastError(null, null);
    	        }
    			return;
            }
            else if ((Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; with none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = Audioplayer_1617782849_94355c06be_PlaylistManager.currentPlaylist;
            	String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
            	this.savePlaylist(playlist, fileName);
            }
            else if ((Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }            
        }
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
     * After cancellation, the status stays LOADING, and after hasFailed it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
    	Playlist playlist = null;

    	// Stored in the field rather than a local so onStartCommand and onDestroy can mark it
    	// cancelled while load() runs.
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
       		try
    		{
    			// Taken before load() so the age is measured from when loading started.
    			long nowMillis = System.currentTimeMillis();
    			this.loader.load(this, fileName);
    			if (this.loader.isCancelled())  {
    				return playlist;
    			}
    			if (this.loader.hasFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			// A positive maximum age rejects playlists saved too long ago or in the future
    			long ageMillis = nowMillis - this.loader.savedAtMillis;
    			// With the 24-hour default, a playlist saved 25 hours earlier gives 90000000 >
    			// 86400000 and is STALE; one stamped a minute ahead gives -60000 and is STALE too;
    			// a maxAgeMillis of 0 accepts both.
    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                	this.setStatus(PlaylistStatus.STALE);
                	return playlist;
    			}
    			playlist = this.loader.createPlaylist(this);
    			this.setStatus(PlaylistStatus.FRESH);
    	    	// Only a fresh playlist reaches AudioService; stale, missing and failed loads
    	    	// return before this.
    	    	AudioService.onPlaylistLoaded(playlist);
    		}
    		catch (FileNotFoundException e) {
            	// A missing file gets its own status, separate from the ERROR_LOADING used for
            	// other I/O errors.
            	this.setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    /**
     * Volatile so the main thread sees the expander the worker is running when it cancels it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private void savePlaylist(Playlist playlist, String fileName)
    {
    	// A null playlist or a null or empty name skips saving and goes straight to ERROR_SAVING.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader used for loading, so onDestroy's SAVING check is what keeps this
        	// save from being cancelled.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader == null) {
        		return;
        	}
    		try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(fileName);
				return;
			}
    		catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached on rejected input and on an IOException from save; both report ERROR_SAVING with
    	// the file name.
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(fileName, null);
    }
    
    /**
     * Holds the most recent loader, whether it was created for a load or for a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		// Persisting lets the static helpers read the status without a reference to this service.
		this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617782849_94355c06be.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes before returning, so a reader called right after sees the new
				// value.
				editor.commit();
			}
		}
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617782849_94355c06be.PlaylistManager", MODE_PRIVATE);
		// UNKNOWN is returned while nothing has been stored; a stored value must be the name of a
		// PlaylistStatus constant.
		if (settings != null && settings.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
    	boolean isExpanding = false;
    	isExpanding = (Audioplayer_1617782849_94355c06be_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING); 
    	return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean isLoadingOrExpanding = false;
    	PlaylistStatus status = Audioplayer_1617782849_94355c06be_PlaylistManager.getStatus(context);
    	// Only LOADING and EXPANDING count; a finished load leaves FRESH, STALE or an error status
    	// behind.
    	isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean isSavingOrExpanding = false;
    	PlaylistStatus status = Audioplayer_1617782849_94355c06be_PlaylistManager.getStatus(context);
    	// SAVING also covers the save after an expansion, since savePlaylist sets it again.
    	isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    	return isSavingOrExpanding;
    }

    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1617782849_94355c06be_PlaylistManager.class);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so a playlist of any
		// age loads.
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    private void broadcastSaved(String fileName) {
    	Intent errorIntent = new Intent();
    	// Sends PLAYLIST_SAVED with only the file name; no status or playlist id is attached.
    	errorIntent.setAction(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
    	this.broadcaster.sendBroadcast(errorIntent);
    }
    
    private void broadcastError(String fileName, String playlistId) {
    	Intent errorIntent = new Intent();
    	// Every error shares one action; the STATUS extra, taken from the current status, tells
    	// receivers which step failed or was cancelled.
    	errorIntent.setAction(Audioplayer_1617782849_94355c06be_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
    	// The file name and playlist id are attached only when known, so receivers must allow
    	// either to be missing.
    	if (fileName != null) {
    		errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	this.broadcaster.sendBroadcast(errorIntent);
    }
    
    static public String getActionPrefix() {
    	// Action and broadcast names are built on this prefix, while extras use separate
    	// com.LorroNia.baibuli.PlaylistManager.extra. keys.
    	return "com.LorroNia.baibuli.Audioplayer_1617782849_94355c06be.PlaylistManager.";
    }
}
