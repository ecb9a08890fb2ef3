/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService. Cancel requests are caught earlier, in onStartCommand, so they can flag work
 * already under way. A load reads a file through a PlaylistLoader and checks the file's age. An
 * expand builds a new playlist from the static current playlist plus four string-array resources
 * through a PlaylistExpander, and can then save it. A save writes the current playlist through a
 * PlaylistLoader. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, which the static readers query, and results go out as intents handed to the
 * broadcaster.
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
 * An {@link IntentService} subclass for loading and manipulating playlists in a background thread.
 */
public class Audioplayer_1617779334_810a1f25db_PlaylistManager extends IntentService
{
    /**
     * Actions that can be used as intents to this service
     */
    private static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.action.EXPAND";
    /**
     * Cancel is acted on in onStartCommand, on the main thread, because intents reaching
     * onHandleIntent wait behind any load, expand or save already running.
     */
    private static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.action.CANCEL";

    /**
     * Shared preference file name
     */
    private static final String SHARED_PREF = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager";

    /**
     * Keys in shared preference
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions that can be broadcast
     */
    private static final String BROADCAST_ACTION_ERROR = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.broadcast.ERROR";
    /**
     * Load-failed is sent when no cancel was seen but no playlist came back; its status extra
     * carries whatever status the load left, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String BROADCAST_ACTION_LOAD_FAILED = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_LOADED = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED = "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Names of parameters used with above actions
     */
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"; // String
    private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID"; // String
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID"; // int
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID"; // int
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
    /**
     * A value of zero or less turns the age check off; createLoadIntent sends 0, while an intent
     * without this extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";	// long
    private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";  // String

    /**
     * Process-wide playlist shared with callers: broadcastLoaded and broadcastExpanded replace it,
     * and the expand and save actions read it, so a playlist must be loaded or set before those
     * actions are sent.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Objects used for broadcasting status updates
     */
    private android.support.v4.content.c broadcaster;

    /**
     * Actual loaders and/or expanders
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read these fields while
     * onHandleIntent, on the worker thread, replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Thread safe cancel flag
     */
    private volatile boolean cancelled;

