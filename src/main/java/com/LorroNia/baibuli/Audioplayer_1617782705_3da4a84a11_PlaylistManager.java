/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Load and expand results
 * go into the static currentPlaylist, which save writes out and which other classes read and set
 * through the static accessors. Every step goes through setStatus, which keeps the status in a
 * field and in shared preferences, so getStatus and the isExpanding family can read it from any
 * Context. Outcomes are announced as local broadcasts carrying the filename, playlist id or status
 * name as extras.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617782705_3da4a84a11_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces loader, each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request; load and expand check it after their work so they report a
     * cancel instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers of the accessors
     * below; load and expand replace it, while save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate; broadcasts sent through it reach only receivers registered in this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    public Audioplayer_1617782705_3da4a84a11_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1617782705_3da4a84a11_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or finished loader is marked
        // cancelled, and the expander is cancelled the same way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isDone())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before the worker takes it, so a cancel
        // reaches the loader and expander while onHandleIntent is still busy with an earlier
        // request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to 24 hours when the extra is absent; createLoadIntent sends 0, which
                // turns the age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

                // A null or empty name fails at once with ERROR_LOADING, and no load is tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading, since a cancel from onStartCommand may have arrived
                    // while loadPlaylist ran.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the one later expand and save
                                // requests use.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result carries its reason in the status extra, such as STALE,
                            // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist;
                final Resources resources;
                final String playlistId;

                // Each id is expected to name a string-array resource; a missing extra yields 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                boolean saveAfterExpanding;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Expanding needs a current playlist, normally set by an earlier load; without one
                // the request fails with ERROR_EXPANDING.
                final Playlist p = currentPlaylist;

                if (p != null) {
                    playlistId = p.playlistId;

                    // The extra asks for a save, which is skipped for an empty filename; a null
                    // filename still passes here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p != null ? p.playlistId : null);
                } else {
                    // A new expander is made for every expand, keyed by the current playlist's id
                    // and source id, and kept in the field so a cancel can reach it.
                    if (p == null || ((resources = getResources()) == null) || ((expander = new Playlist.PlaylistExpander(p.playlistId, p.sourceId)) == null)) {
                        playlist = null;
                    } else {
                        final String[] filesArray = resources.getStringArray(filesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the current playlist's title, description,
                        // cover URL and extra data.
                        expander.title = p.title;
                        expander.description = p.description;
                        expander.coverUrl = p.coverUrl;
                        expander.extra = p.extra;

                        // The four arrays are handed over in order: files, titles, descriptions,
                        // track types.
                        playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
                // A cancel that reached the expander during expand wins over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told with the playlist that was current before expanding;
                    // only after this is currentPlaylist replaced.
                    AudioService.onPlaylistExpanded(p);

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on this same worker thread after the expanded broadcast, so
                    // receivers hear of the expansion before the save ends.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final Playlist p = currentPlaylist;

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when loading was neither cancelled nor failed and its age passes
     * the check; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, then compared with the loader's timestamp.
                final long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    final long elapsed = timestamp - loader.timestamp;
                    // Example: with the 24-hour default, a loader timestamp 25 hours before now
                    // gives elapsed 90,000,000 ms, above 86,400,000, so STALE; a timestamp after
                    // now gives a negative elapsed and is also STALE. A max age of 0 or less skips
                    // the check.
                    if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);

                        return  playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, which it extends, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all end in
        // ERROR_SAVING and an error broadcast; success returns early after SAVED.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, so a cancel request during a save acts on this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // Every status change is written through to preferences so other components can read it
        // with getStatus.
        this.status = status;
        saveStatusPreference(STATUS, status);
    }

    private void saveStatusPreference(final String key, final PlaylistStatus status) {
        // Mode 0 keeps the file private to this app; commit stores the value before returning.
        final SharedPreferences settings = getSharedPreferences(PACKAGE_NAME + "." + TAG, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PACKAGE_NAME + "." + TAG, 0);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                String s = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the stored status, so they reflect the last setStatus call of any service
     * instance, even one already destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Builds an explicit load intent with max age 0, so the loaded playlist is never treated
        // as stale.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617782705_3da4a84a11_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Every error broadcast carries the current status name; filename and playlist id are
        // added only when not null.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names start with PACKAGE_NAME, while EXTRA_PREFIX uses the shorter
     * package name; senders and receivers must use these constants rather than rebuild the
     * strings.
     */
    public final static String PACKAGE_NAME = "com.LorroNia.baibuli.Audioplayer_1617782705_3da4a84a11";
    public final static String TAG = "PlaylistManager";
    public final static String ACTION_PREFIX = PACKAGE_NAME + "." + TAG + ".";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static final String EXTRA_PREFIX = "com.LorroNia.baibuli." + TAG + ".extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms, computed as a long.
     */
    public static final long PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000L;

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = PACKAGE_NAME + "." + TAG + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Key under which setStatus stores the status name in this class's preferences file.
     */
    public static final String STATUS = "STATUS";
}
