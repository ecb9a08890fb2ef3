/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast handed to broadcastManager. A loaded or expanded
 * Playlist is kept in the static currentPlaylist, so later service instances and other classes can
 * reach it. ACTION_EXPAND and ACTION_SAVE both read that field, so a load (or setCurrentPlaylist)
 * must come first. Every status change goes through setStatus, which also writes it to
 * SharedPreferences so the static getStatus helpers can read progress without a service instance.
 * A cancel arrives in onStartCommand on the main thread and sets the cancelled flag and marks the
 * loader and expander, which the worker checks after each step.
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
 * Handles loading, expanding and saving playlists in a non-UI thread.
 */
public class Audioplayer_1617740027_217140081d_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.LorroNia.baibuli.Audioplayer_1617740027_217140081d";
    /**
     * All action and broadcast names are built from CLASS_NAME, and CLASS_NAME also names the
     * SharedPreferences file that holds the status, so changing it changes both the intent names
     * and where getStatus looks.
     */
    private static final String CLASS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";

    // Intents that can be received
    private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";

    // Broadcast Intents that can be sent and their Extras
    private static final String BROADCAST_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = CLASS_NAME + ".broadcast.ERROR";

    /**
     * Extra keys are public so callers can build intents and read broadcasts; EXTRA_STATUS carries
     * a PlaylistStatus name() string, which PlaylistStatus.valueOf turns back into the enum.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Properties that are preserved between service instances
    private static Playlist currentPlaylist = null;

    /**
     * status belongs to this instance only; onHandleIntent writes it on the worker thread while
     * onDestroy reads it on the main thread. The persisted copy written by setStatus outlives the
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset, so once set, every later load or expand handled by
     * this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.c broadcastManager;

    // Allow other classes to set the current Playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE intents operate on.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1617740027_217140081d_PlaylistManager() {
        super("Audioplayer_1617740027_217140081d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here, before any intent reaches onHandleIntent, so every broadcast helper can
        // use it.
        broadcastManager = android.support.v4.content.c.a(this);
    }

    // Clean up
    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked CANCELLED only when status is
        // not SAVING, and only if it is still loading or saving. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent on the worker thread, so a cancel is acted on here at once instead of
        // waiting its turn in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set status and flags to cause other threads (if any) to stop
                cancelled = true;
                // The flag, the loader and the expander are all marked, since the worker's checks
                // after loading and expanding consult all three.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand below still queues the cancel intent, but onHandleIntent
                // ignores ACTION_CANCEL.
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
                // Load Playlist file
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms (24 hours); 0 or any negative value
                // turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default is 24 hours

                // A null or empty filename fails at once with ERROR_LOADING; broadcastError adds
                // only non-null values, so a null filename is left out of the broadcast.
                if ((filename == null) || "".equals(filename)) {
                    // Don't try to load because the filename is missing or invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is tested before the result, so a playlist that finished loading
                // just as a cancel arrived is discarded and reported as CANCELLED_LOADING.
                if ( (cancelled) || ( (loader != null) && (loader.isCancelled()) ) || ((expander != null) && (expander.isCancelled())) ) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                }
                else if (playlist != null) {
                    // Was able to load the file; get and broadcast the Playlist ID
                    if (playlist != null) {
                        // Broadcast intent that the Playlist file has been successfully loaded with this Playlist ID.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver that answers with ACTION_EXPAND finds the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.a(broadcast);
                    }
                }
                else {
                    // Not able to load the file. Send an intent to notify the UI (if running) of the problem.
                    // If the UI is not listening for this intent, this code will have no effect.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist last set, such as NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.a(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand/validate loaded Playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist currentPlaylist = Audioplayer_1617740027_217140081d_PlaylistManager.currentPlaylist;
                // The local variable shadows the static field and is read once, so the null check,
                // the expander inputs and cacheArtwork all see the same playlist; the static field
                // is written back below by its class-qualified name.
                if (currentPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                // Get the resource IDs and the saved Playlist's filename
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this empty-string test; savePlaylist then rejects
                // it and reports ERROR_SAVING after PLAYLIST_EXPANDED has already been sent.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Do a sanity check on currentPlaylist and expander and then expand it.
                Playlist expandedPlaylist = null;
                // An earlier ACTION_CANCEL to this instance stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // Each of the four IDs must name a string-array resource, since
                                // getStringArray is called on every one without a check; the
                                // extras default to 0 when absent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander gets the loaded playlist's id and name at
                                // construction and its title, image, description and category
                                // here, all before expand runs.
                                expander.title = currentPlaylist.title;
                                expander.image = currentPlaylist.image;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // As in loading, cancellation takes priority over a result: an expander cancelled
                // during expand is reported as CANCELLED_EXPANDING even if expandedPlaylist was
                // produced.
                if ( (expander != null) && (expander.isCancelled()) ) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // Playlist was expanded; get its Playlist ID
                    setStatus(PlaylistStatus.EXPANDED);
                    // Artwork is cached from the playlist as it was before expansion, because the
                    // static field is only replaced a few lines below.
                    AudioService.cacheArtwork(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1617740027_217140081d_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.a(broadcast);
                    }
                    // A failed save here sends its own ERROR broadcast after PLAYLIST_EXPANDED and
                    // leaves status at ERROR_SAVING instead of EXPANDED.
                    if (saveAfterExpanding) {
                        // Save the expanded playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when resources were unavailable or expand gave no playlist; the
                    // playlist id goes with the error so listeners know which playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save Playlist file
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static currentPlaylist holds; if nothing has been loaded or
                // set, it is null and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; handled in onStartCommand() instead
            }
        }
    }

    // Load a saved Playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Each call replaces the loader field, so onStartCommand and onDestroy reach the loader
        // that is currently active.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null here without setting a new status, and a failed one
                // sets ERROR_LOADING; the caller decides what to broadcast.
                if (  (loader.isCancelled()) || (loader.hasFailed()) ) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Check if loaded file is too old
                long age = now - loader.timestamp;
                // A timestamp in the future (negative age) is stale too. Example: with
                // maxAgeMillisecs 86400000, a file stamped 90000000 ms ago gives age 90000000 >
                // 86400000, so STALE; with maxAgeMillisecs 0 the check is skipped.
                if ( (maxAgeMillisecs > 0) && ( (age < 0L) || (age > maxAgeMillisecs) ) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // FRESH is set and AudioService is notified before returning; onHandleIntent may
                // still discard the result if a cancel arrived in the meantime.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // Does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // any other I/O failure becomes ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    // Save a Playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING with an error broadcast.
        if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping the playlist replaces the loader field; onDestroy does not
            // cancel it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Success returns early; every other path, including an IOException from save,
                // reaches the error lines below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
        return;
    }

    // Set and store the PlaylistManager's status
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together, so broadcasts, which read the field,
        // and getStatus, which reads the preference, agree.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    // Track the status of a Playlist using a preference
    private void putStatusPref(String filename, PlaylistStatus status) {
        // The preference file is named CLASS_NAME and setStatus always passes the key STATUS;
        // commit writes synchronously on the calling thread, so getStatus sees the new value once
        // this returns.
        SharedPreferences preferences = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString(filename, status.name());
                prefs.commit();
            }
        }
    }

    // Return the current PlaylistManager status
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value, so it reflects the last status of any service instance, even
        // one already destroyed; UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Returns true if the PlaylistManager is expanding a Playlist
    static boolean isExpanding(ContextWrapper context) {
        // Because the status is persisted, a service that stops mid-expand leaves EXPANDING
        // stored, and this keeps returning true until another status is set.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Returns true if the PlaylistManager is loading or expanding a Playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    // Returns true if the PlaylistManager is saving or expanding a Playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    // Return an Intent to load the Playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the staleness check in loadPlaylist, so a saved file of any age
        // still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617740027_217140081d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Disregard the maximum age
        return intent;
    }

    // Send a broadcast that the Playlist file has been successfully saved.
    private void broadcastSaved(String filename) {
        // Unlike broadcastError, this broadcast carries no status extra.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcast);
    }

    // Send a broadcast of an error message, the current status and optionally the current filename and Playlist ID
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS holds the status at the moment of sending, so setStatus must run before
        // this to report the right cause.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(broadcast);
    }

    public static String getPrefsName() {
        // The trailing dot makes this string differ from CLASS_NAME, the preferences name used by
        // putStatusPref and getStatus.
        return CLASS_NAME + ".";
    }
}
