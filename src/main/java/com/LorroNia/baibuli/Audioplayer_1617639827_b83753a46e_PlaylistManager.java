/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: load
 * reads a stored playlist through a PlaylistLoader and rejects it if it is older than a maximum
 * age; expand rebuilds the current playlist with tracks taken from string-array resources and can
 * then save it; save writes the current playlist to a file. A loaded or expanded playlist becomes
 * the shared static current playlist. Each status change is kept in a field and in shared
 * preferences, so other components can poll it. A cancel intent is acted on at once in
 * onStartCommand on the main thread, setting flags that the worker checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617639827_b83753a46e_PlaylistManager extends IntentService {
    /**
     * TAG is both the name of the shared-preferences file and the prefix of every action and
     * broadcast name.
     */
    private static final String TAG
            = "com.LorroNia.baibuli.Audioplayer_1617639827_b83753a46e.PlaylistManager";

    // prefix of the intent extras
    private static final String EXTRA_TAG
            = "com.LorroNia.baibuli.PlaylistManager";

    private static final String ACTION_LOAD
            = TAG + ".action.LOAD";

    private static final String ACTION_SAVE
            = TAG + ".action.SAVE";

    private static final String ACTION_EXPAND
            = TAG + ".action.EXPAND";

    private static final String ACTION_CANCEL
            = TAG + ".action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them; receivers match the full action string.
     */
    private static final String PLAYLIST_LOADED
            = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED
            = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED
            = TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED
            = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR
            = TAG + ".broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_TAG + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_TAG + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The filename is read from requests and also put back into result broadcasts, so a receiver
     * can tell which file the result is for.
     */
    private static final String EXTRA_FILENAME
            = EXTRA_TAG + ".extra.FILENAME";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, DEFAULT_MAX_AGE
     * is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_TAG + ".extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so receivers can tell a stale file from a missing or failed
     * one.
     */
    private static final String EXTRA_STATUS
            = EXTRA_TAG + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_TAG + ".extra.PLAYLIST_ID";

    /**
     * Key under which the latest status is stored in the preferences file named TAG.
     */
    private static final String STATUS_PREF
            = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the product a long.
     */
    private static final long DEFAULT_MAX_AGE
            = 24 * 60 * 60 * 1000L; // a day

    // the playlist most recently loaded or expanded
    private static Playlist currentPlaylist = null;

    //-------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    // needed in case the load needs to be cancelled
    private volatile Playlist.PlaylistLoader playlistStore;

    // needed in case the playlist expansion needs to be cancelled
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audioplayer_1617639827_b83753a46e_PlaylistManager() {
        super("Audioplayer_1617639827_b83753a46e_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives each service instance and other classes in the package can
     * read it.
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
        // cancel any work that is still running
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left alone, so a write that is in progress is
            // not marked cancelled; otherwise a read or write in flight is set to CANCELLED.
            if (playlistStore != null) {
                if (playlistStore.isReading()
                    || playlistStore.isWriting()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled only if it has not finished yet.
        if (expander != null) {
            if (expander.isPending()
                || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; a cancel intent also
     * arrives here after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here, so its loads accept a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then has no filename extra, because broadcastError skips null values.
                if ((filename == null)
                    || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Blocks while the file is read and sets the status to the reason for any failure.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is dropped and does not become current.
                if (cancelled
                    || ((playlistStore != null) && playlistStore.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                    // no new playlist to report
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // announce the loaded playlist
                    if (playlist != null) {
                        final Intent loadResultIntent = new Intent();
                        loadResultIntent.setAction(PLAYLIST_LOADED);
                        loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        loadResultIntent.putExtra(EXTRA_FILENAME, filename);
                        loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadResultIntent);
                    }
                }
                else {
                    // The status sent here is the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent loadResultIntent = new Intent();
                    loadResultIntent.setAction(PLAYLIST_NOT_LOADED);
                    loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadResultIntent.putExtra(EXTRA_STATUS, status.name());
                    loadResultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadResultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion builds on the current playlist; when there is none, it reports
                // ERROR_EXPANDING with no playlist id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.playlistId;
                    // The resource ids default to 0 when absent, so callers are expected to send
                    // all four array ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when requested and the filename is not empty; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before any work starts, so
                            // onStartCommand or onDestroy can cancel it midway.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Copying these fields makes the rebuilt playlist keep the
                                // source's directory, mode, extra and flag along with the id and
                                // title given to the constructor.
                                expander.directory = currentPlaylist.directory;
                                expander.mode = currentPlaylist.mode;
                                expander.extra = currentPlaylist.extra;

                                expander.flag = currentPlaylist.flag;

                                // The four arrays are passed to addTracks side by side, and build
                                // produces the expanded playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel state is checked first, so a run that was cancelled
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expansionResult = new Intent();
                            expansionResult.setAction(PLAYLIST_EXPANDED);
                            expansionResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later save or expand works on the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            expansionResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expansionResult);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                        // the expansion result before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none is current, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while the worker is busy, so a
     * cancel takes effect mid-task; the super call still queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the read succeeded and the file is recent enough; otherwise
     * it returns null, with the reason left in status. The time is taken before the read, so time
     * spent reading does not count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // With the default maximum of 86,400,000: a file saved 2 hours ago has age
                    // 7,200,000 and is FRESH, and one saved 30 hours ago has age 108,000,000 and
                    // is STALE. A timestamp in the future gives a negative age and is also STALE.
                    // A maximum of 0 accepts any age.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    // A cancelled read sets no status here, which leaves LOADING; onHandleIntent
                    // then reports the cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file is reported as NOT_FOUND, not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful write returns early, after the SAVED broadcast. A null playlist, a null or
     * empty filename, or a write IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
            && (filename != null)
            && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader goes into the shared field, so onDestroy sees the SAVING status
            // and does not cancel it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREF, status);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value; this is acceptable here because it runs on the worker thread.
                edits.commit();
            }
        }
    }

    /**
     * returns the playlist's status
     * @param context application context
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Statuses are stored with name(), so valueOf maps them back; when nothing has been stored
        // yet, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * checks if the playlist is currently expanding
     * @param context application context
     * @return true if currently expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * checks if the playlist is currently loading or expanding
     * @param context application context
     * @return true if currently loading or expanding, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expansion counts as loading here as well.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * checks if the playlist is currently saving or expanding
     * @param context application context
     * @return true if currently saving or expanding, otherwise false.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617639827_b83753a46e_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent saveResultIntent = new Intent();
        saveResultIntent.setAction(PLAYLIST_SAVED);
        saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveResultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveResultIntent);
    }

    /**
     * The current status name tells receivers which failure occurred, for example ERROR_LOADING,
     * CANCELLED_EXPANDING or ERROR_SAVING; null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name starts with this prefix, for example TAG +
     * ".broadcast.ERROR"; extras use the separate EXTRA_TAG prefix, so they do not match it.
     */
    public static String getActionPrefix() {
        return Audioplayer_1617639827_b83753a46e_PlaylistManager.TAG + ".";
    }
}
