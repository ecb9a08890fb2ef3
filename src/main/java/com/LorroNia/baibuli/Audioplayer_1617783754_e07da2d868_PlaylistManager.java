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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand instead. Each step's status is stored in SharedPreferences
 * so other components can read it through the static getStatus, and results go out as broadcasts.
 */
public class Audioplayer_1617783754_e07da2d868_PlaylistManager extends IntentService {
    /**
     * All ACTION_ and BROADCAST_ strings begin with this prefix. The EXTRA_ keys and PREFS_NAME
     * use other prefixes.
     */
    private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.";
    private static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617783754_e07da2d868.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86400000 ms = 24 × 60 × 60 × 1000, one day. It applies only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.c broadcaster;

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    public Audioplayer_1617783754_e07da2d868_PlaylistManager() {
        super("Audioplayer_1617783754_e07da2d868_PlaylistManager");
    }

    /**
     * Static, so it is shared by every instance of this service and outlives onDestroy for as long
     * as the process lives.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.c.a(this);
    }
    /**
     * The loader field also holds the loader used by savePlaylist, so it is left alone while the
     * status is SAVING.
     */
    @Override
    public void onDestroy() {
        // Stop any loader or expander that is still working, unless we are saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * This runs on the main thread as each intent arrives, while an earlier request may still be
     * running in onHandleIntent. That lets CANCEL stop work in progress. The cancel intent is
     * still passed to super, so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we've been asked to cancel...
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // ... mark us as cancelled ..
            cancelled = true;

            // ...and tell the loader and/or expander to stop as soon as possible.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // We no longer need to run.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch sets its status first, so isLoading, isExpanding and isSaving report the work
     * while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Playlist loading was requested.
                setStatus(PlaylistStatus.LOADING);

                // Get the request details
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so this default only applies to intents built
                // elsewhere.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // If the request was for a valid playlist file...
                if (filename != null && !"".equals(filename)) {
                    // ... attempt to load it.
                    Playlist result = loadPlaylist(filename, maxAgeMillis);

                    // If the operation was cancelled while running...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // ... report it
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is reported with the filename but no playlist id.
                        broadcastError(filename, (String)null);
                    } else {
                        // Otherwise, perform proper reporting
                        if (result != null) {
                            // This also makes the loaded playlist the current one.
                            broadcastLoaded(result, filename);
                        } else {
                            // There was a problem loading the playlist. Report it.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.a(broadcast);
                        }
                    }
                } else {
                    // Report an error due to invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Both a null and an empty filename end here.
                    broadcastError(filename, (String)null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion and its reports use the same playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist result = null;

                    // Expanding the playlist. Step 1: pick up request details

                    // ...Remember the ID of the current playlist (so we know what to report as not expanded, if necessary)
                    String currentPlaylistId = current.id;

                    // ...Get the resource IDs of the string arrays
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // ...get the filename for after we've finished expanding, if specified.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // ...figure out if we should save the expanded playlist
                    boolean saveFile = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Next step: do prep work. Do it only if we are not cancelled.
                    if (cancelled) {
                        // ... indicate failure
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This report has the playlist id but no filename.
                        broadcastError((String)null, current.id);
                    } else if (current != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // ...create the expander
                            expander = new Playlist.PlaylistExpander(current.id, current.title);

                            // ...if we could create the expander, do the expansion
                            if (expander != null) {
                                // Get the track entries
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                // Pass our global settings along
                                Playlist.PlaylistExpander target = expander;
                                target.author = current.author;
                                target.category = current.category;
                                target.imageUrl = current.imageUrl;
                                target.language = current.language;

                                // Do the expanding, store the results.
                                result = target.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the operation was cancelled while running...
                    if (expander != null && expander.isCancelled()) {
                        // ... report it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The expander can be cancelled from onStartCommand or onDestroy while
                        // expand() is running.
                        broadcastError((String)null, currentPlaylistId);
                    } else {
                        // Otherwise, perform proper reporting
                        if (result != null) {
                            // Set before broadcasting so receivers reading getStatus see EXPANDED.
                            // If a save follows, the status ends as SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the playlist as it was before expansion. The expanded
                            // one is published by broadcastExpanded.
                            AudioService.onPlaylistExpanded(current);
                            broadcastExpanded(result);

                            // Save the playlist if requested
                            if (saveFile) {
                                // saveFile is true for a null filename when the flag is set.
                                // savePlaylist then reports ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            // There was a problem expanding the playlist. Report it.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String)null, currentPlaylistId);
                        }
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist, the report has neither a filename nor an id.
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving a playlist was requested
                setStatus(PlaylistStatus.SAVING);

                // ...store the current playlist
                Playlist value = currentPlaylist;

                // ...get the filename to use
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(value, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough, and sets FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING, also when the loader failed without throwing. It returns null with status
     * unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException extends IOException, so its catch must stay before the
            // IOException one.
            try {
                // Taken before loading, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the freshness of the playlist
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less accepts any age. Otherwise a timestamp in the
                    // future (negative age) counts as stale. Example: now 100000, timestamp 40000
                    // gives age 60000, fresh under the one-day default.
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every failure path ends in ERROR_SAVING plus an error broadcast with the filename, which may
     * be null. Failures are a null source, a null or empty filename, or an IOException. This
     * replaces the loader field.
     */
    private void savePlaylist(Playlist source, String filename) {
        boolean saved = false;

        // Save the playlist if requested
        if (source != null) {
            if (filename != null && !"".equals(filename)) {

                // Set again because the EXPAND branch calls this too. The SAVING status stops
                // onDestroy from cancelling this loader.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(source);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        saved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Report an error if the playlist could not be saved
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * The field goes into broadcasts. The stored copy is what other components see through
     * getStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    // Save our current status to the SharedPreferences
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the next
                // step. It runs on the worker thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result =  PlaylistStatus.UNKNOWN;

        // Grab the current status from SharedPreferences, if it exists
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant, so constant names are part of the stored data.
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        // We check the status stored in SharedPreferences
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // We check the status stored in SharedPreferences
        PlaylistStatus current = getStatus(context);
        // EXPANDING counts as loading too.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        // We check the status stored in SharedPreferences
        PlaylistStatus current = getStatus(context);
        // EXPANDING counts as saving too, since an expansion can end in a save.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1617783754_e07da2d868_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero loads the playlist regardless of its age
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    private void broadcastLoaded(Playlist value, String filename) {
        if (value != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers calling getCurrentPlaylist get this playlist.
            currentPlaylist = value;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, value.id);
            broadcaster.a(broadcast);
        }
    }

    private void broadcastExpanded(Playlist value) {
        if (value != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = value;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, value.id);
            broadcaster.a(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so callers must call setStatus first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.a(broadcast);
    }
}
