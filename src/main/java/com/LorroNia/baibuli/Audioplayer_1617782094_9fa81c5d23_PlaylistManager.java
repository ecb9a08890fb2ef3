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
 * Encapsulates the processes of loading, expanding, and saving playlist files,
 * whilst reporting results with local broadcasts.
 * Helper methods are provided for starting each of these tasks.
 * <p>
 * The loaded playlist is retained here as a static field for easy access.
 * </p>
 */
public class Audioplayer_1617782094_9fa81c5d23_PlaylistManager extends IntentService
{
    /**
     * The last task status is stored in this preference file under the key "STATUS", so other
     * components can read it through getStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager";
    
    /**
     * Every ACTION_ and BROADCAST_ name starts with the string returned by getActionPrefix.
     * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE= "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL= "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts. BROADCAST_ERROR carries EXTRA_STATUS naming the failed status, plus the
     * filename and/or playlist id when they are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =  "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =  "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager.broadcast.ERROR";

    /**
     * Read only by onHandleIntent. createLoadIntent sets just the max age here, and the resource
     * id extras default to 0 when absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These public extras are also put on the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    
    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    // Volatile, as these are also accessed from the main thread when cancelling
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never reset within this service instance.
     */
    private volatile boolean cancelled;
    
    // Status of the current task, to support 'graceful' interrupting
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Constructor for creating self
     */
    public Audioplayer_1617782094_9fa81c5d23_PlaylistManager()
    {
        // The name labels the single worker thread, which handles queued intents one at a time.
        super("Audioplayer_1617782094_9fa81c5d23_PlaylistManager");
    }

    /*
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the playlist outlives this service instance and is shared by all callers.
        currentPlaylist = playlist;
    }

    /*
     * Returns the current playlist, possibly null
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /*
     * Initialise fields.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * Cancels any unfinished loading or expanding when the service
     * is destroyed.
     * A running save is not cancelled, because the playlist
     * may have been partly saved.
     */
    @Override 
    public void onDestroy()
    {
        // Checked against status because a save reuses playlistFile. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Since intents are handled sequentially, a cancel request is
     * handled here as soon as it arrives: the running task is told
     * to cancel and the service is stopped.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread while a task may be running on the worker thread, so the
        // flags set here are seen mid-task. The intent is still queued by super, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels anything still pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handle a load, expand or save action (indicated by intent) on a
     * background thread.
     * An expand action will also save the expanded playlist, if indicated.
     * The outcome of each task is reported with a local broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Stays null on every path that neither loads nor expands a playlist.
            Playlist playlist = null;

            /*
             * LOAD
             */
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation wins over a result, so a playlist loaded just before the cancel
                    // is discarded and never made current.
                    if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled()) 
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent tIntent = new Intent();
                            tIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, uncancelled load replaces the current playlist.
                            Audioplayer_1617782094_9fa81c5d23_PlaylistManager.setCurrentPlaylist(playlist);
                            tIntent.putExtra(EXTRA_FILENAME, filename);
                            tIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.a(tIntent);
                        }
                    }
                    else
                    {
                        // Reached for a stale, missing or unreadable file. EXTRA_STATUS is STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                        // without throwing.
                        final Intent tIntent = new Intent();
                        tIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        tIntent.putExtra(EXTRA_STATUS, status.name());
                        tIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.a(tIntent);
                    }  
                }
                else 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            /*
             * EXPAND
             */
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist. With none, it
                // fails with ERROR_EXPANDING and no id.
                playlist = getCurrentPlaylist();
                String playlistId = null;
                String saveName = null;

                if (playlist != null) 
                {
                    playlistId = playlist.id;
                    // All four ids must be supplied. The default 0 is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
                    // An empty name turns saving off. A missing name does not, but savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(saveName))
                    {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand or onDestroy can cancel it
                            // mid-expansion. It takes the source id and title, and the other
                            // metadata is copied below.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expander.author = playlist.author;
                                expander.imagePath = playlist.imagePath;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked again after build, so a cancel that arrives during expansion
                    // discards the result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported above
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expandedPlaylist != null)
                        {
                            final Intent tIntent = new Intent();
                            tIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            tIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1617782094_9fa81c5d23_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            tIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.a(tIntent);
                        }
                        
                        // The save runs on this same thread after the expanded broadcast, so
                        // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (doSave)
                        {
                            savePlaylist(expandedPlaylist, saveName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null); 
                }
            }
            
            /*
             * SAVE
             */
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, or with a null or empty name, this ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            
            /*
             * CANCELLED
             */
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * Returns a playlist loaded from a given file name.
     * If the file is older than maxAgeMillisecs, the loaded
     * playlist will be ignored.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // Returns null without changing status; onHandleIntent tells cancellation apart
                // from failure.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    return playlist;
                }
                
                // For example, now = 10,000,000 and lastModified = 9,000,000 give an age of
                // 1,000,000 ms, which is fresh under the one-day default of 86,400,000.
                long ageMillisecs = now - playlistFile.lastModified;
                
                // Only return playlist if not too old or if maxAgeMillisecs
                // is set to <= 0 to ignore age restrictions
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                {
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Also reached for a negative age, meaning a modification time later than now,
                    // unless the age check is disabled.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /* 
     * Saves an existing playlist to a given file name
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Any path that does not return after a successful save falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes a later cancel request target this saver, while
            // onDestroy leaves it alone because status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and is then left off the broadcast.
        broadcastError(filename, null);
    }

    /*
     * Updates the status and the status shared preference 
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field serves this instance, while the preference lets getStatus report the status to
        // others.
        putStatus("STATUS", status);
    }

    /*
     * Adds a status value as a shared preference, using the given name
     */
    private void putStatus(String name, PlaylistStatus status)
    {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
    
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast. It blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /*
     * Returns the status value from the status shared preference
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        // The stored value persists across process restarts, so a task cut off midway leaves its
        // in-progress status until a later task overwrites it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      
        // UNKNOWN when no status has ever been stored.
        if (settings != null && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Returns true if expanding (based on the status shared preference)
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns true if loading or expanding (based on the status shared preference)
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Returns true if saving or expanding (based on the status shared preference)
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Utility method to create an appropriately configured Intent
     * suitable for loading a playlist in the background.     
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName)
    {
        // The explicit component means only this service receives the intent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617782094_9fa81c5d23_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of zero disables the check for a stale file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Broadcasts a successful action of having saved a playlist to a given filename
     */
    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(intent);
    }

    /*
     * Broadcasts an unsuccessful action involving a playlist, which may
     * or may not have a filename and may or may not have a playlist ID.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field at the time of the call, so callers must set the failure status
        // before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.a(intent);
    }
    
    /*
     * Returns the prefix used for this service's intent actions.
     */
    public static String getActionPrefix() 
    {
        // Matches the ACTION_ and BROADCAST_ names, not the EXTRA_ names, which use a shorter
        // prefix.
        return "com.LorroNia.baibuli.Audioplayer_1617782094_9fa81c5d23.PlaylistManager."; 
    }

}
