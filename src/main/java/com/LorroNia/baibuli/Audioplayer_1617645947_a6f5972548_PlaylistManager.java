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
 * PlaylistManager is an IntentService which loads Playlist objects from files, expands them, and
 * saves them to files.  Doing these tasks on the service thread keeps them off the UI thread.
 * <p>
 * This class holds one current Playlist object in the property currentPlaylist (null if none
 * exists).  Other Audioplayer code retrieves it through the package-private, static getter
 * getCurrentPlaylist() and replaces it through the package-private, static setter
 * setCurrentPlaylist().  Loading, expanding and saving are started by sending intents to the
 * PlaylistManager.  The most recent status is also stored in the shared preferences so that it
 * can be read back with readStatus().
 * <p>
 * To load a Playlist from a file, call startService() on an Intent that specifies the ACTION_LOAD
 * action (see createLoadIntent()) and includes the extras EXTRA_FILENAME and
 * EXTRA_MAX_AGE_MILLISECS.  If the file's age exceeds a positive maximum age then the playlist is
 * considered to be stale and isn't loaded.  A maximum age of 0 always loads the playlist.
 * Outcomes of a requested load intent are:
 * <ul>
 *   <li>Load operation completes successfully: A PLAYLIST_LOADED broadcast is sent with
 *       EXTRA_FILENAME set to the file name and EXTRA_PLAYLIST_ID set to the ID of the loaded
 *       playlist, which becomes the current playlist.</li>
 *   <li>No playlist could be loaded (e.g. the file is stale, missing or unreadable): A
 *       PLAYLIST_NOT_LOADED broadcast is sent with EXTRA_STATUS and EXTRA_FILENAME.</li>
 *   <li>Load operation is cancelled or no file name is given: An ERROR broadcast with
 *       EXTRA_STATUS and EXTRA_FILENAME is sent.</li>
 * </ul>
 * <p>
 * To expand the current Playlist, call startService() on an Intent that specifies the
 * ACTION_EXPAND action and includes extras with the string array resource IDs of the files,
 * titles, descriptions and track types.  If EXTRA_SAVE_AFTER_EXPANDING is set the expanded
 * playlist is then saved to EXTRA_FILENAME.  A PLAYLIST_EXPANDED broadcast with EXTRA_PLAYLIST_ID
 * is sent when the expansion succeeds, and an ERROR broadcast otherwise.
 * <p>
 * To save the current Playlist, call startService() on an Intent that specifies the ACTION_SAVE
 * action and includes EXTRA_FILENAME.  A PLAYLIST_SAVED broadcast with EXTRA_FILENAME is sent when
 * the save succeeds, and an ERROR broadcast with EXTRA_STATUS otherwise.
 * <p>
 * To cancel a load or expand operation, an Intent that specifies the ACTION_CANCEL action can be
 * sent to the service via startService().  The running loader and expander are cancelled and the
 * service is stopped.
 */
public class Audioplayer_1617645947_a6f5972548_PlaylistManager extends IntentService
{
    // The loader and expander currently in use
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both references are written on the worker thread and read by onStartCommand() and
     * onDestroy() on the main thread, so they are volatile to make the latest object visible
     * there.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Keep track of whether a cancel request has been received
    private volatile boolean cancelled;

    // Keep track of the last saved status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast manager used to send the results of the operations
    private LocalBroadcastManager broadcastManager;

    // This is the actual playlist object for the current playlist being played (null if none is
    // loaded yet)
    private static Playlist currentPlaylist;

