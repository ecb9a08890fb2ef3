/*
 * Runs playlist requests one at a time on an IntentService worker thread, reports outcomes through
 * LocalBroadcastManager, and persists a status to shared preferences so other components can query
 * it statically. LOAD reads a file with a PlaylistLoader, rejects it if too old, and publishes it
 * as the static current playlist. EXPAND builds a new playlist from four resource string arrays
 * plus the current playlist's metadata and may save it, and SAVE writes the current playlist.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a loader or expander
 * still running in onHandleIntent; the volatile fields are shared between those threads.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617783175_d57ddbcb4c_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617783175_d57ddbcb4c.PlaylistManager.";
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617783175_d57ddbcb4c.PlaylistManager";

    /**
     * Broadcasts are sent only through LocalBroadcastManager and carry CATEGORY_DEFAULT, so
     * receivers must register there with these action names.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions; broadcasts reuse EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS for their payloads.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or less turns off the staleness check, and a load
     * intent without this extra gets one day.
     */
    private static final String EXTRA_ALLOWED_PLAYLIST_AGE = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

    /**
     * Last loaded or expanded playlist; because it is static it outlives this service instance,
     * and it is what EXPAND and SAVE operate on.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Reused for saving too, so while the status is SAVING this field holds the save in progress
     * rather than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL request sets this and nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status; setStatus also writes it to preferences for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Convenience factory method for clients that want a simple load-from-file command
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617783175_d57ddbcb4c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_ALLOWED_PLAYLIST_AGE, 0L);
        return intent;
    }
   
    public Audioplayer_1617783175_d57ddbcb4c_PlaylistManager() {
        super("Audioplayer_1617783175_d57ddbcb4c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below depends on this; onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress load or expansion operations
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
	    }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker handles
            // intents one by one, so a queued cancel would only run after the operation it should
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any in-progress load or expansion operations
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued like any other; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the allowed age defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_ALLOWED_PLAYLIST_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; the error broadcast omits the filename
                // only when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen on the service, the loader or the expander reports
                    // CANCELLED_LOADING even if a playlist was read, and that playlist is not
                    // published.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Missing IDs default to 0, which getStringArray cannot resolve, so senders
                    // must set all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: the flag set with a null filename gives bSave true, and
                    // savePlaylist then rejects the null name and reports ERROR_SAVING; an empty
                    // name skips saving altogether.
                    final boolean bSave = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);

                    Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					}
					else if (playlist != null) {
						final Resources appResources = getResources();
						if (appResources != null) {
							// Stored in the field before work starts so a CANCEL on the main
							// thread can reach it during addTracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypeNames = appResources.getStringArray(typesResId);
								// Id, title and these fields come from the current playlist; the
								// tracks are added from the four arrays.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expanded = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
							else {
                                expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
					
                    // A cancel during expansion takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
					}
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see that first,
                        // followed by SAVED or an error.
                        if (bSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it is read and fresh; otherwise null, with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel, which onHandleIntent then turns
     * into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before loading, so the time the read takes does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    /* cancelled or failed */
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long delta = now - loader.timestamp;
                    // Example with maxAge 86,400,000 (one day): a timestamp 90,000,000 ms before
                    // now gives delta 90,000,000, which is STALE; a timestamp in the future gives
                    // a negative delta, also STALE; maxAge 0 accepts both.
                    if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                        /* stale */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        /* fresh */
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error
     * broadcast, the latter for a null playlist, a null or empty filename, or an IOException. The
     * new loader replaces any earlier one in the field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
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

    /**
     * commit writes synchronously, so getStatus in another component sees the change as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Works without a running service because it reads the persisted value; returns UNKNOWN when
     * nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included, while the filename and id are added only when given, so
     * expansion errors carry just the id and load or save errors just the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
