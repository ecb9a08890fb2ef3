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
 * Background service that loads a playlist, expands the currently loaded playlist, or saves it.
 * Handles cancellation requests, and sends broadcasts to notify whenever new playlists become
 * available.
 * 
 * This service may be cancelled via intent, or by calling stopService.
 */
public class Audioplayer_1617783899_d10fc791f4_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance within the process. It is replaced
	 * only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so any intent still queued to this instance after CANCEL is reported
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A loader in use for saving is left alone, so a save already under way is not aborted.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			// The task gets cancelled...abort the load rather than waiting for IO
			// to complete first.
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			// The task gets cancelled...abort the playlist expansion.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread. onHandleIntent runs intents one at a
			// time and would only see it after the current work had finished.
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (storage != null) {
					// Abort the load rather than waiting for IO to complete first.
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					// Abort the expansion so we can return right away.
					this.expander.cancel();
				}
				stopSelf();
			}
		}			
		// The intent is still queued for onHandleIntent, where a CANCEL intent does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}	
	
	public Audioplayer_1617783899_d10fc791f4_PlaylistManager() {
		super("Audioplayer_1617783899_d10fc791f4_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();	
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int before being widened to
				// long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24) /* 1 day default */);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Every cancellation source is checked after the load returns. A cancelled
					// load reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, (String)null /* playlist id */);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast an intent to notify listeners that a new playlist just became available.
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);						
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}	
					} else {
						// Broadcast an intent to notify listeners that no playlist could be loaded.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING if the loader failed without throwing.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, (String)null /* playlist id */);
				}			
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					final String initialPlaylistId = initialPlaylist.id;
					// A missing extra defaults to 0, which is not a valid resource id.
					// Resources.getStringArray throws NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reaches
					// savePlaylist, which rejects it with an error broadcast.
					final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String)null /* filename */, initialPlaylistId);								
					} else {
						if (initialPlaylist != null) {
							final Resources resources = getResources();							
							if (resources != null) {								
								expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);							
								if (expander != null) {
									String[] filesToLoad = resources.getStringArray(filesResId);
									String[] titlesToLoad = resources.getStringArray(titlesResId);
									String[] descriptionsToLoad = resources.getStringArray(descriptionsResId);
									String[] trackTypesToLoad = resources.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's track arrays
									// before the resource tracks are added.
									expander.files = initialPlaylist.files;
									expander.descriptions = initialPlaylist.descriptions;
									expander.titles = initialPlaylist.titles;
									expander.trackTypes = initialPlaylist.trackTypes;
									newPlaylist = expander.addTracks(filesToLoad, titlesToLoad, descriptionsToLoad, trackTypesToLoad).expand();
								}
							}	
						}	
					}
					
					// A cancellation during expansion takes precedence over any playlist that was
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String)null /* filename */, initialPlaylistId);										
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);		

						// AudioService is given the playlist as it was before expansion, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(initialPlaylist);
						
						if (newPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);						
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfter) {
							// Runs after the expanded broadcast. A failed save overwrites EXPANDED
							// with ERROR_SAVING and sends an error broadcast.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast((String)null /* filename */, initialPlaylistId);											
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast((String)null /* filename */, (String)null /* playlist id */);
				}				
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist initialPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here. savePlaylist reports that as ERROR_SAVING.
				savePlaylist(initialPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}		
		}
	}	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Kept in a field so onStartCommand and onDestroy can mark this load as cancelled.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the IO, so read time is not counted toward the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMillisecs = now - storage.timestamp;
					// A value of 0 or less skips the check. With 86,400,000 allowed, a playlist
					// stored 90,000,000 ms ago is STALE. A timestamp in the future (negative age)
					// is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
	                	// The stored playlist is older than the maximum age allowed.
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                	// Only a fresh, uncancelled and unfailed load produces a playlist. Every
	                	// other path returns null.
	                	loadedPlaylist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
	                }					
				}
			} catch (FileNotFoundException notFound) {
				// No stored playlist yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}					
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the storage field. The SAVING status keeps onDestroy from cancelling this
			// loader.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall through...
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, (String)null /* playlist id */);
	}	
	
	
	/**
	 * Sets the PlaylistManager's current status. Persists the state in local storage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so other components can query the state through getStatus without binding to
		// the service.
		persistStatus(STATUS, status);
	}

	/**
	 * Stores the latest PlaylistManager state in app storage. 
	 */
	private void persistStatus(final String property, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();				
			if (editor != null) {
				editor.putString(property, status.name());
				// commit writes synchronously, so the stored value is current before the next step
				// runs.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Determines the last known state from local storage and returns it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				final String storedValue = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a current
				// PlaylistStatus name, for example after a constant is renamed.
				result = PlaylistStatus.valueOf(storedValue);
			}
		}
		
		return result;
	}	
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result = status == PlaylistStatus.EXPANDING;
		return result;
	}		
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * Creates an Intent that may be sent to this IntentService, in order to load
	 * the specified playlist. The loaded playlist is not checked for its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(LOAD, null, context, Audioplayer_1617783899_d10fc791f4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// 0L switches off the age check in loadPlaylist.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		// Matches the action and broadcast constants. The extras use a shorter prefix without this
		// part.
		return "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager."; 
	}
	
	/**
	 * Sends a broadcast notification to listeners informing them that the playlist has been saved.
	 * 
	 * Must be called after the playlist is saved.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which tells receivers what kind of failure occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// Actions handled by this service.
	
	/**
	 * Loads a playlist from a file and makes it the active playlist.
	 */
	private static final String LOAD = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.action.LOAD";	
	
	// Extras that apply to a LOAD request.
	
	/**
	 * The name of the file from which the playlist should be loaded or to which it should be saved.
	 */
	private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";	
	
	/**
	 * A stored playlist older than the specified number of milliseconds is not loaded.
	 * A value of zero or less disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	
	/**
	 * Expands the current playlist with the tracks listed in the given array resources.
	 */
	private static final String EXPAND = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.action.EXPAND";		
	
	// Extras that apply when expanding a playlist.
	
	/**
	 * The ID of an array resource containing the file names of the tracks to add.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The ID of an array resource containing the titles of the tracks to add.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The ID of an array resource containing the descriptions of the tracks to add.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The ID of an array resource containing the track types of the tracks to add.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Indicates whether or not to save the playlist to storage after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	// Other actions...

	/**
	 * Saves the current playlist to internal storage.
	 */
	private static final String SAVE = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.action.SAVE";

	/**
	 * Cancels an ongoing background load or expansion, whenever possible.
	 */
	private static final String CANCEL = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.action.CANCEL";	
	
	/**
	 * Preferences key under which the current status is persisted, so other components
	 * can tell whether the playlist manager is busy.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

	// Broadcasts after actions and status changes.	

	/** 
	 * The ID of the playlist concerned by a broadcast.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_LOADED_BROADCAST = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_SAVED_BROADCAST = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ERROR_BROADCAST = "com.LorroNia.baibuli.Audioplayer_1617783899_d10fc791f4.PlaylistManager.broadcast.ERROR";
}
