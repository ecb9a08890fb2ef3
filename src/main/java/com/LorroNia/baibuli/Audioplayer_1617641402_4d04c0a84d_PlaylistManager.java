/*
 * Loads, expands and saves a playlist in the background, one request at a time, as an
 * IntentService. LOAD, EXPAND and SAVE intents run in onHandleIntent on the worker thread, while
 * CANCEL takes effect at once in onStartCommand on the main thread. The playlist being worked on
 * is kept in the static currentPlaylist: a successful load or expansion sets it, and EXPAND and
 * SAVE read it, so they need an earlier LOAD or a setCurrentPlaylist call. Every step records a
 * PlaylistStatus through setStatus, which also commits it to private SharedPreferences so the
 * static status helpers can read it from any context. Outcomes go out as local broadcasts.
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
 * Queued intents are handled one at a time on IntentService's single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the fields both sides touch are volatile
 * for that reason.
 */
public class Audioplayer_1617641402_4d04c0a84d_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. The STATUS extra of the not-loaded and error broadcasts
     * comes from it, and onDestroy checks it so that a save is not cancelled. Starts as UNKNOWN
     * for each new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast goes through it,
     * so results stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. It is written by setCurrentPlaylist and by
     * the loaded and expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and every save, so during a save it holds the saver, not a loader;
     * the cancel paths reach the running loader through it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so later LOAD and EXPAND
     * intents handled by the same instance also report as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1617641402_4d04c0a84d_PlaylistManager() {
        super("Audioplayer_1617641402_4d04c0a84d_PlaylistManager");
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     *
     * @return (String) the prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Action and broadcast strings below are this prefix plus "action.X" or "broadcast.X".
        // Extra keys use the shorter "com.LorroNia.baibuli.PlaylistManager.extra." prefix instead,
        // so extras must not be built from this value.
        return "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.";
    }

    /**
     * Sets the currentPlaylist for the service.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets another component seed the playlist that EXPAND and SAVE work on without going
        // through LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Gets the currentPlaylist for the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check matters because savePlaylist puts the saver in playlistLoader, so this
        // leaves a running save to finish. A load is stopped by setting the state directly, which
        // the loader is expected to poll.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            // Cancel a running load.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            // Cancel a running expansion.
            playlistExpander.cancel();
        }

        // Cancel flags are set first so that a load or expansion still running can see them before
        // the worker looper is shut down.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL acts even while the
        // worker is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancel everything, if so requested.
                cancelled = true;
                if (playlistLoader != null) {
                    // Cancel loading.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancel expanding.
                    playlistExpander.cancel();
                }
                // The CANCEL intent still reaches super below and is queued, but onHandleIntent
                // has no branch for it, so it does nothing there.
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent on the worker thread and returns IntentService's
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action checks are separate ifs, but the action strings differ, so at most one branch
        // runs per intent.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Load the playlist from file.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(
                        "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");

                // Defaults to one day.
                long maxAgeMillis = intent
                        .getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // Null and empty names both end with ERROR_LOADING. A maxAgeMillis of 0 or less
                // turns off the age check in loadPlaylist; createLoadIntent sends 0.
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist sets the status and returns non-null only for a fresh file. The
                    // result is not yet current: broadcastPlaylistLoaded makes it so. A cancelled
                    // expander left by an earlier EXPAND in this instance also sends this load
                    // down the cancelled path.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Not cancelled by request, by the loader or by the expander.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Besides broadcasting, this stores the playlist as
                                // currentPlaylist.
                                broadcastPlaylistLoaded(playlist, fileName);
                            }
                        } else {
                            // Reached when loading returned null without a cancel. The status sent
                            // is the one loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        // Cancellation replaces whatever status loadPlaylist set, and any loaded
                        // playlist is dropped. AudioService.playlistLoaded may already have been
                        // called inside loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // Empty/null fileName
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // fileName may be null here; broadcastError then leaves the FILENAME extra
                    // out.
                    broadcastError(fileName, null);
                }
            }

            if ("com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Expand the loaded playlist, if needed.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so that a setCurrentPlaylist call during expansion cannot change
                // the source or its id partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String currentPlaylistId = sourcePlaylist.id;

                    // Each resource ID defaults to 0 when absent. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // send all four.
                    final int filesResId = intent
                            .getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId = intent
                            .getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId = intent
                            .getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String fileName = intent.getStringExtra(
                            "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a non-empty name. A null name still passes this
                    // check, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent
                            .getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // No expander is built on this path, so expandedPlaylist stays null for the
                    // checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs, so CANCEL and onDestroy
                                // can reach it while it works.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    // The four arrays are read, and passed to expand, in the order
                                    // files, titles, descriptions, track types.
                                    final String[] trackInfoArray = resources
                                            .getStringArray(filesResId);
                                    final String[] titleArray = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptionArray = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypeArray = resources
                                            .getStringArray(trackTypesResId);
                                    // Copies the playback state so the expanded playlist keeps the
                                    // same track, position, repeat mode and shuffle mode.
                                    playlistExpander.currentTrack = sourcePlaylist.currentTrack;
                                    playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                    playlistExpander.currentPosition = sourcePlaylist.currentPosition;
                                    playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                    expandedPlaylist = playlistExpander
                                            .expand(trackInfoArray, titleArray, descriptionArray,
                                                    trackTypeArray).getPlaylist();
                                }
                            }
                        }
                    }
                    // An expander cancellation wins over any result it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist. The expanded one becomes
                            // currentPlaylist only in the broadcast below.
                            AudioService.playlistExpanded(sourcePlaylist);
                            if (expandedPlaylist != null) {
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }
                            // Saving comes after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // No playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Nothing is loaded, so the error carries neither a file name nor a playlist
                    // id.
                    broadcastError(null, null);
                }
            }

            if ("com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Save the current playlist, if needed.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(
                        "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or missing name gives ERROR_SAVING and an error broadcast
                // inside savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough. Otherwise
     * it returns null and leaves the status at NOT_FOUND, STALE or ERROR_LOADING, or at LOADING if
     * the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        // Assigned to the field before load starts so that a CANCEL or onDestroy can set its state
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before the load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp two days old, delta is
                    // 172800000, which is over the limit, so the file is STALE. A timestamp 1000
                    // ms in the future gives delta -1000, which is also STALE.
                    long delta = now - playlistLoader.timestamp;
                    // When maxAgeMillis is 0 or less, the whole check is skipped and even future
                    // timestamps are accepted.
                    if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                        // Stale: older than maxAgeMillis or in the future.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that is then reported as cancelled.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports its own outcome: a SAVED broadcast, or an error broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // No playlist or empty/null fileName
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, which is why onDestroy skips cancelling it while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status read by the broadcasts, and the stored copy read by getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the worker thread, so getStatus callers
                // see the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, since it outlives the service. It is UNKNOWN
     * if nothing was ever stored. valueOf throws for a string that is not a PlaylistStatus name;
     * putStatusPref only ever writes name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper
                        .getSharedPreferences(
                                "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager",
                                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent never ends
     * as STALE.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(
                "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.action.LOAD",
                null, context,
                Audioplayer_1617641402_4d04c0a84d_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final String action =
                "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.broadcast.PLAYLIST_SAVED";
        Intent intent = new Intent();
        intent.setAction(action);
        // Every broadcast here has CATEGORY_DEFAULT, so receivers whose filters name that category
        // still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String fileName) {
        if (playlist != null) {
            final String action =
                    "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.broadcast.PLAYLIST_LOADED";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so a receiver that calls getCurrentPlaylist sees the
            // new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Even if playlist not available (e.g. if file not found).
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final String action =
                "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the reason the load left behind, such as NOT_FOUND or STALE.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final String action =
                    "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are told.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
     * optional; STATUS is always present.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final String action =
                "com.LorroNia.baibuli.Audioplayer_1617641402_4d04c0a84d.PlaylistManager.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
