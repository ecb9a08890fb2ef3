/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught on the main thread in onStartCommand, so they take effect while a job
 * is still running. Results go out as local broadcasts carrying the file name, playlist id or
 * status name. The playlist produced by a load or expand is kept in the static currentPlaylist,
 * which expand uses as its source and save writes out, so an expand or save needs an earlier
 * successful load or a setCurrentPlaylist call. Every status change is also committed to private
 * shared preferences so the static helpers can read it from any context.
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
 * Loads, expands and saves {@link Playlist} instances in the background.
 * <p>
 * Call {@link #createLoadIntent(Context, String)} to build an intent that
 * loads a previously saved Playlist and pass it to
 * {@link Context#startService(Intent)} to start the load.  When the Playlist
 * is loaded successfully, a local broadcast with the PLAYLIST_LOADED action
 * is sent.  Register a BroadcastReceiver for this action to handle the
 * loaded Playlist.
 */
public class Audioplayer_1617713530_5d93f6832d_PlaylistManager extends IntentService
{
    /**
     * Common prefix of the request and broadcast action names below; handed out by
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY; saveStatus
     * writes it and the static getStatus reads it.
     */
    private static final String PREFS_NAME =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String LOAD_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.action.CANCEL";

    /**
     * Result actions for local receivers; PLAYLIST_NOT_LOADED carries the status that explains
     * why, and ERROR carries the status plus whichever file name or playlist id is known.
     */
    private static final String PLAYLIST_LOADED_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION =
        "com.LorroNia.baibuli.Audioplayer_1617713530_5d93f6832d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both in request intents and in result broadcasts; unlike the actions, they
     * do not start with ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
        "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist shared across service instances and callers: a successful load or expand sets it,
     * expand reads it as its source, and save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and checked by the worker; nothing in this class
     * clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the running job, kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread; savePlaylist reuses the loader field for its write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist plist) { currentPlaylist = plist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audioplayer_1617713530_5d93f6832d_PlaylistManager()
    {
        super("Audioplayer_1617713530_5d93f6832d_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here so the broadcast helpers, which run only after onCreate, have a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left alone so the file write is not cut short; in any other
        // status, a pending or running load is marked cancelled as the service is torn down.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // An unfinished expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would see it only after the current job ends.
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop; onDestroy then repeats the cancellation for anything
                // still pending.
                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to IntentService and is queued for
        // onHandleIntent, whose CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (LOAD_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit, but createLoadIntent sends 0, which turns the
            // age check in loadPlaylist off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            Playlist plist = null;

            // An empty or missing name fails at once with ERROR_LOADING; the error broadcast
            // includes the name only when it is not null.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            plist = loadPlaylist(fileName, maxAge);

            // A cancel that arrived during the load overrides its result, even a successful one,
            // and is reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // With no playlist and no cancel, the status left by loadPlaylist tells receivers why:
            // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure
            // without throwing.
            if (plist == null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (plist != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the shared current one before the broadcast goes
                // out, so receivers can fetch it with getCurrentPlaylist.
                currentPlaylist = plist;
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);

                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist plist = null;
            // Expansion builds on the playlist from an earlier load; without one it fails with
            // ERROR_EXPANDING and sends neither a file name nor an id.
            Playlist staleCachePlist = currentPlaylist;

            if (staleCachePlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String staleCacheId = staleCachePlist.id;
            // Each ID must name a string array resource; an absent extra reads as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;

            // A save afterwards is considered only when the name is not the empty string; a null
            // name still reads the flag, and savePlaylist then ends in ERROR_SAVING.
            if (!"".equals(fileName))
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, staleCachePlist.id);
                return;
            }
            else
            {
                if (staleCachePlist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The new playlist takes the old one's id and title plus its copied
                        // description, author, category and language, with the tracks from the
                        // four resource arrays added through addTracks.
                        expander = new Playlist.PlaylistExpander(staleCachePlist.id,
                            staleCachePlist.title);

                        if (expander != null)
                        {
                            String[] arrFilePaths = res.getStringArray(filesResId);
                            String[] arrTitles = res.getStringArray(titlesResId);
                            String[] arrDescriptions = res.getStringArray(descriptionsResId);
                            String[] arrTrackTypes = res.getStringArray(trackTypesResId);

                            expander.description = staleCachePlist.description;
                            expander.author = staleCachePlist.author;
                            expander.category = staleCachePlist.category;
                            expander.language = staleCachePlist.language;

                            plist = expander
                                .addTracks(arrFilePaths, arrTitles,
                                    arrDescriptions, arrTrackTypes)
                                .build();
                        } // end if
                    } // end if
                } // end if
            } // end else

            // A cancel during the build is reported with the old playlist id, and currentPlaylist
            // is left pointing at the old playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, staleCacheId);
                return;
            }

            if (plist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, staleCacheId);
                return;
            }

            // AudioService is told which playlist is being replaced before currentPlaylist
            // switches and the EXPANDED broadcast goes out.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistReplaced(staleCachePlist);

            if (plist != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = plist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);

                broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs after the broadcast, so receivers see PLAYLIST_EXPANDED first and then
            // PLAYLIST_SAVED or ERROR.
            if (save)
                savePlaylist(plist, fileName);
        }
        else if (SAVE_ACTION.equals(action))
        {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        }
        else if (CANCEL_ACTION.equals(action))
        {
            // Already handled in onStartCommand()
        }
    }

    /**
     * Returns the saved playlist only when it is fresh enough and leaves the outcome in status:
     * FRESH on success, STALE when too old, NOT_FOUND when the file is missing, ERROR_LOADING on
     * other I/O errors; a cancelled or failed loader returns null with status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist plist = null;

        // Stored in the field before loading so a cancel from the main thread can reach it
        // mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so a slow read does not add to the measured
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long storedMillis = loader.savedMillis;
                    long ageMillis = nowMillis - storedMillis;

                    // A positive limit rejects saves older than the limit or dated in the future
                    // (negative age); for example, a save from 2 days ago under the one-day
                    // default gives 172800000 ms > 86400000 ms, so STALE and null. A limit of 0 or
                    // less accepts any age.
                    if (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        plist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on this fresh path, before
                        // the caller's cancel check decides whether it is published.
                        AudioService.onPlaylistLoaded(plist);
                    } // end if
                } // end if
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try
        } // end if

        return plist;
    }

    /**
     * Writes the playlist through a loader built from it; a null playlist, a null or empty name,
     * or an IOException all end in ERROR_SAVING and an error broadcast, while success ends in
     * SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist plist, String fileName)
    {
        if (plist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means onDestroy sees this save loader, and the SAVING status
            // keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(plist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here skips the error reporting below, which only failure paths reach.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        } // end if

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each status change is kept in memory for broadcasts and in preferences for the static
     * queries.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status already matches the field when
                // the next step runs.
                editor.commit();
            } // end if
        } // end if
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none is stored; it uses no instance
     * state, so any ContextWrapper can call it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            String str = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(str);
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING along with SAVING because an expand request can finish with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load request; max age 0 disables the staleness check, so a saved playlist
     * loads no matter when it was saved.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(LOAD_ACTION, null,
            context, Audioplayer_1617713530_5d93f6832d_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error broadcasts always carry the current status name; the file name and playlist id are
     * added only when not null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String fileName, String plistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);

        if (plistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, plistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
