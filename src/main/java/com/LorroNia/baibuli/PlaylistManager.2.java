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
 * Background service that loads, expands, and saves {@link com.LorroNia.baibuli.Playlist} objects.
 * <p/>
 * <p>Results are sent through {@link LocalBroadcastManager} with the actions listed in {@link LoadResult}.
 * A receiver registered for them should be unregistered again to avoid leaks.</p>
 */
public class PlaylistManager extends IntentService {

    /**
     * Intent actions for PlaylistManager
     */
    public interface IntentAction {

        /**
         * PendingIntent action to load a playlist asynchronously. Requires extra
         * {@link Extras#FILENAME} of the playlist to load.
         */
        String LOAD = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.action.LOAD";

        /**
         * PendingIntent action to expand a playlist asynchronously. Requires extras
         * {@link Extras#FILES_RES_ID} , {@link Extras#TITLES_RES_ID} , {@link Extras#DESCRIPTIONS_RES_ID} ,
         * and {@link Extras#TRACK_TYPES_RES_ID} .
         */
        String EXPAND = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.action.EXPAND";

        /**
         * PendingIntent action to save the loaded playlist. Will save the current playlist.
         */
        String SAVE = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.action.SAVE";

        /**
         * PendingIntent action to cancel the currently running background operation, if any.
         */
        String CANCEL = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.action.CANCEL";
    }

    /**
     * Result values broadcast by PlaylistManager
     */
    public interface LoadResult {
        /**
         * Sent when the playlist has been successfully loaded. Includes extra
         * {@link Extras#FILENAME} and {@link Extras#PLAYLIST_ID} .
         */
        String PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.broadcast.PLAYLIST_LOADED";

        /**
         * Sent when the playlist could not be loaded, e.g. because it was not found or is stale.
         */
        String PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

        /**
         * Sent when the currently playing playlist has been successfully expanded. Includes
         * extra {@link Extras#PLAYLIST_ID} .
         */
        String PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /**
         * Sent when the playlist has been saved. Includes extra {@link Extras#FILENAME} .
         */
        String PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /**
         * Sent on error while loading, expanding, or saving a playlist. Please check
         * {@link Extras#STATUS} for the status of the operation.
         */
        String ERROR = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Keys for saved data in intents
     */
    public interface Extras {

        /**
         * (Input Extra - STRING) File name of playlist to load or save.
         */
        String FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";

        /**
         * (Input Extra - INT) Resource id for the track list.
         */
        String FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";

        /**
         * (Input Extra - INT) Resource id for the track titles.
         */
        String TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";

        /**
         * (Input Extra - INT) Resource id for the track descriptions.
         */
        String DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /**
         * (Input Extra - INT) Resource id for the track types.
         */
        String TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * (Input Extra - BOOLEAN) Should the playlist be saved after expansion.
         */
        String SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * (Input Extra - LONG) Maximum age (in milliseconds) of a saved playlist to accept when loading.
         * 0 or less skips the age check. Defaults to 86400000 (24 hours).
         */
        String MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * (Output Extra - STRING) Status code of the last operation. Mostly useful to determine if
         * return value was an error. See {@link PlaylistStatus}.
         */
        String STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

        /**
         * (Output Extra - STRING) Generated playlist id of the loaded/expanded playlist.
         */
        String PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    }

    /*
    * Shared preferences file and the key to store status in it
    */
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager";
    /**
     * Key of the persisted status inside the PREFS_NAME preferences file. It is not the same
     * string as Extras.STATUS.
     */
    private static final String STATUS = "STATUS";
    // Currently loaded playlist. Contains expanded playlist if present.
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onStartCommand runs on the main thread and cancels the loader and expander while
     * onHandleIntent uses them on the worker thread. That is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617739676_6baf62cf59_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so other components can check progress without
     * binding to the service. Returns UNKNOWN when nothing has been stored. valueOf throws if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistSettings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (playlistSettings != null && playlistSettings.contains(STATUS)) {
            String ps = playlistSettings
                    .getString(STATUS, PlaylistStatus.UNKNOWN.name());
            rv = PlaylistStatus.valueOf(ps);
        }
        return rv;
    }

