/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND and SAVE actions; CANCEL is acted on at once in
 * onStartCommand so it can reach a job already running. The status changes only through setStatus,
 * which keeps it in a volatile field and in shared preferences, so the static readStatus helpers
 * can report progress to other components. Results go out as local broadcasts. The static
 * currentPlaylist is the shared hand-off: EXPAND and SAVE read it, and a successful load or
 * expansion replaces it just before broadcasting.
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

public class Audioplayer_1617642051_806ac57311_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by the action and broadcast names below; the extra keys use a shorter prefix
     * without the player segment and so do not start with it.
     */
    public static String getPrefix()
    {
        return "com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.";
    }

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile; it
     * mirrors the last value persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and polled by the worker after each step; it is
     * never reset within an instance.
     */
    private volatile boolean cancelled;

    /**
     * Storage for the current load or save and the expander for the current expansion, kept in
     * fields so the main thread can cancel them from onStartCommand or onDestroy while the worker
     * uses them.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;

    /**
     * Obtained in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across instances and callers through setPlaylist and getPlaylist; broadcastLoaded and
     * broadcastExpanded replace it before they send.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1617642051_806ac57311_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1617642051_806ac57311_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, cancel any loading
        if (status != PlaylistStatus.SAVING)
        {
            // loader may hold the Storage of a save as well as a load, which is why the SAVING
            // check above guards it.
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.state = Playlist.Storage.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any expansion
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // CANCEL handled here reaches a load or expansion the worker is busy with instead of
        // waiting behind it.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null) loader.state = Playlist.Storage.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service also leads to onDestroy, which cancels any loader or
                // expander still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, which is why onHandleIntent keeps a
        // branch that ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
                // always sets it to 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename ends with ERROR_LOADING; the error broadcast leaves
                // out the filename extra when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation can come from the CANCEL flag, the loader or the expander; checking
                // all three after the load turns any result into CANCELLED_LOADING if a cancel
                // arrived mid-load.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (loadedPlaylist != null)
                    {
                        broadcastLoaded(loadedPlaylist, filename);
                    }
                    else
                    {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; when the storage reports failure loadPlaylist returns
                        // without changing it, so LOADING is sent.
                        broadcastNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the branch works on one object even if
                // setPlaylist replaces the static field meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Kept apart for the error broadcasts after expansion.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Each id must name a string-array resource; the default 0 is not a valid resource
                // id, so a missing extra makes getStringArray throw.
                final int restApiFilesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
                final int restApiTitlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int restApiDescriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int restApiTrackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // A null filename still passes this test, so with the flag set savePlaylist
                // receives null and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null)
                {
                    final Resources r = getResources();
                    if (r != null)
                    {
                        // Stored in the field before it runs so a CANCEL can reach it through
                        // expander.cancel().
                        expander = new Playlist.Expander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] files = r.getStringArray(restApiFilesResId);
                            String[] titles = r.getStringArray(restApiTitlesResId);
                            String[] descriptions = r.getStringArray(restApiDescriptionsResId);
                            String[] trackTypes = r.getStringArray(restApiTrackTypesResId);

                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.author = playlist.author;
                            expander.category = playlist.category;

                            // expand() runs on the worker thread; a null result leads to
                            // ERROR_EXPANDING below.
                            expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }

                // Expansion was cancelled
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist read before expansion, while the
                    // broadcast and currentPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding)
                    {
                        // The save starts only after the EXPANDED broadcast has gone out and then
                        // sends its own SAVED or ERROR broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when the intent is handled, not when it was
                // sent; a null playlist or filename is reported by savePlaylist as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.CANCEL".equals(action))
            {
                // Has been dealt with in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;

        // Stored in the field before loading starts so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.Storage();
        if (loader != null)
        {
            try
            {
                // Age is measured from before the load begins, so time spent loading does not
                // count towards it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns without a status change, leaving LOADING in place.
                if (loader.isCancelled() || loader.hasFailed()) return null;

                long loadedTimeMillisecs = loader.timestamp;

                long ageMilliseconds = now - loadedTimeMillisecs;
                // A max age of 0 or less accepts any timestamp; otherwise the age must lie in
                // 0..max, so a timestamp in the future counts as STALE. Example: now 100000,
                // timestamp 10000, max 50000 gives age 90000, which is STALE.
                if (maxAgeMillisecs <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillisecs))
                {
                    // Only a fresh playlist is converted and passed to AudioService; a stale one
                    // is dropped and null is returned.
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing loader with the save's Storage leaves it alone in onDestroy, which skips
        // cancelling while the status is SAVING.
        loader = new Playlist.Storage(playlist);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);

            // SAVED is only set after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // Set in memory first and then persisted, so broadcasts built on this thread and
        // readStatus calls elsewhere see the same value.
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new value is visible to readStatus before
                // setStatus returns; it blocks the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                retval = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These predicates read the persisted status, so they work from any component with a
        // context even when the service is not running, and report a status left from an earlier
        // run as it stands.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.action.LOAD", null, context, Audioplayer_1617642051_806ac57311_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending because receivers get only the id and filename and must fetch the
        // playlist itself through getPlaylist().
        currentPlaylist = playlist;

        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Tells receivers why nothing was loaded, using the status loadPlaylist left.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        // A null playlist sends nothing.
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617642051_806ac57311.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always included; filename and playlist id only when non-null, so receivers
        // must allow for their absence.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

}
