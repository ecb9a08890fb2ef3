/*
 * Runs playlist jobs (load, expand from resource arrays, save, cancel) one at a time on the
 * IntentService worker thread, each named by the action prefix plus a suffix. A single static
 * playlist is shared between jobs and with other classes, so an expand or save works on whatever
 * the last successful load or expand left there. Each status change is kept in a field and also
 * written to private SharedPreferences, which the static readers use from other components.
 * Results go out as local broadcasts, and a CANCEL is caught in onStartCommand on the main thread,
 * so it can interrupt the job the worker is running.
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

public class Audioplayer_1617740314_317a3d2d0c_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix followed by a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.LorroNia.baibuli.Audioplayer_1617740314_317a3d2d0c.PlaylistManager.";
	}
	/**
	 * Replaced by each load or save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and set its state to CANCELLED while the worker thread is using it.
	 */
	private	volatile Playlist.PlaylistLoader		playlistFile;
	private	volatile	Playlist.PlaylistExpander	expander;
	private	volatile	PlaylistStatus				status;
	/**
	 * Set only by CANCEL and never cleared here, so any later LOAD or EXPAND handled by the same
	 * service instance reports itself as cancelled.
	 */
	private	volatile	boolean						cancelled;
	/**
	 * Static, so it outlives the service instance, which stops itself once its queue is empty.
	 */
	private	static		Playlist					loadedPlaylist;
	private	LocalBroadcastManager	broadcastManager;
	
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	public Audioplayer_1617740314_317a3d2d0c_PlaylistManager() {
		super("Audioplayer_1617740314_317a3d2d0c_PlaylistManager");
		// The in-memory status starts as UNKNOWN; nothing is written to the preferences until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// A running save is left to finish. Otherwise a loader that is still loading or saving is
		// stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING)
			if (playlistFile != null)
				if (playlistFile.isLoading() || playlistFile.isSaving())
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so the cancel hits the current job at once
		// instead of waiting its turn; the super call still queues it, and onHandleIntent ignores
		// it.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
				// The default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms); createLoadIntent
				// sends 0, which turns the age check off.
				long maxAge = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, because a CANCEL may have arrived during it.
					// An expander left cancelled by an earlier EXPAND also counts.
					if (cancelled || 
							((playlistFile != null) &&
							playlistFile.isCancelled()) ||
							((expander != null) &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when a load succeeds.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is whatever loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
							// failure without throwing.
							broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					// Kept so the error broadcasts below can name the playlist.
					String	titleStr = playlist.id;
					
				/* get arguments from intent */
					int		fileResId =
							intent.
							getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0),
							titleResId =
							intent.
							getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0),
							descResId =
							intent.
							getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							trackTypeResId =
							intent.
							getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String	saveFilename =
							intent.
							getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null one passes this test, and
					// savePlaylist then rejects it: a null name with SAVE_AFTER_EXPANDING true
					// ends in ERROR_SAVING.
					boolean	saveFlag =
							(!"".equals(saveFilename)) &&
							intent.
							getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded;
					// The result of this branch still goes through the expander-cancelled check
					// below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field rather than a local variable so that CANCEL or
							// onDestroy can cancel it while it builds.
							expander =  new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[]	files = resources.getStringArray(fileResId),
											titles = resources.getStringArray(titleResId),
											descriptions = resources.getStringArray(descResId),
											trackTypes = resources.getStringArray(trackTypeResId);
								
								// Metadata comes from the loaded playlist; tracks come from the
								// four parallel resource arrays.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					
					// Cancellation wins even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, titleStr);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as loaded, before expansion, not
							// the expanded result.
							AudioService.notifyPlaylistExpanded(playlist);
							
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers that call
								// getLoadedPlaylist see the expanded playlist.
								loadedPlaylist = expanded;
								broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveFlag)
								savePlaylist(expanded, saveFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, titleStr);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment; a null playlist or a
				// missing filename gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The preference write uses commit, which is synchronous, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private	void	setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs("STATUS", newStatus);
	}
	
	/**
	 * Returns a playlist only when the load completes and is young enough, with status FRESH;
	 * otherwise it returns null and leaves STALE, NOT_FOUND, ERROR_LOADING or the caller's status.
	 */
	private	Playlist loadPlaylist(String filename, long maxAge) {
		Playlist	playlist = null;
		
		playlistFile =  new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent loading is not added to the
				// age.
				long	now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long	age = now - playlistFile.loadedAt;
					
					// Example: with maxAge 86,400,000 and loadedAt 90,000,000 ms before now, age
					// exceeds maxAge, so the status is STALE. A negative age, where loadedAt is
					// later than now, is also STALE. A maxAge of 0 or less accepts any age.
					if ((maxAge <= 0L) || (!((age < 0L) || (age > maxAge)))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {			// Not an error condition!
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return	playlist;
	}
	
	private	void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The field now holds a saving loader, but onDestroy skips cancelling it because the
			// status is SAVING.
			playlistFile =  new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences audioService_prefs =
				getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617740314_317a3d2d0c.PlaylistManager", Context.MODE_PRIVATE);
		if (audioService_prefs != null) {
			SharedPreferences.Editor prefsEditor = audioService_prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. Because the value is persisted, it reflects the
	 * last status written even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper from) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences audioService_prefs =
				from.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617740314_317a3d2d0c.PlaylistManager", Context.MODE_PRIVATE);
		if (audioService_prefs != null)
			if (audioService_prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(
							audioService_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return	status;
	}
	
	static boolean isExpanding(ContextWrapper from) {
		PlaylistStatus status = readStatus(from);
		
		return	(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = readStatus(from);
		
		return	((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper from) {
		PlaylistStatus status = readStatus(from);
		
		return	((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0L means the file is accepted whatever its age.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1617740314_317a3d2d0c_PlaylistManager.class);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return	intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String titleStr) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		if (titleStr != null)
			broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", titleStr);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
