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
 * Service that handles playlist loading, expanding and saving.
 */
public class Audioplayer_1617739346_e4736a1d8b_PlaylistManager extends IntentService {
    /**
     * The trailing dot is needed because every action is built by appending to this prefix.
     * FILE_NAME strips that dot to name the preferences file, so changing the prefix also moves
     * the stored status to a new file.
     */
    private static final String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617739346_e4736a1d8b.PlaylistManager.";
    /**
     * Prefix of the extras put into the intents.
     */
    private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.";
    /**
     * Intent action to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Intent action to expand the current playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Intent action to save a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Intent action to cancel a loading, expanding or saving action.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Intent broadcast action to broadcast that a playlist was loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Intent broadcast action to broadcast that a playlist was not loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Intent broadcast action to broadcast that a playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Intent broadcast action to broadcast that a playlist was expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Intent broadcast action to broadcast that an error occured during loading, saving or expanding.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Status name to be noted in SharedPreferences.
     */
    private static final String STATUS = "STATUS";
    /**
     * Name of the file where status info is saved.
     */
    private static final String FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Broadcaster to be used to broadcast events.
     */
    private LocalBroadcastManager broadcaster;
    // Extras to be included in the Intent:
    /**
     * Extra in the intent name of the playlist file.
     */
    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra in the intent indicating how old the saved data for a
     * playlist is allowed to be before it is treated as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Extra in the intent with the ID of the loaded playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Extra in the intent with the ID of the resource with track filenames.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Extra in the intent with the ID of the resource with track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Extra in the intent with the ID of the resource with the descriptions of the tracks.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra in the intent with the ID of the resource with track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Extra in the intent with the name of the current status.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Extra in the intent indicating that the playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. A cancel set on one thread must be seen by the job
     * running on the other.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Playlist currently being processed; only its ID is put into the broadcast intents.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1617739346_e4736a1d8b_PlaylistManager() {
        super("Audioplayer_1617739346_e4736a1d8b_PlaylistManager");
    }

    /**
     * The broadcaster must exist before any intent is handled, since every outcome is reported
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets the playlist that is currently loaded and built.
     * @param playlist Playlist loaded and built.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the last successfully loaded and expanded playlist.
     * @return Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while the status is not SAVING. A save that is still
        // running keeps its loader untouched.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistBuilder != null) && (playlistBuilder.isScanning() || playlistBuilder.isExpanding()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is caught here on the main thread, before super queues the intent. Waiting in
            // the queue would only run it after the current job ends, too late to stop it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // try to do a nice exit from the running loader
                this.cancelled = true;
                if (this.playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistBuilder != null)
                    this.playlistBuilder.cancel();
                // stopSelf() without a start ID ends the service even when more intents are
                // queued.
                stopSelf();
            }
        }
        // A cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // A missing extra gives 86400000 ms, which is 24 hours. createLoadIntent always
                // passes 0, which accepts data of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // playlistBuilder may still hold the expander from an earlier EXPAND handled
                    // by this instance, so its cancel flag counts here too.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and loader
                        // errors. The status extra carries whatever loadPlaylist last set.
                        if (playlist == null) {
                            // Broadcast intent to announce the playlist was not loaded
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        else if (playlist != null) {
                            // Broadcast intent to announce the playlist was loaded
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one. The status stays FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String id = playlist.id;
                    // All four resource extras must be set. A missing one leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Storing the expander in the field lets onStartCommand and onDestroy
                            // cancel this run.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistBuilder.location = playlist.location;
                                playlistBuilder.sortOrder = playlist.sortOrder;
                                playlistBuilder.options = playlist.options;
                                playlistBuilder.playMode = playlist.playMode;
                                expandedPlaylist = playlistBuilder.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled run is never
                    // reported as expanded.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the playlist as it was before expanding, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast intent to announce the playlist was expanded
                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // told.
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        // The save runs after the EXPANDED broadcast. Status then moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so no ID is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // This saves whatever is current. Null gives ERROR_SAVING.
                Playlist unsavedPlaylist = getCurrentPlaylist();
                savePlaylist(unsavedPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     * @param fileName Name of the file.
     * @param maxAge Max age in milliseconds of the saved data; 0 or less accepts data of any age.
     * @return Loaded playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // A new loader per load keeps the field pointing at the latest job for cancel and
        // onDestroy.
        playlistStore =  new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before load(), so the load's own duration is not counted as
                // age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && playlistStore.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.hasError())
                    return null;
                long age = currentTime - playlistStore.timestamp; // age of the saved data
                // Example: with maxAge 86400000 and data saved 25 h ago, age is 90000000, which
                // exceeds maxAge, so the result is STALE. A negative age, meaning a timestamp in
                // the future, is stale too. A maxAge of 0 or less skips the check.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    // Saved data is too old
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first. None of these paths broadcasts; the caller does.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the specified file.
     * @param playlist Playlist to be saved.
     * @param fileName Name of the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist and a null or empty name fail alike, with the name echoed back.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStore lets onDestroy see the save through isSaving().
        playlistStore = new Playlist.PlaylistLoader(playlist);
        try {
            if (playlistStore != null) {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status is kept both in memory and in preferences. The static getStatus reads only the
     * preferences copy.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously on this worker thread, so getStatus sees the value
                // once it returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant. Renaming a PlaylistStatus constant breaks reading an older stored value.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Is the playlist being expanded?
     * @param context Context of external object.
     * @return Indication whether the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the stored status, so it stays EXPANDING if the process dies during an
        // expand.
        boolean expanding = getStatus(context) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * Are we loading or expanding the playlist?
     * @param context Context of external object.
     * @return Indication whether the app is loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean flag = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return flag;
    }

    /**
     * Are we saving or expanding the playlist?
     * @param context Context of external object.
     * @return Indication whether the app is saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean flag = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return flag;
    }

    /**
     * Max age 0 makes the load accept saved data of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617739346_e4736a1d8b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = accept saved data of any age
        return intent;
    }

    /**
     * Broadcast intent to announce the playlist has been saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcaster.sendBroadcast(playlistIntent);
    }

    /**
     * Broadcast intent to announce an error occurred
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field at send time, so setStatus must come before each call.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            playlistIntent.putExtra(EXTRA_FILE_NAME, fileName);
        if (playlistId != null)
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(playlistIntent);
    }

    /**
     * Gets the action prefix used to build intents.
     * @return Action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
