/*
 * Runs playlist work on an IntentService worker thread: a load request reads a stored playlist
 * through Playlist.PlaylistLoader and keeps it only if it is fresh enough, an expand request
 * builds a new playlist from the current one plus four string-array resources and may save it, and
 * a save request writes the current playlist. The static currentPlaylist links the requests: load
 * and expand replace it, while expand and save read it, so an expand needs a playlist already
 * loaded or set. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static helpers read that status from other components; each outcome is put
 * in an intent handed to broadcastManager.a. A cancel request is caught in onStartCommand on the
 * main thread and only sets flags, which the worker checks after its load or expand returns.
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

//A service that processes intents in the background.
public class Audioplayer_1617739830_772c7d2fed_PlaylistManager extends IntentService {

    //Playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes these fields on the worker thread; status also supplies the STATUS extra of error and
     * not-loaded intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces loader, and each expand replaces expander, so cancel and
     * onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1617739830_772c7d2fed_PlaylistManager() {
        super("Audioplayer_1617739830_772c7d2fed_PlaylistManager");
    }

    /**
     * Plain static slot with no synchronization, which load, expand and save all go through.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a cancel takes
        // effect while an earlier request is still being processed.
        if (intent != null) {
            String action = intent.getAction();

            if (Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is queued here as well, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename = null;
            long maxAgeMilliseconds = 0L;

            if (Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to one day; a value of 0 or less turns the age check
                // off in loadPlaylist.
                maxAgeMilliseconds = intent.getLongExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once with ERROR_LOADING; when the name is null,
                // the error intent carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Any of the three cancellation sources wins over the result, even when a playlist
                // was built; expander may still be the one left by an earlier expand on this
                // instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the intent is handed on, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME, filename);
                        result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.a(result);
                    }
                } else {
                    // Reached without cancellation when loadPlaylist returned null; the STATUS
                    // extra carries the status it left, such as NOT_FOUND, STALE or ERROR_LOADING.
                    Intent result = new Intent();
                    result.setAction(Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_STATUS, status.name());
                    result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.a(result);
                }
            } else if (Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Playlist expandedPlaylist = null;
                // This local shadows the static field, so a later setCurrentPlaylist does not
                // change the id and name used by this expand.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = currentPlaylist.id;

                // Each resource id defaults to 0 when its extra is missing, and that 0 is passed
                // to getStringArray unchanged.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name blocks saving here; a null name with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only the cancel flag is checked before building; a cancel that arrives during
                // the expand is seen afterwards through expander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, and the
                        // current title, owner, description and last-modified time are copied onto
                        // it before expand(...).build() produces the new playlist.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] names = resources.getStringArray(namesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);

                            expander.title = currentPlaylist.title;
                            expander.ownerId = currentPlaylist.ownerId;
                            expander.description = currentPlaylist.description;
                            expander.lastModified = currentPlaylist.lastModified;

                            expandedPlaylist = expander.expand(files, names, descriptions, types).build();
                        }
                    }
                }

                // expandedPlaylist stays null when getResources returns null, which leads to
                // ERROR_EXPANDING below.
                playlist = expandedPlaylist;

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.a(result);
                    }
                    // Saving comes after the expanded intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Reads the static field directly; a null playlist is rejected inside savePlaylist
                // with ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without error and its loadedAt lies
     * within the limit; otherwise it returns null and leaves the reason in status. Example: now
     * 10,000 and loadedAt 4,000 give an age of 6,000, so a limit of 5,000 yields STALE and null,
     * while a limit of 0 accepts the playlist as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without touching status, which stays LOADING for
                // the caller's cancellation check.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = now - loader.loadedAt;
                // A negative age, where loadedAt is later than now, counts as stale unless the
                // check is off.
                if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so a cancel during the write
     * reaches this loader. A rejected input or an IOException falls through to ERROR_SAVING and an
     * error intent that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Must run before any broadcastError, which copies status.name() into the STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(Audioplayer_1617739830_772c7d2fed_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefs = sp.edit();
            if (prefs != null) {
                // The value is stored by enum name, so renaming a PlaylistStatus constant makes
                // valueOf in getStatus throw on values stored earlier.
                prefs.putString(key, value.name());
                prefs.commit();
            }
        }
    }

    /**
     * Reads the same preferences file from any context and returns UNKNOWN when no STATUS key
     * exists yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(Audioplayer_1617739830_772c7d2fed_PlaylistManager.PREFS_NAME, Audioplayer_1617739830_772c7d2fed_PlaylistManager.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check, so a playlist loaded through this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loader = new Intent(Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1617739830_772c7d2fed_PlaylistManager.class);
        loader.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME, filename);
        loader.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loader;
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.a(result);
    }

    /**
     * A null filename or id is left out of the intent rather than stored.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(Audioplayer_1617739830_772c7d2fed_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(result);
    }

    /**
     * Action and broadcast names are this prefix plus a suffix, while the EXTRA keys use their own
     * fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617739830_772c7d2fed.PlaylistManager.";
    }

    /**
     * Static fields are initialized in textual order and the constants below read this through a
     * qualified name, so moving it below them would make their values begin with "null".
     */
    private static final String ACTION_PREFIX = Audioplayer_1617739830_772c7d2fed_PlaylistManager.getActionPrefix();
    public static final String ACTION_LOAD = Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = Audioplayer_1617739830_772c7d2fed_PlaylistManager.ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Audioplayer_1617739830_772c7d2fed_PlaylistManager.BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by saveStatus and getStatus.
     */
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617739830_772c7d2fed.PlaylistManager";
}
