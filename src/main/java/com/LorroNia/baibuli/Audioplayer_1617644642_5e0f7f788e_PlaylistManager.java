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
 * A service to manage loading, expanding and saving playlists.
 */
public class Audioplayer_1617644642_5e0f7f788e_PlaylistManager extends IntentService
{
    // intent actions
    private static final String ACTION_PREFIX =
        "com.LorroNia.baibuli.Audioplayer_1617644642_5e0f7f788e.PlaylistManager.";

    /**
     * The prefix for actions broadcast by the service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * To load a playlist from a file, use Intent.setAction with this value to call onStartCommand.
     * <br/> Specify the file with {@link #EXTRA_FILENAME}.
     * @see #EXTRA_MAX_AGE
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * To expand the current playlist, use Intent.setAction with this value to call onStartCommand.
     * <br/> Specify the list of songs as resource IDs: {@link #EXTRA_FILES_RES_ID}.
     *  @see #EXTRA_TITLES_RES_ID
     *  @see #EXTRA_DESCRIPTIONS_RES_ID
     *  @see #EXTRA_TRACK_TYPES_RES_ID
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Use Intent.setAction with this value to call onStartCommand to save the current playlist. <br/>
     *  Specify a {@link #EXTRA_FILENAME} for the saved file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Use Intent.setAction with this value to call onStartCommand to cancel the current
     * operation in progress
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * these are extra keys
     */
    private static final String EXTRA_EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";

    /**
     * An extra key used with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE to refer to or to keep
     * the filename where the playlist is saved
     */
    public static final String EXTRA_FILENAME = EXTRA_EXTRA_PREFIX + "FILENAME";

    /**
     * An extra key used with ACTION_LOAD to set the max age of the file to load in milliseconds -
     * if the file is older than this, it will not be loaded.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * An extra key used with ACTION_EXPAND to indicate the resource ID of a String array of
     * filenames to add to the current {@link Playlist}
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * An extra key used with ACTION_EXPAND to indicate the resource ID of a String array of
     * titles to associate with the songs added to the current {@link Playlist}
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * An extra key used with ACTION_EXPAND to indicate the resource ID of a String array of
     * descriptions to associate with the songs added to the current {@link Playlist}
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * An extra key used with ACTION_EXPAND to indicate the resource ID of a String array of
     * track types to associate with the songs added to the current {@link Playlist}
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * An extra key used with ACTION_EXPAND to indicate that the client wants the playlist
     * saved after it is expanded
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * An extra key used to include the status in error and not-loaded broadcasts
     */
    public static final String EXTRA_STATUS = EXTRA_EXTRA_PREFIX + "STATUS";

    /**
     * An extra key used to pass the playlist ID to notification events
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_EXTRA_PREFIX + "PLAYLIST_ID";

    /*
     * these are broadcast event categories
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /** A notification event category to indicate that a playlist could not be loaded */
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Status is kept in these private preferences so other components can read it through
     * readStatus.
     */
    private static final String PREFERENCES = "com.LorroNia.baibuli.Audioplayer_1617644642_5e0f7f788e.PlaylistManager";
    private static final String STATUS = "STATUS";

    // fields
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread by onHandleIntent, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // initialize statically so that other components can share knowledge of the current playlist
    private static Playlist sharedPlaylist;
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()  {
        /** signal cancellation to any operations in progress */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Tell the worker thread to cancel the operation in progress
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent for one queued intent at a time, so a cancel is acted
        // on here on the main thread. Waiting for its turn in the queue would reach it only after
        // the operation it means to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which signals the loader and expander once
            // more.
            stopSelf();
        }
        // Passing the intent on still queues it, including a cancel, which then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1617644642_5e0f7f788e_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super(Audioplayer_1617644642_5e0f7f788e_PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
                // A null filename is left out of the error broadcast; an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns. A cancel that arrives during the load wins even
                // if a playlist was read, and the shared playlist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getSharedPlaylist sees the new one.
                    sharedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set inside loadPlaylist tells receivers why nothing was loaded,
                    // such as STALE or NOT_FOUND.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                String playlistId = null;
                boolean saveAfter = false;
                int filesResId, titlesResId, descsResId, typesResId = filesResId = titlesResId =
                        descsResId = 0;
                String filename = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    // read the resource IDs of the entries to add and the save option
                    playlistId = playlist.playlistId;
                    // All four IDs must name string arrays. A missing extra leaves 0, which
                    // getStringArray rejects by throwing Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // does not, and the later save then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
                }
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.playlistId,
                                playlist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(typesResId);
                            // initialize the expander from the current playlist
                            expander.folder = playlist.folder;
                            // These assignments share the current playlist's arrays with the
                            // expander rather than copying them.
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.types = playlist.types;
                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation is checked after expand returns and takes precedence over any
                // result it built.
                if (expander != null && expander.isCancelled()) {
                    // broadcast error only if user cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    // if the user has cancelled the task by then it is too late
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getSharedPlaylist
                        // get the expanded playlist.
                        sharedPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfter) {
                        // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast, which
                        // follows PLAYLIST_EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no shared playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // the service's onStartCommand has already done what it could
            }
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAge milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Held in a field so that onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now;
            try {
                now = System.currentTimeMillis();
                loader.start(this, filename);
                // A cancelled or failed start returns null without changing the status set by the
                // caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off. Otherwise a file timestamp in
                    // the future counts as stale. With the default of 86,400,000 ms, a file
                    // 90,000,000 ms old is stale and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay before IOException, its superclass, or the code will not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error broadcast below, which also covers a failed save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the stored status is up to date before the
                // worker moves to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String value = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * The persisted status outlives the service, so a status such as LOADING stays stored until
     * the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1617644642_5e0f7f788e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME,
                filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L); // no age limit
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so it describes this error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
