/*
 * Runs playlist work on the IntentService worker thread, chosen by intent action: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources, or
 * saving it. Each step records its outcome with setStatus. That writes a volatile field and also a
 * private SharedPreferences entry, so other components can poll progress through the static
 * getStatus helpers. Results go out as local broadcast intents that carry filename, playlist id or
 * status extras. The loaded or expanded playlist lives in a static field shared across the
 * process. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag a load
 * or expand that is already running on the worker.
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

public class Audioplayer_1617739569_edcbd0c794_PlaylistManager extends IntentService {

	/**
	 * Set only by a successful load or expand (or setCurrentPlaylist) and read by EXPAND and SAVE;
	 * being static, it outlives any one service instance.
	 */
	private static Playlist currentPlaylist = null;

	private static final String ACTION_PREFIX = "com.LorroNia.";
	private static final String AncestorIdentifier = "baibuli";
	private static final String ActionPrefix = ACTION_PREFIX + AncestorIdentifier + ".";

	private static final String AppIdentifier = "Audioplayer_1617739569_edcbd0c794";
	private static final String PackagePrefix = ActionPrefix + AppIdentifier + ".";

	/**
	 * Also used as the SharedPreferences file name by putStatus and getStatus, so renaming it
	 * loses the stored status.
	 */
	private static final String PLAYLIST_MANAGER_NAMESPACE =
	    PackagePrefix + "PlaylistManager";

	// Extras use a namespace without the app identifier.
	private static final String EXTRA_NAMESPACE = ActionPrefix + "PlaylistManager";

	private static final String ACTION_LOAD =
	    PLAYLIST_MANAGER_NAMESPACE + ".action.LOAD";
	private static final String ACTION_CANCEL =
	    PLAYLIST_MANAGER_NAMESPACE + ".action.CANCEL";

	private static final String ACTION_SAVE =
            PLAYLIST_MANAGER_NAMESPACE + ".action.SAVE";
	private static final String ACTION_EXPAND =
	            PLAYLIST_MANAGER_NAMESPACE + ".action.EXPAND";

	private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";

	private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_NAMESPACE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_NAMESPACE + ".broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
	        PLAYLIST_MANAGER_NAMESPACE + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";
	
	/**
	 * Zero or negative disables the age check in loadPlaylist; createLoadIntent always sends 0,
	 * and a missing extra falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	    EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID  =
            EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
            EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
            EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	        EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Last value passed to setStatus; broadcasts read this field, while other components read the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load, save or expand so that the cancel path and onDestroy reach the
	 * current task; volatile because onStartCommand runs on the main thread and onHandleIntent on
	 * the worker thread.
	 */
	private volatile Playlist.FileTask loader = null;
	private volatile Playlist.Expander expander = null;
	/**
	 * Only ever set to true, so any LOAD or EXPAND handled later by the same instance takes its
	 * cancelled branch.
	 */
	private volatile boolean cancelled = false;

	
	public Audioplayer_1617739569_edcbd0c794_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audioplayer_1617739569_edcbd0c794_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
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
		// While status is SAVING the loader holds a save, so it is left alone; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.FileTask.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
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
				
				// Set before any work so isLoadingOrExpanding reports true to other components for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillis = intent.getLongExtra(
				        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
			        Playlist myPlaylist = null;

			        myPlaylist = loadPlaylist(filename, maxAgeInMillis);
					
					// Checked after loadPlaylist returns, so even a playlist that finished loading
					// is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
					        || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (myPlaylist != null) {

				        // Broadcast a notification that our playlist is loaded.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The shared playlist is replaced only on success; on failure the previous
				        // one stays current.
				        currentPlaylist = myPlaylist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);
				        broadcaster.a(broadcastIntent);
					}
					else {
				        // Broadcast a notification that our playlist couldn't be loaded.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status left by loadPlaylist: STALE, NOT_FOUND,
				        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.a(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the shared playlist; with none, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				Playlist originalPlaylist = getCurrentPlaylist();

				if (originalPlaylist != null) {
					
					String origPlaylistId = originalPlaylist.id;
					
					// Missing ids default to 0 and are passed unchanged to getStringArray below.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =
			                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId =
			                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
					String originalPlaylistFileName =
					        intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs EXTRA_SAVE_AFTER_EXPANDING and a non-empty filename extra; a
					// null filename is left to savePlaylist, which reports ERROR_SAVING.
					boolean doSave = false;
					if (!"".equals(originalPlaylistFileName)) {
						doSave = intent.getBooleanExtra(
						        EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else {
						/**
						 * Get expanded version of the playlist.
						 */
						if (originalPlaylist == null) {
							expandedPlaylist = null;
						}
						else {
							Resources myRes = getResources();
							if (myRes != null) {
								// Stored in the field before expand runs, so a CANCEL arriving
								// meanwhile can call cancel() on it; the metadata below is copied
								// from the original.
								expander = new Playlist.Expander(
								        originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									String[] files = myRes.getStringArray(filesId);
									String[] titles = myRes.getStringArray(titlesId);
									String[] descriptions = myRes.getStringArray(descriptionsId);
									String[] trackTypes = myRes.getStringArray(trackTypesId);
									Playlist.Expander myExpander = expander;
									myExpander.description = originalPlaylist.description;
									myExpander.imageUrl = originalPlaylist.imageUrl;
									myExpander.author = originalPlaylist.author;
									myExpander.pubDate = originalPlaylist.pubDate;
									expandedPlaylist = myExpander.expand(
								        files,
								        titles,
								        descriptions,
								        trackTypes)
								            .build();
								}
								else {
									expandedPlaylist = null;
								}
							}
							else {
								expandedPlaylist = null;
							}
						}
					}
					
					// Cancellation takes priority even if expand returned a playlist; the id
					// captured before expansion names the affected playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original, unexpanded playlist, before
						// currentPlaylist switches to the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);

				        // Broadcast a notification that our playlist is expanded.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        currentPlaylist = expandedPlaylist;

				        broadcastIntent
				                .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				        broadcaster.a(broadcastIntent);

						// The save runs after the EXPANDED broadcast, moving status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, originalPlaylistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever playlist is shared at this moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audioplayer_1617739569_edcbd0c794_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * 
	 * @param filename
	 * @param maxAgeInMillis
	 * 
	 * @return Playlist object on success, null otherwise. Error should be
	 *         retrievable via getStatus().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		// Published to the field before load starts, so a CANCEL can mark its state while the load
		// runs.
		loader = new Playlist.FileTask();
		if (loader != null) {
		    try {
		        // Taken before loading, so age is measured from the start of the load back to
		        // loader.timestamp.
		        long currentTimeInMillis = System.currentTimeMillis();
		        
		        loader.load(this, filename);

		        if (!loader.isCancelled() && !loader.isFailed()) {

	                long ageInMillis = currentTimeInMillis - loader.timestamp;

		            // Example: max age 86400000 with a timestamp 90000000 ms old gives age > max,
		            // so STALE and null. A timestamp in the future gives a negative age and is
		            // also stale.
		            if (maxAgeInMillis > 0
		                    && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
		                setStatus(PlaylistStatus.STALE);
		            }
		            else {

                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh playlists; stale ones are never
                        // built.
                        AudioService.onPlaylistLoaded(playlist);
		            }

		        }
		    } catch (FileNotFoundException e) {
		        // FileNotFoundException is a subclass of IOException, so this catch must come
		        // first to yield NOT_FOUND.
		        setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

		return playlist;
	}

	/**
	 * Saves the playlist and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
		        || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field, which onDestroy does not cancel while status is SAVING.
		loader = new Playlist.FileTask(playlist);
		
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here keeps a successful save out of the error path below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is persisted before the next step; this runs on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		status = statusToSet;
		putStatus("STATUS", statusToSet);
	}
	
	private void putStatus(String preferenceName,
			PlaylistStatus statusToSet) {
		SharedPreferences myPrefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_NAMESPACE, MODE_PRIVATE);
		
		if (myPrefs != null) {
			SharedPreferences.Editor myEditor = myPrefs.edit();
			
			if (myEditor != null) {
				myEditor.putString(preferenceName,
						statusToSet.name());
				myEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any component
	 * even after the service is destroyed; it returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences myPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_NAMESPACE, MODE_PRIVATE);
		
		if (myPrefs != null && myPrefs.contains("STATUS")) {
			String statusStr = myPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusVal = getStatus(context);
		return (statusVal == PlaylistStatus.LOADING
		        || statusVal == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusVal = getStatus(context);
		return (statusVal == PlaylistStatus.SAVING
		        || statusVal == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so loads started through this intent never end
	 * as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1617739569_edcbd0c794_PlaylistManager.class);

		retval.putExtra(EXTRA_FILENAME, filename);
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return retval;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.a(broadcastIntent);
	}
	
	/**
	 * The status extra lets receivers tell cancellation from failure; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.a(broadcastIntent);
	}
	  
   /**
    * The namespace plus a trailing dot, the prefix shared by every action and broadcast name built
    * here.
    */
   public static String getActionPrefix() { return PLAYLIST_MANAGER_NAMESPACE + "."; }

}
