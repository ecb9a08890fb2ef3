/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and keeps the resulting playlist in a static field that other threads read. Every step
 * records a PlaylistStatus through setStatus, both in memory and in SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Each outcome is also reported with
 * a local broadcast. Cancel requests are handled on the main thread in onStartCommand, which sets
 * volatile flags and cancels whichever loader or expander the worker is using, and onHandleIntent
 * checks those flags after the work.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617740087_c113a48e27_PlaylistManager extends IntentService {
    /**
     * IntentService needs a name for its worker thread, and the class name is passed here.
     */
    public Audioplayer_1617740087_c113a48e27_PlaylistManager() {
        super("Audioplayer_1617740087_c113a48e27_PlaylistManager");
    }

    /**
     * Sets the current playlist to the given playlist, so that
     * other threads can access the playlist.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that the ACTION_EXPAND and ACTION_SAVE branches read;
        // broadcastLoaded and broadcastExpanded also overwrite it.
        currentPlaylist = playlist;
    }

    /**
     * @return the current playlist, which is set either when
     * it is loaded from a file or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, because every broadcast method sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // is left to run; a pending or running expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so handling CANCEL here reaches the running job instead of waiting behind it
            // in the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Read by onHandleIntent after a load returns and before an expansion starts.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service whatever is still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the intent, including a CANCEL one, which onHandleIntent
        // then ignores because it matches none of its actions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles intents representing actions.
     *
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives one day; createLoadIntent passes 0, which loadPlaylist
                // treats as no expiry.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name is reported as ERROR_LOADING, and broadcastError leaves out
                // a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist returned after a cancel is not
                    // broadcast, though loadPlaylist has already passed it to AudioService.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastLoaded(filename, p);
                    } else {
                        // A null result without cancellation means the file was missing, stale or
                        // failed, and broadcastNotLoaded sends the status that loadPlaylist left.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once into a local, so a later setCurrentPlaylist
                // cannot change it partway through the expansion.
                final Playlist playlist = currentPlaylist;
                String unexpandedPlaylistId = null;
                Playlist p = null;

                if (playlist != null) {
                    // Kept so the error broadcasts below can name the playlist that failed to
                    // expand.
                    unexpandedPlaylistId = playlist.id;

                    // A missing resource-id extra yields 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Construct the playlist expander instance.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                // Read the string arrays from the resources.
                                final String[] fileNames =
                                        resources.getStringArray(filesResId);

                                final String[] titles =
                                        resources.getStringArray(titlesResId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the metadata of the one being expanded;
                                // only the tracks come from the resource arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.author = playlist.author;
                                playlistExpander.genre = playlist.genre;

                                // The four arrays are handed to addTracks in this order, and
                                // build() yields the expanded playlist p.
                                p = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during build() is reported under the id of the playlist before
                    // expansion, and p is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist as it was read before expansion,
                        // while broadcastExpanded then makes p the current playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastExpanded(p);

                        // Saving comes after the broadcast, so receivers learn of EXPANDED before
                        // the status moves on to SAVING.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, and reports a null playlist or
                // empty filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Loads a playlist stored in a file with the provided name.
     *
     * @param filename  the name of the file to load
     * @param maxAgeMillis  the maximum age of the playlist / expired if older
     * @return          the playlist (if found); otherwise, {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
        // another thread while load() runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long loadStartTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Both the cancelled and the failed branch leave p null and the status at LOADING.
                if (playlistStore.isCancelled()) {
                    // Cancelled
                } else if (playlistStore.hasFailed()) {
                    // Loading failed
                } else {
                    final long lastModified = playlistStore.timestamp;
                    // With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before the
                    // load began gives an age over the limit and STALE, and a timestamp after the
                    // load began gives a negative age, also STALE; a limit of 0 or less skips the
                    // check.
                    final long ageInMillis = loadStartTimeMillis - lastModified;
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                        // Playlist is too old or in the future. Expired.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is fresh. Not expired.
                        p = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent decides whether to
                        // broadcast the result.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Saves the provided playlist to a file with the given file name.
     *
     * @param p         the playlist to save
     * @param filename  the name of the file
     */
    private void savePlaylist(Playlist p, String filename) {
        // Invalid input is reported before any loader is created, so playlistStore still holds the
        // previous loader.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Valid parameters
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the field, and onDestroy skips cancelling it while the status is
            // SAVING.
            playlistStore = new Playlist.PlaylistLoader(p);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                // Successfully saved the playlist
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current playlist status to the given value.
     *
     * @param status    the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory value feeds the broadcast extras; the preference copy is what the static
        // getStatus reads for other components.
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Stores the given status value with the provided key.
     *
     * @param key           the key
     * @param playlistStatus  the status to store
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * @param contextWrapper    the context wrapper
     * @return  the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String playlistStatusName = prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }

        return playlistStatus;
    }

    /**
     * @param contextWrapper    the context wrapper
     * @return  {@code true} if the playlist is being expanded; {@code false} otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper    the context wrapper
     * @return  {@code true} if the playlist is loading or expanding; {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        // Both checks read the preference once through getStatus, so they agree with the last
        // stored status.
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper    the context wrapper
     * @return  {@code true} if the playlist is saving or expanding; {@code false} otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates and returns an intent for loading the playlist with the given filename.
     *
     * @param context   the context (an activity)
     * @param filename  the filename of the playlist
     * @return  the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, with the LOAD action and no data URI.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1617740087_c113a48e27_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Do not set expiration.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts that a playlist was successfully loaded.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending, so receivers that call getCurrentPlaylist see
        // the new one; playlist must not be null, since its id is read below.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was successfully expanded.
     */
    private void broadcastExpanded(Playlist playlist) {
        // For a null playlist nothing is sent and currentPlaylist is left unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that a playlist was not successfully loaded.
     *
     * @param playlistFileName  the playlist file name
     */
    private void broadcastNotLoaded(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND and STALE apart from other outcomes.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was successfully saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error has occurred.
     */
    private void broadcastError(String f, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when non-null, so receivers must cope with either extra
        // being absent.
        if (f != null) {
            intent.putExtra(EXTRA_FILENAME, f);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Exposes the prefix shared by every action and broadcast name.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Set in onCreate and used by every broadcast method.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each expansion on the worker, and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader for the latest load or save; the main thread may mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Actions and broadcasts use this prefix, while the extras use a shorter one of their own.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.LorroNia.baibuli.Audioplayer_1617740087_c113a48e27.PlaylistManager.";

    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_LOADED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_NOT_LOADED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_SAVED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_BROADCAST_EXPANDED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Expiry limit used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String EXTRA_FILENAME =
            "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS =
            "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file that holds the status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617740087_c113a48e27.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
}