    /**
     * ACTION_LOAD tells the PlaylistManager to try to load a Playlist object from the specified
     * file.  If the file is older than the specified maximum age then the PLAYLIST_NOT_LOADED
     * broadcast is issued with an EXTRA_STATUS status value of STALE.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * ACTION_EXPAND tells the PlaylistManager to expand the current playlist in main memory.  A
     * PLAYLIST_EXPANDED broadcast is sent when the expansion is complete and successful.  An ERROR
     * broadcast is sent instead if the playlist could not be expanded.  An extra
     * EXTRA_SAVE_AFTER_EXPANDING is used to indicate whether the playlist should be saved to a file
     * after expanding in main memory.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * ACTION_SAVE tells the PlaylistManager to save the current playlist to the specified file.  A
     * PLAYLIST_SAVED broadcast is sent when the save is complete and successful.  An ERROR
     * broadcast is sent instead if the playlist could not be saved to a file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * ACTION_CANCEL tells the PlaylistManager to cancel the load or expand operation that is
     * currently in progress and to stop.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * IntentService service constructor.
     */
    public Audioplayer_1617645947_a6f5972548_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617645947_a6f5972548_PlaylistManager");
    }

    /**
     * Set the current playlist to a new object (possibly null).
     *
     * @param playlist New current playlist (use null to remove/consume an existing one)
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so every instance of the service shares it, and the worker thread
        // also replaces it after a successful load or expand.
        currentPlaylist = playlist;
    }

    /**
     * Return the object for the current playlist.
     *
     * @return Current playlist (null if no playlist is loaded yet)
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lifecycle events.  onCreate() sets up the broadcast manger for sending events.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up to send the result broadcasts of the operations
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lifecycle event.  Cancel any in-process playlist load or expand operations when the service
     * is stopping (unless a save is in progress, because it's OK for that to finish).
     */
    @Override
    public void onDestroy()
    {
        // The same loader field is reused by savePlaylist(), so while the status is SAVING the
        // loader is left alone to let the save finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
         && ((loader.isLoading() == true) || (loader.isSaving() == true)))
        {
            // A loader is cancelled by setting its state; loadPlaylist() checks isCancelled()
            // right after open().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
         && ((expander.isStarted() == true) || (expander.isRunning() == true)))
        {
            expander.cancel();
        }

        // IntentService quits its worker looper here, so intents still queued are not handled.
        super.onDestroy();
    }

    /**
     * Lifecycle event.  Process any intents to cancel existing operations.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;

        // onStartCommand() runs on the main thread, so a cancel takes effect at once instead of
        // waiting in the serial queue behind the operation it is meant to stop.
        if (intent != null)
        {
            // Cancellation intents are immediately processed on the UI thread, whereas all other
            // intents are handled in sequence on the service thread (by onHandleIntent)
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action) == true)
            {
                // Use the cancel flag to abort processing of the current request
                cancelled = true;

                // Cancel any load or expand operation that is in progress
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    // The cancel intent still goes to super below, and onHandleIntent() ignores
                    // it.
                    expander.cancel();
                }

                // Stop the service when a cancel request is received
                stopSelf();
            }
        }

        // Let the IntentService queue the intent for onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService handler.  Checks the action of the request and processes it accordingly.  This
     * is called on the service's worker thread.
     *
     * @param intent Intent that was passed to startService()
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs one intent at a time on the worker thread, so load, expand and save never overlap
        // each other.
        String action, playlistId;
        String fileName;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Resources resources;
        Playlist original;
        Playlist playlist;
        long maxAgeMillis;
        Intent broadcast;

        if (intent != null)
        {
            // Figure out what operation we're supposed to do for this intent request
            action = intent.getAction();
            if (ACTION_LOAD.equals(action) == true)
            {
                // Load the playlist from the specified file into memory and set it as the current
                // playlist (the maximum age defaults to one day)
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 86400000 ms = 24 * 60 * 60 * 1000, one day. createLoadIntent()
                // always puts 0, so this default only applies to intents built elsewhere.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name skips loading and reports ERROR_LOADING.
                if ((fileName != null) && ("".equals(fileName) == false))
                {
                    // loadPlaylist() leaves the status at STALE, NOT_FOUND, ERROR_LOADING or
                    // FRESH. When open() is cancelled or fails it sets ERROR_LOADING and returns
                    // null.
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // If the load or a running expand was cancelled then report the load as
                    // cancelled
                    if ((cancelled == true) || ((loader != null) && (loader.isCancelled() == true))
                     || ((expander != null) && (expander.isCancelled() == true)))
                    {
                        // Cancellation takes priority over a non-null result, so a playlist loaded
                        // during a cancel never becomes current. AudioService.onPlaylistLoaded()
                        // has already been called for it by then.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else if (playlist == null)
                    {
                        // Tell listeners that the playlist couldn't be loaded
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing was loaded from this status, for example
                        // STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Make the loaded playlist the current one and announce it
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent so that a receiver calling
                            // getCurrentPlaylist() gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty name is still put in the broadcast; only a null name is left out.
                    sendErrorBroadcast(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action) == true)
            {
                // Expanding always operates on whatever current Playlist exists
                setStatus(PlaylistStatus.EXPANDING);
                // Kept in a local so that a concurrent setCurrentPlaylist() cannot change the
                // playlist in the middle of the expand.
                original = currentPlaylist;
                if (original != null)
                {
                    playlistId = original.id;
                    // A missing extra gives 0, which names no resource, so all four IDs must be
                    // supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name forces false. A null name still reads the flag, and
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (("".equals(fileName) == false)
                         ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                         : false);

                    // This covers a cancel that arrived before the expand started.
                    if (cancelled == true)
                    {
                        playlist = null;
                    }
                    else if ((original == null) || ((resources = getResources()) == null)
                          || ((expander = new Playlist.PlaylistExpander(original.id, original.name))
                              == null))
                    {
                        // original was checked above, so this branch is taken when getResources()
                        // returns null. The expander is stored in the field here so a cancel can
                        // reach it.
                        playlist = null;
                    }
                    else
                    {
                        String[] files, titles, descriptions, trackTypes;

                        // Expand the playlist with the tracks from the resource arrays
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // These assign references, so the expander shares the original's
                        // collections.
                        expander.books = original.books;
                        expander.chapters = original.chapters;
                        expander.streams = original.streams;
                        expander.altChoices = original.altChoices;
                        playlist = expander.expand(files, titles,
                                                   descriptions, trackTypes).getPlaylist();
                    }

                    // If the expand operation was cancelled then report it as cancelled
                    if ((cancelled == true) || ((expander != null) && (expander.isCancelled() == true)))
                    {
                        // The cancel is checked before the result, so a playlist returned by a
                        // cancelled expand is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set first, and a following save moves the status on to SAVED
                        // or ERROR_SAVING. AudioService is told about the original playlist, not
                        // the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know which playlist was expanded
                        AudioService.onPlaylistExpanded(original);

                        // Make the expanded playlist the current one and announce it
                        if (playlist != null)
                        {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast for the same reason as after a load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist to the file that the calling class has
                        // specified/picked/created
                        if (saveAfterExpanding == true)
                        {
                            // The saving loader replaces the loader field, and the status is
                            // SAVING while the save runs.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries only the status.
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action) == true)
            {
                // Save the current playlist to the specified file (if any)
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty name ends in ERROR_SAVING and an
                // ERROR broadcast.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action) == true)
            {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Attempts to load and restore a playlist from the specified @fileName.
     *
     * If the file is older than the specified maximum age then the status is set to STALE and no
     * playlist is returned.
     *
     * @param fileName Full pathname to file to load playlist from
     * @param maxAgeMillis Maximum age in milliseconds for the file to be loaded (0 for no limit)
     *
     * @return Reference to restored Playlist object (null if an error prevented it from restoring)
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        long fileAgeMillis, nowMillis;
        Playlist playlist = null;

        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING. The new loader goes into the field before
        // open() so a cancel during open() can reach it.
        try
        {
            // Create a loader for the playlist file
            loader = new Playlist.PlaylistLoader();

            // Attempt to load the play list into main memory (loading Playlist objects is a
            // multi-step procedure that can be interrupted)
            if (loader != null)
            {
                // Keep track of the file's age so that a stale file isn't loaded
                nowMillis = System.currentTimeMillis();

                // Open the playlist file
                loader.open(this, fileName);

                // Abort/fail loading if the loader was cancelled or failed
                if ((loader.isCancelled() == true) || (loader.hasFailed() == true))
                {
                    // Returns null with ERROR_LOADING; the caller reports a cancel on top of it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Abort/fail loading if the file is too old (a maximum age of 0 accepts any
                // file)
                fileAgeMillis = nowMillis - loader.savedTimeMillis;
                // A maximum of 0 or less turns the check off. With a one-day maximum, a file saved
                // 90000000 ms ago is stale. A negative age, where the saved time is after now, is
                // also stale.
                if ((maxAgeMillis > 0) && ((fileAgeMillis < 0)
                                       || (fileAgeMillis > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Load the full play list
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service.  Other events related to
                // successfully loading the file (such as issuing a broadcast) don't happen here...
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) { e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING); }

        // playlist is still null on every failure path.
        return playlist;
    }

    /**
     * Attempts to save the playlist to the specified @fileName.
     *
     * @param playlist Playlist to save
     * @param fileName Full pathname to file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Attempt to save the playlist
        if ((playlist != null) && (fileName != null) && ("".equals(fileName) == false))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy() acts on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Notify the user-interface that the save finished
                sendSavedBroadcast(fileName);
                // Returning here skips the error report below.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }

        // Reached for a null playlist, a null or empty name, or an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Tell the user-interface that saving failed
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Sets the current status value and saves it to the shared preferences storage area.
     *
     * @param status New status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field carries the status in broadcasts. The preference lets readStatus() see it from
        // other components.
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Saves the specified status value to the shared preferences storage area.
     *
     * @param key Preference key to store the status under
     * @param status New status to set
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

        if (editor != null)
        {
            editor.putString(key, status.name());
            // commit() writes synchronously, so the new status can be read as soon as setStatus()
            // returns.
            editor.commit();
        }
    }

    /**
     * Retrieves the most recently saved status code from the shared preferences.
     *
     * @return Job status code (defaults to UNKNOWN if none saved)
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS) == true)
            {
                // valueOf() throws for a name that is not a constant, so renaming a PlaylistStatus
                // constant breaks reading a status stored under the old name.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns true if the most recently saved status code from the shared preferences storage area
     * is EXPANDING (meaning a playlist expand operation is in progress).
     *
     * @return true if an expanding operation is in progress
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // This is the last stored status, which stays in the preferences after the service stops.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the most recently saved status code from the shared preferences storage area
     * is LOADING or EXPANDING.
     *
     * @return true if a loading or expand operation is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the most recently saved status code from the shared preferences storage area
     * is SAVING or EXPANDING (meaning a playlist save or expand process is currently in progress).
     *
     * @return true if a saving or expand operation is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns an intent that can be passed to startService() to load a playlist from a file.
     *
     * @param context Context to use
     * @param fileName Name of file to load the playlist from
     *
     * @return Intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audioplayer_1617645947_a6f5972548_PlaylistManager.class);

        // Set up the extended data consisting of the file name and maximum allowed age (0
        // milliseconds turns off the age check)
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check, so files of any age load, unlike the one-day default in
        // onHandleIntent().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Sends a broadcast that the playlist was saved.
     *
     * @param fileName Name of the file the playlist was saved to
     */
    private void sendSavedBroadcast(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error broadcast carrying the current status.
     *
     * @param fileName Name of the file involved (may be null)
     * @param playlistId Identifier of the playlist involved (may be null)
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status as it stands when the broadcast is sent.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers get null from getStringExtra() for them.
        if (fileName != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Constants
     */
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617645947_a6f5972548.PlaylistManager";
    private static final String STATUS = "STATUS";

    /*
     * Extras to pass with intents and sent back with broadcasts.
     * <p>
     * @EXTRA_FILENAME identifies the filename to use for save/reload
     * @EXTRA_MAX_AGE_MILLISECS sets the maximum acceptable file age to load a playlist
     * @EXTRA_STATUS gives the last known operation status
     */
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    /**
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID give the IDs of the string array resources used to expand a
     * Playlist.
     * <p>
     * EXTRA_PLAYLIST_ID identifies the playlist when a broadcast is sent to report
     * completion/error status.
     * <p>
     * EXTRA_SAVE_AFTER_EXPANDING is an expand extra saying whether the playlist should be saved
     * after the expand finishes successfully.  It is assumed to be "false" when no explicit extra
     * value setting is present.
     */
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Broadcast actions
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Returns the common prefix for all actions and broadcasts related to this class.
     *
     * @return Action prefix common to all appropriate actions handled by this class
     */
    public static String getActionPrefix()
    {
        // Actions and broadcasts share this prefix; the extras use a different one.
        return "com.LorroNia.baibuli.Audioplayer_1617645947_a6f5972548.PlaylistManager.";
    }
}
