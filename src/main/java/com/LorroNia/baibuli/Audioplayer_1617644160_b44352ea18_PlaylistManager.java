/*
 * Runs playlist loading, expansion and saving as a background IntentService, driven by
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents and answered with local broadcasts that carry
 * a status, filename or playlist id. Intents are handled one at a time on the service's worker
 * thread. ACTION_CANCEL is also caught in onStartCommand on the main thread, so it can flag and
 * cancel the running file task or expander at once. The playlist in use lives in a static field
 * shared by all callers. Every status change is written to private SharedPreferences, so other
 * components can poll it through getStatus and the isExpanding-style helpers.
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

public class Audioplayer_1617644160_b44352ea18_PlaylistManager extends IntentService {
    /**
     * Request actions and outgoing broadcasts all begin with getActionPrefix(); the extra keys
     * below use a shorter prefix without the player segment.
     */
    static final String ACTION_LOAD =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.action.CANCEL";

    /**
     * Outgoing local broadcasts are each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry
     * EXTRA_STATUS, naming the status that led to them.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    /**
     * Read by ACTION_LOAD only; a value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    /**
     * These four hold string-array resource ids for ACTION_EXPAND. A missing one defaults to 0,
     * which names no resource, so getStringArray throws Resources.NotFoundException; callers must
     * supply all four.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only on ACTION_EXPAND, where EXTRA_FILENAME names the file to save to.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under the key STATUS, so the value persists beyond
     * this service instance and can be read from other components.
     */
    static final String SHARED_PREFS_NAME =
            "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * 24 hours (24 * 60 * 60 * 1000 = 86400000), used when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * File I/O task, used for opening and saving persisted playlists
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Playlist expander task
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the persisted status. broadcastError copies its name into EXTRA_STATUS, so
     * setStatus must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread after a load or
     * before an expansion; volatile, like the task fields, so that write is visible across the two
     * threads.
     */
    private volatile boolean cancelled = false;
    /**
     * Every broadcast goes through this, so it only reaches receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1617644160_b44352ea18_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1617644160_b44352ea18_PlaylistManager");
    }

    /**
     * Shared leading part of the action and broadcast strings, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617644160_b44352ea18.PlaylistManager.";
    }

    /**
     * Lets other classes install a playlist without a load; this is the same static slot that load
     * and expand results overwrite.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * broadcastManager is set here, before any intent reaches onStartCommand or onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. A pending or running load is marked CANCELLED through
        // its state field.
        if (status != PlaylistStatus.SAVING &&
                fileTask != null &&
                (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so ACTION_CANCEL can stop work that
     * onHandleIntent is busy with instead of waiting behind it. Every intent, cancel included, is
     * still passed to the superclass and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    // Cancel any background file I/O
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel expander
                    expander.cancel();
                }
                // Stops the service, so onDestroy then cancels whatever is still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent A load, expand, save or cancel intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time. Each branch sets a status first,
        // so the persisted value reflects the work in progress, then reports the outcome with a
        // broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            // Get the playlist filename if one was passed in
            final String filename = intent.getStringExtra(
                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME);
            if (Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                long maxAgeMillis = intent.getLongExtra(
                        Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audioplayer_1617644160_b44352ea18_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename skips loading and reports ERROR_LOADING; the error
                // broadcast carries the filename extra only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during the read overrides the result: any loaded
                    // playlist is dropped and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled ||
                            (fileTask != null && fileTask.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status that loadPlaylist left, such as STALE or NOT_FOUND, goes out
                        // in EXTRA_STATUS so the receiver can tell why nothing was loaded.
                        if (loadedPlaylist == null) {

                            Intent restartIntent = new Intent();
                            restartIntent.setAction(
                                    Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            restartIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            restartIntent.putExtra(
                                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            restartIntent.putExtra(
                                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME,
                                    filename);

                            broadcastManager.sendBroadcast(restartIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(
                                        Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist sees the new one; the
                                // status stays FRESH as set in loadPlaylist.
                                currentPlaylist = loadedPlaylist;

                                loadedIntent.putExtra(
                                        Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                                loadedIntent.putExtra(
                                        Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the static playlist. With none loaded it
                // fails at once with ERROR_EXPANDING and no id.
                Playlist previousPlaylist = currentPlaylist;
                String previousPlaylistId = null;
                Playlist expandedPlaylist = null;

                if (previousPlaylist != null) {
                    previousPlaylistId = previousPlaylist.id;

                    // Get the resource IDs for the parsing data
                    int filesResId = intent.getIntExtra(
                            Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameForSaving = intent.getStringExtra(
                            Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename is not "" and so passes this test; savePlaylist later
                    // turns it into ERROR_SAVING. An empty filename turns saving off.
                    boolean shouldSaveAfterExpanding = !"".equals(filenameForSaving) &&
                            intent.getBooleanExtra(
                                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel seen before any work starts reports CANCELLED_EXPANDING with the
                    // old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                    } else {
                        if (previousPlaylist != null) {
                            Resources resources = getResources();
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;

                            if (resources != null) {
                                // Held in the field so onStartCommand or onDestroy can cancel it
                                // while addTracks and build run. It starts from the old id and
                                // name and is given the old tracks, position, current track and
                                // repeat mode, so the expanded playlist keeps the playback state.
                                expander = new Playlist.PlaylistExpander(
                                        previousPlaylist.id,
                                        previousPlaylist.name);

                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Set the information for the new playlist
                                    expander.tracks = previousPlaylist.tracks;
                                    expander.positionMillis = previousPlaylist.positionMillis;
                                    expander.currentTrack = previousPlaylist.currentTrack;
                                    expander.repeatMode = previousPlaylist.repeatMode;

                                    expandedPlaylist = expander.
                                            addTracks(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // The expander's own cancelled flag, set through onStartCommand or onDestroy,
                    // turns a finished build into CANCELLED_EXPANDING; the expanded playlist is
                    // then discarded and currentPlaylist is left as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before currentPlaylist is replaced, and
                            // receives the playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(previousPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(
                                        Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                expandedIntent.putExtra(
                                        Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs inline on this thread after the EXPANDED broadcast. It
                            // moves the status through SAVING to SAVED or ERROR_SAVING and sends
                            // its own broadcast.
                            if (shouldSaveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filenameForSaving);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, previousPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; with none, or with no
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load playlist from file
     *
     * @param filename     The name of the playlist file
     * @param maxAgeMillis The max age in milliseconds that
     *                     a file can be before it is judged as stale
     * @return The loaded playlist, or null if the file is stale or there was an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field rather than a local, so a cancel on the main thread can reach it
        // while read runs.
        fileTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (fileTask != null) {
            try {
                // The time is taken before reading, so the duration of the read does not add to
                // the age.
                long now = System.currentTimeMillis();

                fileTask.read(this,
                        filename);
                if (fileTask.isCancelled() ||
                        fileTask.hasFailed()) {
                    // Attempt failed
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a file stamped 90000000 ms before now, checked against the default
                    // limit of 86400000, gives age 90000000 and is STALE. A timestamp later than
                    // now gives a negative age and is also STALE.
                    long age = now - fileTask.timestamp;

                    // A limit of 0 or less, as createLoadIntent sends, accepts a file of any age.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {

                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else if (playlist == null) {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
                // give ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Writes through a PlaylistLoader built from the playlist and stored in fileTask; while status
     * is SAVING, onDestroy leaves it alone. A null playlist, or a null or empty filename, writes
     * nothing and broadcasts ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is persisted before the broadcast, so a receiver reading getStatus
                    // sees it.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this thread, so the stored value is current
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status stored by any instance, from any component's context, and returns
     * UNKNOWN if none has been stored yet. Enum.valueOf would throw IllegalArgumentException for a
     * name that is not a PlaylistStatus constant, but putStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status once, so both comparisons test the same snapshot.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Pairs SAVING with EXPANDING, since an expansion can go on to save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with a max age of 0, so loads started
     * this way never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_LOAD,
                null, context,
                Audioplayer_1617644160_b44352ea18_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return loadPlaylistIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sends ERROR with the current status name. Filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    Audioplayer_1617644160_b44352ea18_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
