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
 * IntentService handles one intent at a time on a worker thread. ACTION_CANCEL is also caught in
 * onStartCommand on the main thread, so it can reach a load or expansion that is already running.
 */
public class Audioplayer_1617646572_650fd56c1f_PlaylistManager extends IntentService {

    // Used to communicate with the GUI (Activity),
    // whatever it's currently active or not
    private LocalBroadcastManager broadcastManager;

    // Used to store the current playlist. It will just be a "reference" to
    // it, so we can quickly access its info and tracks by other services
    // or activities of the same application.
    private static Playlist currentPlaylist;

    // Used to keep the status of the loader or expander
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the life of this service instance, so any later LOAD or EXPAND
     * it handles reports a cancellation.
     */
    private volatile boolean cancelled;

    // The intent actions that are currently supported
    public static final String
            ACTION_PREFIX       = "com.LorroNia.baibuli.Audioplayer_1617646572_650fd56c1f.PlaylistManager.",
            ACTION_LOAD			= ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE			= ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";

    // The intent broadcasts that are currently sent
    public static final String
            BROADCAST_PREFIX 		= ACTION_PREFIX + "broadcast.",
            BROADCAST_PLAYLIST_LOADED 		= BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR  		        = BROADCAST_PREFIX + "ERROR";

    // The extras used by the intents
    public static final String
            EXTRA_PREFIX 				= "com.LorroNia.baibuli.PlaylistManager.extra.",
            EXTRA_FILENAME 				= EXTRA_PREFIX + "FILENAME",
            EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID  			= EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_STATUS 		        = EXTRA_PREFIX + "STATUS";

    // The shared preferences
    public static final String
            PREFS                = "com.LorroNia.baibuli.Audioplayer_1617646572_650fd56c1f.PlaylistManager",
            PREF_STATUS			 = "STATUS";


    /**
     * Empty default constructor. Just pass the class name as parameter.
     */
    public Audioplayer_1617646572_650fd56c1f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617646572_650fd56c1f_PlaylistManager");
    }


    /**
     * Allows to set the current playlist. This playlist will be accessible
     * by other services. You might set it to null.
     *
     * @param playlist The current playlist (null is allowed).
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it is shared across the process and outlives this service
        // instance between intents.
        currentPlaylist = playlist;
    }


    /**
     * @return The current playlist, or null if none was set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A save in progress is left to finish. Only loads and expansions are cancelled when the
     * service goes away.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * This runs on the main thread before the intent is queued. The cancel intent is still passed
     * to super and queued, but onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. createLoadIntent
                // passes 0 to skip the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails before any loader exists. With a null name, the error
                // broadcast has no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A cancel may arrive on the main thread while loading, so all three flags are
                // checked after loading returns. A cancel reports CANCELLED_LOADING even if a
                // playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Send an intent so activities and services can attach to it, if they care :)
                            final Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        }
                    } else {
                        // We couldn't load the playlist, so send an intent to notify it
                        // so activities&services can attach to it and display an error
                        final Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist that was loaded into memory
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // We can't get the preloaded playlist, so send an intent to notify it
                    // so activities&services can attach to it and display an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Get all the input values, if any
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when requested and the name isn't empty. A null name gets
                // past this check, but savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // This is checked before any work, so a cancel received earlier skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                    // Expand the playlist object
                    // Avoid expanding a null playlist, return null
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                // Copy the extra properties of the loaded playlist
                                expander.metadata = playlist.metadata;
                                expander.properties = playlist.properties;
                                expander.attributes = playlist.attributes;
                                expander.settings = playlist.settings;
                                // Actually expand the playlist object
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                // A cancel during expansion wins over any result the expander returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the loaded playlist here, not expandedPlaylist.
                    AudioService.playlistExpanded(playlist);

                    // Send an intent so activities and services can attach to it, if they care :)
                    final Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast so receivers see the
                    // expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);

                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expandedPlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Loads the playlist from a file.
     *
     * @param fileName  The file name of the playlist.
     * @param maxAgeMillisecs The acceptable age of the playlist file in millisecs.
     *                        Zero or less skips the age check.
     * @return The loaded playlist object, if successful, or null in case of any error.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is kept in the field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The time is taken before reading, so time spent loading doesn't count toward the
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasError()) {
                long age = now - loader.timestamp;
                // If the age of the playlist is negative or older than
                // maxAgeMillisecs, the playlist is stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    // Only a fresh playlist is converted and handed on.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to the AudioService
                    AudioService.playlistLoaded(playlist);
                }
            } else if (loader.hasError())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the more
            // general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Saves the playlist to a file.
     *
     * @param playlist The playlist to be saved.
     * @param fileName The file name of the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty name, writes nothing and reports ERROR_SAVING with
        // an error broadcast.
        boolean error = playlist == null || fileName == null || "".equals(fileName);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy sees status SAVING and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Sets the current status of the playlist. This is saved in the preferences
     * so we can query it later, from another service or activity.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, because broadcastError reads the status when it sends.
        this.status = status;
        // Save the status in the preferences file
        saveStatus(PREF_STATUS, status);
    }


    /**
     * Saves the desired status as a preference into the preferences file.
     *
     * @param key    The key used for the preference value.
     * @param status The status to be saved into a preference.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit() writes synchronously, so getStatus in other components sees the new
                // value once this returns.
                spe.commit();
            }
        }
    }


    /**
     * Gets the preference value for the playlist status.
     *
     * @param context The activity's or service's context.
     * @return The full status of the playlist (loaded, expanding, expanded, et cetera).
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Loads the status from the preferences file
        final SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If the key is missing, the result is UNKNOWN.
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text isn't a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Returns true if the playlist is currently expanding, false otherwise.
     *
     * @param context The activity's or service's context.
     * @return true if the playlist is currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the preference, so no service instance is needed.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the playlist is currently loading or expanding, false otherwise.
     *
     * @param context The activity's or service's context.
     * @return true if the playlist is currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the playlist is currently saving or expanding, false otherwise.
     *
     * @param context The activity's or service's context.
     * @return true if the playlist is currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns a Playlist Manager Intent, to load a playlist without age check.
     *
     * @param context The context used to address this service.
     * @param playlistFileName The file name of the playlist to load.
     * @return The load intent.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617646572_650fd56c1f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Broadcasts to activities and services that the playlist was successfully saved.
     */
    private void broadcastSaved(final String fileName) {
        final Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intentPlaylistSaved);
    }


    /**
     * Broadcasts to activities and services that there was an error loading/expanding/saving playlist.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must set it first.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intentError.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentError);
    }


    /**
     * @return The prefix of the actions and broadcasts of this service.
     */
    public static String getPrefix() {
        // Every BROADCAST_ name also starts with ACTION_PREFIX, but the EXTRA_ names do not.
        return ACTION_PREFIX;
    }
}
