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

///////////////////////////////////////////////////////////////////////////////////////
/** PlaylistManager is an IntentService that runs _on a worker thread and allows 
*   the Activity to delegate expensive operations to a separate Thread.
*
*/
public class Audioplayer_1617783854_a5cd55422b_PlaylistManager extends IntentService 
{
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. Written on the worker thread and also through setCurrentPlaylist.
     */
    static private Playlist currentPlaylist; // TODO: need thread synchronization

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because both are created on the worker thread and cancelled from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never reset, so any LOAD or EXPAND that this instance handles later
     * also reports cancellation.
     */
    private volatile boolean     cancelled;
    
    // the broadcast manager we use to send messages to the MainActivity
    private LocalBroadcastManager broadcastManager;

    ///////////////////////////////////////////////////////////////////////////////////
    // standard methods for intent processing
    //
    
    public Audioplayer_1617783854_a5cd55422b_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Audioplayer_1617783854_a5cd55422b_PlaylistManager");
    }

    // NOTE: we don't need onBind since we aren't supporting binding

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Returns null until a LOAD or EXPAND has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Called exactly once, before any other methods have been called. 
    @Override
    public void onCreate() 
    {
        // always call the super class' onCreate()
        super.onCreate();

        // get a local broadcast manager so we can communicate with the activity
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 
    // Called exactly once by the system when the object is no longer in use. 
    @Override
    public void onDestroy()
    {
       // cancel the loader or expander operation, if any, if it's running        
       if (status != PlaylistStatus.SAVING)
       {
           // Skipped while SAVING because savePlaylist reuses the loader field for the write, and
           // that write is left to finish.
           if ( (loader != null) && (loader.isRunning() || loader.isPending()) )
           {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
       }

       // The expander is cancelled whatever the status is.
       if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
           expander.cancel();

       super.onDestroy();
    }

    // // Called 0 or more times after onCreate() when the service receives intents. 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        boolean     cancelRequested = false;

        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind queued intents.
        if ( (intent != null) && ("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelRequested = true;

            // The flag lets intents that are already queued see the cancel when they reach
            // onHandleIntent.
            cancelled = true;

            // cancel the loader or expander operation, if any, if it's running        
            if (loader != null)
            {
                // this is ugly... we should do something more sophisticated if we care to
                // handle threading situations where we're also allowing the playlist
                // to be saved, for example.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
 
            if (expander != null) 
                expander.cancel();
        }

        if (cancelRequested)
        {
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }

        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
 
    // called by onStartCommand for each incoming Request
    @Override
    protected void onHandleIntent (Intent intent)
    {
        String  action;

        if (intent != null)
        {
            action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist pl;
                
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // The default of 86400000 = 24 * 60 * 60 * 1000 ms applies only when the extra is
                // missing. createLoadIntent always sets 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); 
                // 86400000 = 24 hours = (msecs in hour) * (hours in day)
                // NOTE: maxAgeSeconds < 0 means the file lives forever, 0 means we don't care how old it is
                // (e.g. it might be a default "do not modify" file like built-in files)

                if ((filename == null) ||  ("".equals(filename)))
                {
                    // A null filename leaves out the FILENAME extra in the error broadcast, and an
                    // empty one still sends it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // ASSERT: the filename is present

                pl = loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading, so a playlist read just before a cancel is dropped and
                // never becomes current. A cancelled expander left from an earlier EXPAND also
                // makes this branch report cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It stays
                // LOADING if the loader was cancelled or failed. This case uses the NOT_LOADED
                // broadcast, not ERROR.
                if (pl == null) 
                {
                    Intent loadFailed = new Intent();
                    loadFailed.setAction("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailed.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
                    loadFailed.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadFailed);
                    return;
                }

                // ASSERT: we successfully loaded the playlist

                if (pl != null) 
                {
                    Intent playlistLoaded = new Intent();

                    playlistLoaded.setAction("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
                    // playlist.
                    currentPlaylist = pl;

                    playlistLoaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                    playlistLoaded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", pl.id);  
                    broadcastManager.sendBroadcast(playlistLoaded);
                }
                
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist playlist = null;
                Playlist skelPl;

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean shouldSave;

                String skelPlId = null;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND expands whatever is current, so a LOAD has to run first. Intents are
                // handled in order on one worker thread.
                skelPl = currentPlaylist; // the skeleton playlist
                if (skelPl == null) 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // ASSERT: skelPl is non-null (i.e. currentPlaylist is non-null)

                skelPlId = skelPl.id;

                // All four ids have to be supplied. The default 0 is not a valid resource id, and
                // getStringArray throws for it.
                filesResId = intent.getIntExtra( 
                    "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);  
                titlesResId = intent.getIntExtra(
                    "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);  
                descriptionsResId = intent.getIntExtra(
                    "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);  
                trackTypesResId = intent.getIntExtra(
                    "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
                
                filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");

                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                if ("".equals(filename))
                    shouldSave = false;
                else
                    shouldSave = intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Cancelled before expansion starts: no expander is built and the skeleton stays
                // current.
                if (cancelled)
                {
                    playlist = null; 
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skelPlId);
                    return;
                }
                else if (skelPl != null) 
                {
                    Resources resources = this.getResources();

                    if (resources == null) 
                        playlist = null; // error
                    else
                    {
                        // Stored in the field before expand runs, so a CANCEL that arrives during
                        // expansion reaches it.
                        expander = new Playlist.PlaylistExpander(skelPl.id, skelPl.name);

                        if (expander == null)
                            playlist = null; // error
                        else
                        {
                            String[] trackFiles       = resources.getStringArray(filesResId);               
                            String[] trackTitles       = resources.getStringArray(titlesResId);              
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);        
                            String[] trackTypes        = resources.getStringArray(trackTypesResId);    

                            // The expanded playlist takes its flags, counts and age from the
                            // skeleton.
                            expander.privateFlags = skelPl.privateFlags;
                            expander.trackCount = skelPl.trackCount;
                            expander.lastTrackId = skelPl.lastTrackId;

                            expander.secondsSinceTouched = skelPl.secondsSinceTouched;

                            // return the fully expanded playlist
                            playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // a cancelled expansion is reported as cancelled even if it produced a playlist

                if ((expander != null) && (expander.isCancelled()))
                {
                    // This wins over success: a cancelled expansion never replaces
                    // currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skelPlId);
                    return;
                }

                if (playlist != null) 
                {
                    // AudioService gets the old skeleton before currentPlaylist is switched to the
                    // expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    // the skeleton playlist has been replaced by the expanded one
                    AudioService.onPlaylistReplaced(skelPl);

                    if (playlist != null) 
                    {
                        Intent playlistExpanded = new Intent();

                        playlistExpanded.setAction("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        playlistExpanded.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);  
                        broadcastManager.sendBroadcast(playlistExpanded);                    
                    }

                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSave)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skelPlId);
                }
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    //
    // helper methods
    //    

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Returns null when the loader is cancelled or fails, or when the file is stale, missing
        // or unreadable. The status records which, except for cancel and failure, which leave it
        // at LOADING.
        Playlist pl = null;     

        // NOTE: maxAgeSeconds < 0 means the file lives forever, 0 means we don't care how old it is
        // (e.g. it might be a default "do not modify" file) 
        loader = new Playlist.PlaylistLoader();
        if (loader != null) 
        {
            try
            {
                long    now;
                long    fileAge;

                // Sampled before the read, so the time the read takes is not counted in the age.
                now = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                {
                    // nothing to do in this case, the boolean returns will tell the
                    // caller what the state of the loading operation is 
                    pl = null;
                }
                else
                {
                    fileAge = now - loader.timestamp;

                    // Only a positive max age is checked. Example: max 86400000 with a timestamp
                    // 25 h old gives an age of 90000000, which is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE.
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                        pl = null;
                    }           
                    else
                    {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh loads.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)                 
            {
                e.printStackTrace();
                // TODO: display a popup error?
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }       

        return pl;
    } // loadPlaylist()


    /**
     * Saves pl by reusing the loader field, which is why onDestroy leaves the loader alone while
     * SAVING. Broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if ( (pl == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // ASSERT: the filename is present, and we have a non-null playlist

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(pl);

        if (loader == null) 
        {
            return;             
        }

        try 
        {
            loader.write(this, filename);
            // The status is stored before the broadcast, so receivers that call getStatus see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist()   

    ///////////////////////////////////////////////////////////////////////////////////
    // this helper method manages the PlaylistManager's global state, which we store in shared
    // preferences memory, so that other processes that need to know the PlaylistManager's
    // state can access it without breaking the running process.

    private void setStatus(PlaylistStatus newStatus)
    {
        // Kept both in memory, for broadcasts, and in SharedPreferences, for the static getStatus
        // readers.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }    

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(
              "com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();  

            if (editor != null)
            {
                editor.putString(key, value.name()); 
                // commit writes synchronously, so the stored status is current once setStatus
                // returns.
                editor.commit();                             
            }
        }
    } // saveStatus()

    ///////////////////////////////////////////////////////////////////////////////////
    // static methods for accessing PlaylistManager's global state

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
        // PlaylistStatus constant.
        String  status = PlaylistStatus.UNKNOWN.name();

        SharedPreferences settings = context.getSharedPreferences(
              "com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager", Context.MODE_PRIVATE);

        if (   (settings != null)
            && settings.contains("STATUS")   )
           status = settings.getString(
              "STATUS", PlaylistStatus.UNKNOWN.name());

        return PlaylistStatus.valueOf(status);
    }

    static boolean isExpanding(ContextWrapper context) // quick check method
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means the loaded file is never treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent  intent;

        intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.action.LOAD", null, context, Audioplayer_1617783854_a5cd55422b_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * Action and broadcast names start with this prefix. The extra keys do not.
     */
    static public String getActionPrefix() 
    { 
        return "com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager."; 
    }

    private void broadcastSaved(String filename)
    {
        Intent fileSaved = new Intent();
        fileSaved.setAction("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        fileSaved.addCategory(Intent.CATEGORY_DEFAULT);
        fileSaved.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(fileSaved);
    }

    /**
     * STATUS is the current status field. FILENAME and PLAYLIST_ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent  error = new Intent();

        error.setAction("com.LorroNia.baibuli.Audioplayer_1617783854_a5cd55422b.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);                    
    }
}
