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
 * An {@link IntentService} subclass used to manage the process of loading, expanding and
 * saving playlists.
 * <p>
 * These operations are run in this separate service, off the UI thread.
 * <p>
 * The service works by receiving the relevant arguments via an {@link Intent} (see
 * {@link #createLoadIntent(Context, String)}), allowing that intent to be queued, then executing
 * the intent on a separate thread, before broadcasting the results, using a
 * {@link LocalBroadcastManager}.
 * <p>
 * Note that, if the {@link Intent} includes a key of {@code SAVE_AFTER_EXPANDING}, then the
 * service will, after expanding the current {@link Playlist Playlist}, save it to the
 * given file. It will signal the completion of this operation by sending a
 * {@code PLAYLIST_SAVED} broadcast.
 */
public class Audioplayer_1617780350_f66902942e_PlaylistManager extends IntentService {

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final String PACKAGE_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617780350_f66902942e.PlaylistManager";
    /**
     * Action and broadcast names share PACKAGE_PREFIX. Extra keys use the separate EXTRA_PREFIX,
     * so the two prefixes differ and must not be assumed interchangeable.
     */
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_FRESH = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_STALE = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    // </editor-fold>

    private static Playlist currentPlaylist;

    /**
     * This is read on the main thread in onDestroy and written on the worker thread by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag is never cleared for this service instance. Later LOAD and EXPAND
     * intents handled by the same instance therefore also report cancellation.
     */
    private volatile boolean cancelled;

    //region Constructor and lifecycle method
    public Audioplayer_1617780350_f66902942e_PlaylistManager() {
        super("Audioplayer_1617780350_f66902942e_PlaylistManager");
    }

    /**
     * This is static, so the playlist outlives any one service instance. EXPAND and SAVE read it,
     * not a value carried in their intent.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    //endregion

    //region Service Lifecycle methods
    /**
     * Perform any preliminary one-time initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading (unless saving) or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write can finish. Loading and
        // expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, before queueing. That lets it reach a
            // loader or expander already working in onHandleIntent. Queued intents would otherwise
            // wait until that work finished.
            if (Audioplayer_1617780350_f66902942e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region Handling of Intents
    /**
     * The service has just received an action {@link Intent intent} to perform one of the following actions:
     * <ul>
     * <li>{@link #loadPlaylist loading} of an existing playlist</li>
     * <li>expanding of the current playlist</li>
     * <li>{@link #savePlaylist(Playlist, String) saving} of the current playlist</li>
     * </ul>
     * <p>
     * The {@code action} portion of the {@link Intent} is examined to determine which operation
     * to perform, and the relevant data is taken from the {@code extras} bundle.
     *
     * @param intent The value passed in the {@link android.content.Context#startService(Intent)} call, to
     *               kick-start this {@link IntentService}. This {@link Intent} must contain
     *               a {@code action} in order to dispatch to the correct handler.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1617780350_f66902942e_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the extra is absent. createLoadIntent
                // always sends 0, which turns the age check off.
                final long maxAgeInMillisecs = intent.getLongExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist currentPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    currentPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after the load returns. The flag, the loader and a
                    // leftover expander can each mark the load as cancelled.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (currentPlaylist != null) {
                            if (currentPlaylist != null) {
                                final Intent replyIntent = new Intent();
                                replyIntent.setAction(Audioplayer_1617780350_f66902942e_PlaylistManager.BROADCAST_PLAYLIST_FRESH);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // This assigns the static field, not the local of the same name.
                                // It is set before the broadcast so receivers calling
                                // getCurrentPlaylist see the loaded playlist.
                                this.currentPlaylist = currentPlaylist;
                                replyIntent.putExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILENAME, filename);
                                replyIntent.putExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.a(replyIntent);
                            }
                        } else {
                            // This branch also covers NOT_FOUND and ERROR_LOADING, not just STALE.
                            // Receivers must read EXTRA_STATUS to tell them apart.
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(Audioplayer_1617780350_f66902942e_PlaylistManager.BROADCAST_PLAYLIST_STALE);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            replyIntent.putExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_STATUS, this.status.name());
                            replyIntent.putExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.a(replyIntent);
                        }
                    }
                } else {
                    // A null or empty filename skips loading entirely and reports an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audioplayer_1617780350_f66902942e_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so a successful LOAD or setCurrentPlaylist
                // must come first. If none has, an error is broadcast with no extras beyond the
                // status.
                final Playlist playlist = Audioplayer_1617780350_f66902942e_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand and onDestroy can cancel it mid-way.
                                this.expander = new Playlist.Expander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResourceId);
                                    final String[] titles = res.getStringArray(titlesResourceId);
                                    final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    this.expander.author = playlist.author;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.description = playlist.description;
                                    this.expander.genre = playlist.genre;
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the playlist read before expanding, not
                            // expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                final Intent replyIntent = new Intent();
                                replyIntent.setAction(Audioplayer_1617780350_f66902942e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast, so receivers
                                // read the expanded playlist.
                                this.currentPlaylist = expandedPlaylist;
                                replyIntent.putExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.a(replyIntent);
                            }
                            // Saving runs after the EXPANDED broadcast. Receivers therefore see
                            // EXPANDED first, then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1617780350_f66902942e_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audioplayer_1617780350_f66902942e_PlaylistManager.EXTRA_FILENAME);
                // This saves whatever the static playlist holds; a null one produces ERROR_SAVING.
                savePlaylist(this.currentPlaylist, filename);

            } else if (Audioplayer_1617780350_f66902942e_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    //endregion

    //region Worker methods
    /**
     * Handle playlist loading.
     * <p>
     * Create a new Playlist {@link Playlist.Loader loader} and use this to load a
     * {@link Playlist Playlist} object from the internal file created when originally saving it.
     * <p>
     * NOTE: This method is designed to be run from a background thread, not the UI thread.
     *
     * @param filename             The name of the file to load the playlist from.
     * @param maxAgeInMilliseconds The maximum age, in milliseconds, that is to be considered as
     *                             referring to a current playlist. If the loaded playlist was
     *                             saved further in the past than this, then it is considered to
     *                             be a stale version of the data, and the method returns a null value.
     * @return Either the populated Playlist object, if this was successful,
     * or {@code null}, if the stored file could not be loaded successfully.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader == null) {
            return null;
        }
        try {
            final long currentTimeInMilliseconds = System.currentTimeMillis();
            // The time is taken before loading, so the age is measured from when the load started.
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasError()) {
                final long ageInMilliseconds = currentTimeInMilliseconds - this.loader.timestamp;
                // A maximum age of 0 or less disables the check. A negative age, meaning a
                // timestamp in the future, counts as stale. Example: maxAge 86400000 and a save
                // 90000000 ms ago give STALE with no playlist built.
                if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only when fresh. A stale load returns null.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // This clause must precede the IOException one, because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Handle playlist saving.
     * <p>
     * Create a new playlist loader and use this to save the Playlist object
     * passed as a parameter to an internal file.
     *
     * @param incomingPlaylist The playlist which is to be saved.
     * @param filename         The name of the internal file where the playlist data is to be stored.
     */
    private void savePlaylist(final Playlist incomingPlaylist, final String filename) {
        if (incomingPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy sees the saving loader and, with status
            // SAVING, leaves it alone.
            this.loader = new Playlist.Loader(incomingPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error broadcast below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty filename, or an IOException. The
        // filename may be null in the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    //endregion

    //region Helper and Utility methods
    /**
     * Store the current loading {@link PlaylistStatus status} within an instance variable, and also
     * within the shared {@link SharedPreferences shared preferences}.
     *
     * @param value The new {@code PlaylistStatus} to be recorded.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        // The status is persisted so the static isExpanding-style checks can read it from other
        // components without a service instance.
        persistStatus("STATUS", value);
    }

    /**
     * Store the passed-in {@code PlaylistStatus} {@code value} in the {@link SharedPreferences shared preferences},
     * with the passed-in {@code persistenceKey} as its reference to identify it.
     *
     * @param persistenceKey The key against which to store this value.
     * @param value          The PlaylistStatus to be persisted.
     */
    private void persistStatus(final String persistenceKey, final PlaylistStatus value) {
        // The file name must match the one readStatus opens.
        final SharedPreferences stateFile = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
        if (stateFile != null) {
            final SharedPreferences.Editor stateEditor = stateFile.edit();
            if (stateEditor != null) {
                stateEditor.putString(persistenceKey, value.name());
                // commit writes synchronously, which suits the worker thread that normally calls
                // setStatus.
                stateEditor.commit();
            }
        }
    }

    /**
     * Given a passed-in {@link ContextWrapper}, return the {@link PlaylistStatus PlaylistStatus}
     * that has been stored in the {@link SharedPreferences shared preferences}.
     *
     * @param contextWrapper The context within which this method is to be performed.
     * @return The PlaylistStatus that represents this object's persisted {@code STATUS}, or
     * {@code PlaylistStatus.UNKNOWN}, if no such status has (yet) been persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences stateFile = contextWrapper.getSharedPreferences(
                Audioplayer_1617780350_f66902942e_PlaylistManager.PACKAGE_PREFIX, MODE_PRIVATE);
        if (stateFile != null) {
            if (stateFile.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a current
                // PlaylistStatus constant, for example after a rename.
                result = PlaylistStatus.valueOf(stateFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Return a boolean {@code true} value if the playlist manager is expanding;
     * otherwise return {@code false}.
     *
     * @param contextWrapper The context within which this method is to be performed.
     * @return {@code true}, if the playlist manager is expanding;
     * otherwise boolean {@code false}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    //endregion

    public static String getActionPrefix() {
        // EXTRA_PREFIX does not start with this prefix.
        return PACKAGE_PREFIX + ".";
    }

    //region Intent-factory methods
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617780350_f66902942e_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 makes any saved playlist count as fresh, whatever its age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    //endregion

    //region Broadcasting notification methods
    private LocalBroadcastManager broadcastManager;

    /**
     * Fire off a {@code PLAYLIST_SAVED} notification via a {@link LocalBroadcastManager} broadcast message.
     *
     * @param filename The name of the file where the playlist has been saved.
     */
    private void broadcastSaved(final String filename) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(replyIntent);
    }

    /**
     * Fire off an {@code ERROR} notification.
     *
     * @param filename   The name of the file involved in this error.
     * @param playlistId The unique identifier of the current playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_ERROR);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status at call time, so callers set the status before broadcasting.
        replyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            replyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(replyIntent);
    }
    //endregion
}