    public Audioplayer_1617779334_810a1f25db_PlaylistManager()
    {
        // The name passed to the superclass labels the worker thread.
        super("Audioplayer_1617779334_810a1f25db_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service needs its base context attached before this call, so the broadcaster is made
        // here and not in a field initializer; each broadcast method relies on it being set.
        broadcaster = android.support.v4.content.c.a(this);
    }

    /**
     * Create intent to load the given playlist file
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        // Explicit intent naming this service class, so startService delivers it here; the action
        // selects the load branch of onHandleIntent.
        Intent intent = new Intent(Audioplayer_1617779334_810a1f25db_PlaylistManager.ACTION_LOAD, null, packageContext, Audioplayer_1617779334_810a1f25db_PlaylistManager.class);
        intent.putExtra(Audioplayer_1617779334_810a1f25db_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1617779334_810a1f25db_PlaylistManager.EXTRA_MAX_AGE, 0L); // By default this intent always loads the file, regardless of age
        return intent;
    }

    /*
     * Stop any running activities cleanly when the service is being destroyed
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader field holds the saver made by savePlaylist, so
        // only a loader used for loading is marked cancelled.
        if ((Audioplayer_1617779334_810a1f25db_PlaylistManager.this.status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled through its own method rather than by writing its state
        // directly.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        // Runs last so the cancel flags are set before the superclass shuts down the worker's
        // queue.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled as soon as the intent arrives, ahead of the queue: the volatile flags let
            // the worker's current task see the cancel, and stopSelf asks the service to stop.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, cancel included, for onHandleIntent, where a
        // cancel does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the actions required
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread, one intent at a time, so load, expand and save never
            // overlap each other.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Worked example: with the one-day default of 86,400,000 ms, a file stamped two
                // hours ago (age 7,200,000 ms) is used, while one stamped 25 hours ago is reported
                // STALE.
                final long  maxAgeMillis    = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000); // Default is 1 day
                // An empty or missing name skips the loader entirely and reports ERROR_LOADING.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist loaded just before a cancel is
                    // reported as cancelled, even though loadPlaylist already set FRESH and told
                    // AudioService.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcastLoaded also makes this the current playlist, which later expand
                        // and save requests read.
                        broadcastLoaded(playlist, filename);
                    }
                    else // Do not continue if playlist could not be loaded
                    {
                        // The status set inside loadPlaylist is left as it is and goes out in this
                        // broadcast.
                        broadcastLoadFailed(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static reference, so a new current playlist set during
                // expansion does not change the source of this run.
                final Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Four string-array resource ids describing the tracks to add; the arrays are read
                // only if the expansion goes ahead.
                final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a name: an empty name turns it off here, and a
                // missing one passes through but makes savePlaylist report ERROR_SAVING.
                final boolean saveAfter     = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
                Playlist dstPlaylist = null;
                // Only a cancel seen before starting is caught here; one arriving during expand is
                // detected below through expander.isCancelled.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                }
                else
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field rather than a local, so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                        if (expander != null)
                        {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types        = resources.getStringArray(typesResId);

                            // Copy the source playlist's settings
                            expander.format = srcPlaylist.format;
                            expander.sampleRate = srcPlaylist.sampleRate;
                            expander.bitRate = srcPlaylist.bitRate;
                            expander.channels = srcPlaylist.channels;

                            // Expand the given playlist with the given data
                            final Playlist.PlaylistExpander playlistExpander = expander.expand(files, titles, descriptions, types);
                            // The new playlist comes from the expander returned by expand,
                            // carrying the format, sample rate, bit rate and channels copied from
                            // the source.
                            dstPlaylist = playlistExpander.getPlaylist();
                        }
                    }
                }

                // Stop if the expansion was cancelled
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                }
                else if (dstPlaylist != null)
                {
                    // AudioService is told about the source playlist, then broadcastExpanded makes
                    // the new one current, and only then is it saved; the save replaces EXPANDED
                    // with SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(srcPlaylist);
                    broadcastExpanded(dstPlaylist);
                    if (saveAfter)
                    {
                        savePlaylist(dstPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current now, set by the last load, the last expansion
                // or setCurrentPlaylist; null leads to ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Load the given playlist file
     * @param filename		Name of file containing playlist to load
     * @return Loaded playlist object or null if file not found
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist output = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the file's age is measured from when the
                // request started, not after a slow load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves output null and the status at LOADING.
                if (!loader.isCancelled() && !loader.hasError())
                {
                    // Do not use file if too old
                    final long ageMillis = now - loader.timestamp;
                    // maxAgeMillis of 0 or less accepts any file; otherwise the timestamp must lie
                    // between maxAgeMillis ago and now, so a timestamp in the future (negative
                    // age) counts as stale.
                    if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis)))
                    {
                        output = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(output);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors, so receivers see NOT_FOUND
                // in the failed broadcast's status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    /**
     * Save the given playlist
     * @param playlist	Playlist to save
     * @param filename	Name of file to save it in
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a missing or empty name fails without touching the loader field.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader that does the writing; it replaces any previous
            // loader in the shared field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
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
        }
    }

    /**
     * Set current status and save it in a file so that can be queried statically
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field, read by the broadcast methods, and the shared preferences, read by the static
        // checks in other components, are both updated on each change.
        this.status = status;
        saveStatus(Audioplayer_1617779334_810a1f25db_PlaylistManager.STATUS_KEY, status);
    }

    /**
     * Save the given status in shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences settings = getSharedPreferences(Audioplayer_1617779334_810a1f25db_PlaylistManager.SHARED_PREF, Context.MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a static read made after
                // this returns sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Read the given status from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned until the service has stored a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(Audioplayer_1617779334_810a1f25db_PlaylistManager.SHARED_PREF, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(Audioplayer_1617779334_810a1f25db_PlaylistManager.STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Each static check reads the stored status rather than a live service, so it reflects the
        // last status written, even after the service has stopped.
        final PlaylistStatus status = Audioplayer_1617779334_810a1f25db_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audioplayer_1617779334_810a1f25db_PlaylistManager.readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audioplayer_1617779334_810a1f25db_PlaylistManager.readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Send a loaded broadcast with the required extra fields
     */
    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the intent is sent, so a receiver that reads
            // getCurrentPlaylist on delivery gets this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.a(intent);
        }
    }

    /**
     * Send a load failed broadcast with the required extra fields
     */
    private void broadcastLoadFailed(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOAD_FAILED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.a(intent);
    }

    /**
     * Send a expanded broadcast with the required extra fields
     */
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.a(intent);
        }
    }

    /**
     * Send a saved broadcast with the required extra fields
     */
    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.a(intent);
    }

    /**
     * Send an error broadcast with the required extra fields
     */
    private void broadcastError(String filename, String playlist_id)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present, while the filename and playlist id are added only
        // when known, so receivers must allow either one to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        this.broadcaster.a(intent);
    }

    /**
     * Get prefix used by all actions and broadcast actions
     * @return String containing common prefix
     */
    public static String getActionPrefix()
    {
        // Matches the start of each action and broadcast action name above, but not the extra
        // names, so receivers can filter by this prefix.
        return "com.LorroNia.baibuli.Audioplayer_1617779334_810a1f25db.PlaylistManager.";
    }
}
