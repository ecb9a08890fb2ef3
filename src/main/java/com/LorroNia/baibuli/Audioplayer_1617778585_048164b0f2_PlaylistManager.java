/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step's PlaylistStatus both in a field and in SharedPreferences so that other
 * components can poll it through the static getStatus helpers. The playlist that was loaded or
 * expanded is kept in a static field shared by every instance, and EXPAND and SAVE act on whatever
 * that field holds, so a LOAD or a setCurrentPlaylist call must come first. Results go out as
 * local broadcasts: loaded, not-loaded, expanded, saved, or a generic error carrying the status
 * name. A CANCEL intent is caught in onStartCommand on the main thread, where it sets flags that
 * the worker checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving playlists.
 *
 */
public class Audioplayer_1617778585_048164b0f2_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance: a later EXPAND or SAVE sees the playlist
	 * from the last successful LOAD or EXPAND, or from setCurrentPlaylist, and sees null if there
	 * has been none.
	 */
	private static Playlist currentPlaylist;

    public Audioplayer_1617778585_048164b0f2_PlaylistManager() {
		super(Audioplayer_1617778585_048164b0f2_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving: loadPlaylist and savePlaylist each replace it with a new
	 * loader, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by a CANCEL intent; the worker reads it only at fixed points, after
	 * loading and before and after expanding.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;


	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, so it is delivered only to receivers
		// registered inside this app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if there is a store, expander, or saver running, tell it to quit
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
				// A store is cancelled by writing its state field rather than by calling a method.
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onStartCommand runs as soon as the intent arrives, while
		// onHandleIntent would only see it after the queued work ahead of it. Unlike onDestroy,
		// this marks the store cancelled even while it is saving.
		if (null != intent) {
			if ("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				// if there is a store, expander, or saver running, tell it to quit
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then reaches the
		// empty CANCEL branch and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
            final String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // always sends 0, which loadPlaylist treats as no age limit.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename gives ERROR_LOADING; with a null filename the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }
                // See if playlist file exists, try to load it if it does, see if it is fresh enough to use
                Playlist playlist = null;
                playlist = this.loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation from any of the three sources wins even if a playlist was loaded,
                // so currentPlaylist keeps its old value. AudioService.onPlaylistLoaded may
                // already have been called inside loadPlaylist by then.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) ||
	                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                } else {
                    // The STATUS extra carries whatever loadPlaylist left (STALE, NOT_FOUND,
                    // or ERROR_LOADING), so receivers can tell these
                    // cases apart.
                    if (playlist == null) {
                        // failed to load, status already set
                        Intent nfl = new Intent();
                        nfl.setAction("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        nfl.addCategory(Intent.CATEGORY_DEFAULT);
                        nfl.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
                        nfl.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(nfl);
                    } else {
                        // We were able to load the entire playlist.
                        if (playlist != null) {
                        	Intent loaded = new Intent();
                        	loaded.setAction("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The static field is set before the broadcast goes out, so a receiver
                        	// calling getCurrentPlaylist sees the new playlist.
                        	currentPlaylist = playlist;
                        	loaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                        	loaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        	broadcaster.sendBroadcast(loaded);
                        }
                    }
                }
            } else if ("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (null != playlist) {
            		final String thisPlaylistId = playlist.id;	// id of the playlist being expanded, for the error broadcasts
            		Playlist expandedPlaylist = null;
            		// Each id defaults to 0 when its extra is missing. Resources.getStringArray
            		// throws Resources.NotFoundException for an id that does not exist, and
            		// nothing here catches it, so all four ids must be supplied.
            		final int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filenameToSaveTo = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
            		// True only when SAVE_AFTER_EXPANDING is true and the filename is not the
            		// empty string. A missing (null) filename passes this test, but savePlaylist
            		// then rejects it and reports ERROR_SAVING.
            		final boolean saveToFile = !"".equals(filenameToSaveTo) ? intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
            		// A cancel that arrived before expansion started skips the expander entirely;
            		// the status and broadcast set here stop the later check from sending a second
            		// one.
            		if (this.cancelled) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.sendErrorBroadcast(null, playlist.id);
	                } else {
            			if (null != playlist) {
		            		Resources resources = this.getResources();
		            		if (null != resources) {
			            		// A new expander is built for each request, and the current
			            		// playlist's metadata is copied onto it before expand runs.
			            		this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            		if (null != this.playlistExpander) {
				            		String[] arrayOfFiles = resources.getStringArray(filesResId);
				            		String[] arrayOfTitles = resources.getStringArray(titlesResId);
				            		String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
				            		String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);
				            		this.playlistExpander.author = playlist.author;
					        		this.playlistExpander.language = playlist.language;
					        		this.playlistExpander.description = playlist.description;
					        		this.playlistExpander.imagePath = playlist.imagePath;

					        		expandedPlaylist = this.playlistExpander.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).getPlaylist();
			            		}
		            		}
            			}
	                }	// end if (this.cancelled) ... else ...
            		// Checked again after expansion because a CANCEL can arrive while expand is
            		// running; the status test below keeps the early-cancel path from broadcasting
            		// twice.
            		if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            			if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.sendErrorBroadcast(null, thisPlaylistId);
            			}
            		} else {
                        if (expandedPlaylist == null) {
		                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    this.sendErrorBroadcast(null, thisPlaylistId);
                        } else {
		                    this.setStatus(PlaylistStatus.EXPANDED);
	                    	// AudioService receives the playlist object that was expanded, and it
	                    	// receives it before currentPlaylist is replaced with the expanded
	                    	// result.
	                    	AudioService.onPlaylistExpanded(playlist);
	                        if (expandedPlaylist != null) {
		                        Intent expd = new Intent();
		                        expd.setAction("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                        expd.addCategory(Intent.CATEGORY_DEFAULT);
		                        currentPlaylist = expandedPlaylist;
		                        expd.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                        broadcaster.sendBroadcast(expd);
	                        }
                            // Saving runs after the EXPANDED broadcast, so receivers can get
                            // EXPANDED and then either PLAYLIST_SAVED or an ERROR carrying
                            // ERROR_SAVING.
                            if (saveToFile) {
	                        	this.savePlaylist(expandedPlaylist, filenameToSaveTo);
                            }
                        }
            		}
            	} else {
		            // With no current playlist, the error broadcast carries neither a filename nor
		            // a playlist id.
		            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            this.sendErrorBroadcast(null, null);
            	}
            } else if ("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.SAVE".equals(action)) {
	            this.setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
	            // SAVE always writes the static current playlist; if that is null, savePlaylist
	            // reports ERROR_SAVING.
	            this.savePlaylist(currentPlaylist, filename);
            } else if ("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.CANCEL".equals(action)) {
	            // cancelling is handled in onStartCommand()
            }
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. The status ends as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on cancel. Example: with maxAgeMillis
	 * 86400000 and a file stamped 25 hours ago, age is 90000000, which is above the limit, so the
	 * result is STALE and null. A maxAgeMillis of 0 or less accepts any age, while a timestamp in
	 * the future gives a negative age that is otherwise rejected.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before load runs, so time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					// cancelled or failed, nothing loaded
					if (!this.playlistStore.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - this.playlistStore.timestampMillis;
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						Playlist playlist = this.playlistStore.toPlaylist(this);
						result = playlist;
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				// file not found
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	// end if (this.playlistStore != null)
		return result;
	}

	/**
	 * Ends in exactly one outcome: SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an
	 * error broadcast. A null playlist, a null or empty filename, or an IOException all lead to
	 * the error outcome.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != this.playlistStore) {
				try {
					this.playlistStore.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.sendSavedBroadcast(filename);
					// The return skips the shared error reporting below, which every other path
					// reaches.
					return;	// success
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendErrorBroadcast(filename, null);
	}

    private void setStatus(PlaylistStatus status){
        this.status = status;
        // The field is written first, so a failure in the preference write cannot leave the field
        // behind the stored value.
        saveStatus("STATUS", status);
    }


    private void saveStatus(final String colName, final PlaylistStatus status) {
	    SharedPreferences sharedPreferences = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager", 0);
	    if (null != sharedPreferences) {
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    if (null != editor) {
			    editor.putString(colName, status.name());
			    // commit writes synchronously, so getStatus in another component sees the new
			    // value as soon as setStatus returns.
			    editor.commit();
		    }
	    }
    }

	/**
	 * Reads the stored status rather than the field, so it works without a running service
	 * instance and reports the last status even after the service is destroyed; it returns UNKNOWN
	 * if nothing has been written. Only names written by saveStatus are stored, which keeps
	 * valueOf from throwing.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager", 0);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these checks reads the stored status once, so the answer can already be out of date
	 * when the caller acts on it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
	    Intent result = new Intent(
			    "com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.action.LOAD",
			    null,
			    context,
			    Audioplayer_1617778585_048164b0f2_PlaylistManager.class);
	    result.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
	    result.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return result;
    }

    private void sendSavedBroadcast(final String filename) {
		Intent saved = new Intent();
		saved.setAction("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(saved);
    }
    /**
     * Shared by all the failure and cancel paths of load, expand and save. The status name is
     * always included, while the filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent savproblem = new Intent();
		savproblem.setAction("com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.broadcast.ERROR");
		savproblem.addCategory(Intent.CATEGORY_DEFAULT);
		savproblem.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			savproblem.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			savproblem.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(savproblem);
    }

    /**
     * Every action and broadcast name in this class begins with this string; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
		return "com.LorroNia.baibuli.Audioplayer_1617778585_048164b0f2.PlaylistManager.";
    }

}