    /**
     * Checks to see if PlaylistManager is currently expanding a playlist or not.
     *
     * @param contextWrapper the ContextWrapper from which to read prefs
     * @return true if status is EXPANDING, false if not
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Without this extra, LOAD falls back to a 24 hour maximum age. This intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent rv = new Intent(IntentAction.LOAD, null, context,
                PlaylistManager.class);
        rv.putExtra(Extras.FILENAME, filename);
        // a max age of 0 skips the age check
        rv.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return rv;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running load or expansion is cancelled
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // cancel is handled here so it takes effect while another intent is being handled
        if (intent != null
                && IntentAction.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever the loader or
            // expander is still doing.
            stopSelf();
        }

        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent inputIntent) {
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            if (IntentAction.LOAD
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = inputIntent.getStringExtra(Extras.FILENAME);
                final long maxAgeMillisecs = inputIntent
                        .getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel marks the load as cancelled, even if a playlist was read. This
                    // covers the service flag, the loader, or an expander still held from an
                    // earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // A null playlist means NOT_FOUND, STALE or ERROR_LOADING, and the STATUS
                        // extra tells which. If the loader reports an error without throwing, the
                        // status stays LOADING.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(
                                    LoadResult.PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Extras.STATUS, status.name());
                            i.putExtra(Extras.FILENAME, filename);
                            broadcaster.sendBroadcast(i);
                        } else {

                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(
                                        LoadResult.PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before broadcasting, so receivers can
                                // read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                i.putExtra(Extras.FILENAME, filename);
                                i.putExtra(Extras.PLAYLIST_ID, playlist.id);
                                // broadcast our results
                                broadcaster.sendBroadcast(i);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (IntentAction.EXPAND
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                String playlistId = null;
                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // playlist being expanded.
                final Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // A missing resource extra defaults to 0, which is never a valid resource id.
                    // Resources.getStringArray then throws NotFoundException.
                    final int filesResId = inputIntent
                            .getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = inputIntent
                            .getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = inputIntent
                            .getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = inputIntent
                            .getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = inputIntent.getStringExtra(Extras.FILENAME);
                    // A null filename passes the empty check. In that case savePlaylist later
                    // reports ERROR_SAVING.
                    final boolean save =
                            !"".equals(filename) &&
                                    inputIntent
                                            .getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the header, flags, options and
                                    // extras of the playlist it came from.
                                    expander.header = currentPlaylist.header;
                                    expander.flags = currentPlaylist.flags;
                                    expander.options = currentPlaylist.options;
                                    expander.extras = currentPlaylist.extras;
                                    pl = expander.setTrackArrays(files, titles, descriptions, trackTypes).expand();
                                }
                            }

                        }
                    }
                    // A CANCEL that arrives during expand() is detected here, after expansion has
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion. The
                            // expanded one becomes current only below.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                        }
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(
                                    LoadResult.PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded one.
                            setCurrentPlaylist(pl);
                            i.putExtra(Extras.PLAYLIST_ID, pl.id);
                            // broadcast our results
                            broadcaster.sendBroadcast(i);
                            // The save runs after PLAYLIST_EXPANDED on the same thread. The status
                            // then moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand. playlistId is null,
                    // so the error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (IntentAction.SAVE
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist itself reports ERROR_SAVING when there is no current playlist or no
                // filename.
                savePlaylist(currentPlaylist,
                        inputIntent.getStringExtra(Extras.FILENAME));
            } else if (IntentAction.CANCEL
                    .equals(action)) {
                // the cancel flag is set in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist rv = null;
        // A new loader for each load. Replacing the field lets CANCEL reach this one.
        loader = new Playlist.PlaylistLoader();

        // an extra check to avoid a potential (and unlikely) NPE
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                long fileDate = System.currentTimeMillis();

                loader.load(PlaylistManager.this, filename);

                // If the loader reports cancellation or an error, the result is null and the
                // status is left unchanged.
                if (!loader.isCancelled() && !loader.hasError()) {

                    boolean freshnessTest = true;

                    // Unless the max age is zero or less, we need to test the age of the playlist
                    if (maxAgeMillisecs > 0L) {
                        // A negative age (timestamp in the future) or an age over the max age
                        // counts as stale.
                        long ageDiff = fileDate - loader.timestamp;
                        // Example with a 24 h limit: a playlist saved 2 h earlier gives ageDiff
                        // 7200000, which is fresh. One saved 25 h earlier gives 90000000, which is
                        // stale. A timestamp in the future gives a negative value, which is also
                        // stale.
                        if (ageDiff < 0L || ageDiff > maxAgeMillisecs) {
                            freshnessTest = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (freshnessTest) {
                        // FRESH is set only once the playlist has been built. AudioService is told
                        // before the caller broadcasts PLAYLIST_LOADED.
                        rv = loader.getPlaylist(PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rv);
                    }
                }
            } catch (FileNotFoundException ignored) {
                // a missing playlist file is expected
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * Saves a playlist to file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING. The error
        // broadcast includes the filename when it is non-null.
        if ((playlist != null) && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so CANCEL can reach the save. onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here skips the error broadcast at the end.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status and stores it to shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field and the preferences are updated together. broadcastError reads the field, so
        // callers set the status first.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences playlistSettings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast when a playlist is saved.
     *
     * @param filename file name the playlist was saved as.
     */
    private void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(LoadResult.PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.FILENAME, filename);
        // broadcast our results
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcasts an error with the current status.
     *
     * @param filename   file name of the playlist, or null
     * @param playlistId id of the playlist, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(LoadResult.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before. Every caller sets one first.
        i.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            i.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        // broadcast our results
        broadcaster.sendBroadcast(i);
    }

    /**
     * The prefix shared by the IntentAction and LoadResult strings. The Extras keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617739676_6baf62cf59.PlaylistManager.";
    }
}
