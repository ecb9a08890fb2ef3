/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load must succeed first, because
 * expand and save both work on the static currentPlaylist that a load or expand sets. Every step
 * records a PlaylistStatus in a volatile field and in SharedPreferences, so the static readStatus
 * helpers can query progress from any context. Cancel requests are handled in onStartCommand on
 * the main thread, where they flag the running loader or expander that onHandleIntent is using.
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

public class Audioplayer_1617713685_607e3b9310_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.LorroNia.baibuli.Audioplayer_1617713685_607e3b9310.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD	= getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE	= getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND	= getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL	= getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_ERROR	= getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String SP_KEY = "com.LorroNia.baibuli.Audioplayer_1617713685_607e3b9310.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with package code through the
	 * getter and setter below.
	 */
	static private Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1617713685_607e3b9310_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1617713685_607e3b9310_PlaylistManager.currentPlaylist;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * When loading a Playlist, PlaylistManager uses an internal Playlist.PlaylistLoader instance
	 * to do the loading. expanding uses a Playlist.PlaylistExpander instance to
	 * do the expanding. onDestroy needs access to these so that it can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request in onStartCommand. Once it is set, loading and
	 * expanding report themselves as cancelled instead of broadcasting a result.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1617713685_607e3b9310_PlaylistManager() {
		super("Audioplayer_1617713685_607e3b9310_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * If onDestroy is called while PlaylistManager is saving to a file, then
		 * we let the loader finish writing the data to disk, but if the loader
		 * is either in the middle of loading or building a Playlist, then we
		 * tell it to cancel.
		 */
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isBuilding())) {
			// Sets the loader's state field directly; a save in progress is left to finish so the
			// file isn't half written.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null!=intent) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel takes effect while an
			// earlier load or expand is still running in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null) expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null!=intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is 86,400,000 ms, which is 24
				// hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (null==filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					/*
					 * If loading was cancelled, an error is broadcast instead of
					 * the loaded or not-loaded result.
					 */
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (null==playlist) {
						// The incoming intent variable is reused for the reply; EXTRA_STATUS tells
						// receivers why nothing loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name() );
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
					else {
						/*
						 * If the loading was successful, store a reference to the
						 * Playlist instance.
						 */
						if (null!=playlist) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static reference is set before sending, so a receiver that calls
							// getCurrentPlaylist gets the playlist named in the broadcast.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(intent);
						}
					}
						
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				// Takes a local copy of the static reference, so the rest of the expansion uses
				// one playlist even if currentPlaylist is replaced meanwhile.
				Playlist original = currentPlaylist;
				
				/*
				 * If there is no playlist to expand, we broadcast an error.
				 */
				
				if(null==original) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null); 
				}
				else {
					playlistId = original.playlistId;
					Resources res = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,original.playlistId);
					}
					else if (null!=original) {
						res = getResources();
						if (null!=res) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] types = null;
							expander = new Playlist.PlaylistExpander(original.playlistId, original.title);
							if (null!=expander) {
								// Each of the four extras must hold a string-array resource id,
								// because the default of 0 is passed straight to getStringArray.
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(trackTypesResId);
								// The id and title go through the constructor; these copies carry
								// the other playlist fields over to the expanded result.
								expander.folder = original.folder;
								expander.location = original.location;
								expander.author = original.author;
								expander.description = original.description;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					boolean expandedSuccessfully = null!=expanded;
					
					/*
					 * onStartCommand and onDestroy can cancel the expander
					 * while it is running.
					 */
					if (null!=expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId); 	
					}
					else if (expandedSuccessfully) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified with the original playlist before the static
						// reference is replaced by the expanded one.
						AudioService.notifyPlaylistExpanded(original);
						
						/*
						 * The original playlist reference is replaced by the expanded one.
						 */
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
						broadcaster.sendBroadcast(intent);
						
						// Saving happens after the EXPANDED broadcast, so a SAVED or error
						// broadcast always comes second.
						if (save) {
							savePlaylist(expanded,filename);
						}
					}
					else if (status!=PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist (nothing loaded yet) ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist,filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * This is handled in onStartCommand.
				 */
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null!=loader) {
			try {
				// The time is taken before loading, so the time spent reading the file doesn't
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now-loader.timestamp;
					// A max age of 0 or less turns off the check; a negative age means a timestamp
					// in the future and is treated as stale. For example, with a max age of
					// 86,400,000 and a file saved 90,000,000 ms ago, the playlist is STALE and
					// null is returned.
					if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.notifyPlaylistLoaded(playlist);
						
					}	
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips writing and falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with a saving loader, so onDestroy sees status SAVING
			// and doesn't cancel the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null!=loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * Callers must call this before broadcastError, which reads the status field to fill
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(SP_KEY_STATUS, status);
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		if (null!=sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null!=editor) { 
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * Returns UNKNOWN until a status has been stored; the stored value survives the service being
	 * destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		if (null!=sp && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}
	
	/**
	 * Whether the stored status says a playlist is being expanded.
	 * @param context
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status says a playlist is being loaded or expanded.
	 * @param context
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Whether the stored status says a playlist is being saved or expanded.
	 * @param context
	 * @return  boolean
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service; a max age of 0 turns off the
		// staleness check, so a saved playlist loads however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617713685_607e3b9310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id are added only when they aren't null, so receivers must allow
	 * for either extra being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name() );
		if (null!=filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null!=playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
