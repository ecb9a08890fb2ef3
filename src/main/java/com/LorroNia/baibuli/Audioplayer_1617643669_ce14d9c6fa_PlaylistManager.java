/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist's tracks from string-array resources, and saves the current playlist to a file.
 * Each request arrives as an Intent action, which onHandleIntent dispatches one at a time. The
 * process-wide current playlist is kept in a static field, and results are reported through local
 * broadcasts that carry a status name, a filename or a playlist id. Each status change is also
 * written to private SharedPreferences, so the static is...() helpers can read it from any
 * ContextWrapper. A cancel request is caught in onStartCommand and flagged into the volatile
 * fields that the worker checks.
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

public class Audioplayer_1617643669_ce14d9c6fa_PlaylistManager extends IntentService
{
    /**
     * Prefix for every action and broadcast name here. With its trailing dot removed, it also
     * names the SharedPreferences file that holds the status.
     */
    private static final String ACTION_BASE = "com.LorroNia.baibuli.Audioplayer_1617643669_ce14d9c6fa.PlaylistManager.";
    /** Action to load a Playlist from a file. */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /** Path of the playlist file we're working with. */
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    /** Only use a playlist file that is not older than this many milliseconds. 0 = any age. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The current playlist. */
    private static Playlist currentPlaylist = null;
    /** Action to save the current playlist into a file. */
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /** Cancel the current action. */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /** Action to expand the list of tracks into the current playlist. */
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /**
     * When this is true and a filename is given, a successful expand is followed by saving the
     * expanded playlist to that filename.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them. The error broadcasts carry EXTRA_STATUS with the status name at the time
     * of sending.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Loader for the current read or write. It is volatile because onStartCommand and onDestroy
     * touch it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** Resource ID for a string array of filenames of the individual tracks in the playlist. */
    public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Expander for the running expand, replaced on each ACTION_EXPAND. It is also read and
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** Has the user cancelled the action? Short-circuits any further processing once true. */
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus. broadcastError copies its name, so each error path sets the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each branch sets a status early so that readStatus reports work in progress, then ends with
     * a broadcast. The exceptions are ACTION_SAVE, which reports through savePlaylist, and
     * ACTION_CANCEL, which does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
      {
        if (intent != null)
          {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action))
              {
               this.setStatus (PlaylistStatus.LOADING);
                final String fn = intent.getStringExtra (EXTRA_FILENAME);
                // A missing max-age extra falls back to 24 hours. createLoadIntent always passes
                // 0, which accepts a file of any age.
                final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // try to load from the file
                if ( ! ("".equals (fn)) && fn != null)
                  {
                    // Returns null when the file is stale, missing, unreadable, failed or
                    // cancelled. Only the first three change the status, to STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlist = this.loadPlaylist (fn, maxAge);
                  }
                else
                  {
                // An empty or absent filename is reported as a loading error, and no loader is
                // created.
                this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (fn, null);
                    return;
                  }
                // The three checks below cover a cancel flagged on the service, on this loader, or
                // on an expander left from an earlier expand. Any one of them ends as
                // CANCELLED_LOADING.
                if ( ! this.cancelled)
                  {
                    if (this.playlistFile == null || ! this.playlistFile.isCancelled())
                      {
                        if (this.expander == null || ! this.expander.isCancelled())
                          {

                            // if loading was successful, make it the current playlist
                            if (playlist != null)
                              {
                            if (playlist != null)
                              {
                            Intent localIntent = new Intent();
                            localIntent.setAction (ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only after a successful,
                            // uncancelled load. Listeners get both the filename and the new
                            // playlist's id.
                            currentPlaylist = playlist;
                            localIntent.putExtra (EXTRA_FILENAME, fn);
                            localIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast (localIntent);
                              }
                                return;
                              }

                      // Reached when loadPlaylist returned null. The status sent is whatever
                      // loadPlaylist left: for example STALE for an old file, or still LOADING
                      // when the loader failed or was cancelled.
                      Intent errorIntent = new Intent();
                      errorIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
                      errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                      errorIntent.putExtra (EXTRA_STATUS, this.status.name());
                      errorIntent.putExtra (EXTRA_FILENAME, fn);
                      this.broadcastManager.sendBroadcast (errorIntent);
              
                            return;
                          }
                        else
                          {
                            this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError (fn, null);
                            return;
                          }
                      }
                   else
                      {
                        this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (fn, null);
                        return;
                      }
                  }
                else
                  {
                    this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError (fn, null);
                    return;
                  }
              }
            else if (ACTION_EXPAND.equals (action))
              {
               this.setStatus (PlaylistStatus.EXPANDING);
                // The static is read once, so this branch works on a single playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null)
                  {
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, null);
                    return;
                  }
                final String playlistID = current.id;
                // Missing resource extras default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must pass all four ids.
                final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fn = intent.getStringExtra (EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. An absent filename still
                // yields true here, and savePlaylist then reports ERROR_SAVING.
                final boolean save = ! ("".equals (fn)) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                
                // a cancellation is reported here and ends the expand
                if (this.cancelled)
                  {
                  this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError (null, current.id);
                    playlist = null;
                    return;
                  }
                else if (current != null)
                  {
                    Resources resources = this.getResources();
                    if (resources != null)
                      {
                      // A fresh expander is made for each request, seeded with the current
                      // playlist's id and title. Assigning the field lets onStartCommand cancel it
                      // while expand runs.
                      expander = new Playlist.PlaylistExpander (current.id, current.title);
                        if (expander != null)
                          {
                            final String [] files = resources.getStringArray (filesResId);
                            final String [] titles = resources.getStringArray (titlesResId);
                            final String [] descriptions = resources.getStringArray (descriptionsResId);
                            final String [] trackTypes = resources.getStringArray (trackTypesResId);
                            
                            // Metadata that the constructor does not take is copied from the
                            // current playlist before expand runs.
                            expander.description = current.description;
                            expander.license = current.license; expander.author = current.author;
                            expander.imageUrl = current.imageUrl;
                          playlist = expander.expand (files, titles, descriptions, trackTypes).getPlaylist();
                          }
                        else
                          {
                            playlist = null;
                          }
                      }
                    else
                      {
                        playlist = null;
                      }
                  }
                else
                  {
                    playlist = null;
                  }
                // A cancel that arrives during expand() is caught here and reported as
                // CANCELLED_EXPANDING, even when expand returned a playlist.
                if (this.expander == null || ! this.expander.isCancelled())
                  {
                    // if expanding was successful, make the expanded playlist the current one
                    if (playlist != null)
                      {
                        this.setStatus (PlaylistStatus.EXPANDED);
                       // AudioService.onPlaylistExpanded receives current, the playlist as it was
                       // before expanding. The expanded result becomes the static current playlist
                       // just after.
                       AudioService.onPlaylistExpanded (current);
                        
                      if (playlist != null)
                        {
                        Intent localIntent = new Intent();
                        localIntent.setAction (ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast (localIntent);
                        }
                        // Saving runs inside this same worker call, so the EXPANDED status is
                        // overwritten by SAVING and then by SAVED or ERROR_SAVING.
                        if (save)
                          {
                            this.savePlaylist (playlist, fn);
                          }
                        return;
                      }
                   else
                      {
                        this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError (null, playlistID);
                        return;
                      }
                  }
                else
                  {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError (null, playlistID);
                    return;
                  }
              }
            else if (ACTION_SAVE.equals (action))
              {
               this.setStatus (PlaylistStatus.SAVING);

                final String fn = intent.getStringExtra (EXTRA_FILENAME);

                // Saves whatever playlist is current. savePlaylist turns a null playlist or an
                // empty filename into ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                this.savePlaylist (playlist, fn);
              }
            else if (ACTION_CANCEL.equals (action))
              {
                // cancellation is handled in onStartCommand
              }
      }
  }
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The product fits in an int, so it does not overflow
     * before being widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audioplayer_1617643669_ce14d9c6fa_PlaylistManager()
      {
      // The name given to IntentService names its worker thread.
      super ("Audioplayer_1617643669_ce14d9c6fa_PlaylistManager");
      }

    /**
     * Package-level access to the static current playlist. It is shared by every instance of this
     * service and outlives any one of them while the process lives.
     */
    static void setCurrentPlaylist (Playlist playlist)
      {
        currentPlaylist = playlist;
      }

    static Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      }
    /**
     * Fetches the process-wide LocalBroadcastManager that every broadcast in this class uses.
     */
    @Override 
    public void onCreate() 
      {        
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance (this);
      }

    /**
     * The cancel Intent is still passed to super and queued, and onHandleIntent later ignores it.
     */
    @Override         
    public int onStartCommand (final Intent intent, int flags, int startId)
      {
        if (intent != null)
          {
        // React to ACTION_CANCEL immediately: onHandleIntent handles one Intent at a time,
        // so a queued cancel request would only be seen after the running action is done.
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals (action))
          {
            this.cancelled = true;
            // Only the loader and expander that exist at this moment are flagged. One created
            // later starts uncancelled, but the cancelled field still diverts the load and expand
            // branches.
            if (this.playlistFile != null)
              {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
            if (this.expander != null)
              {
                this.expander.cancel();
              }

            // stopSelf() without a start id stops the service regardless of queued intents, which
            // leads to onDestroy.
            this.stopSelf();
          }
        }

        return super.onStartCommand (intent, flags, startId);
      }

    /**
     * Runs on the main thread while the worker may still be inside a load or expand, so it cancels
     * through the same volatile fields that onStartCommand uses.
     */
    @Override     
    public void onDestroy()
      {
      // let a running save finish; cancel any other file work still in progress
      if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
          (this.playlistFile.isReading() || this.playlistFile.isWriting()))
        {
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      // An expander that is pending or running is cancelled; a finished one is left alone.
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
          this.expander.cancel();
        }        

      super.onDestroy();
      }

    public static String getActionPrefix() { return ACTION_BASE; }

    /**
     * Every status change goes through here, so the field and the stored copy hold the same value.
     */
    private void setStatus (final PlaylistStatus status)
      {
        this.status = status;
        this.writeStatus ("STATUS", status);
      }

    private void writeStatus (final String key, final PlaylistStatus status)
      {
        // Opens the preferences file named after ACTION_BASE without its trailing dot, the same
        // name that readStatus opens.
        final SharedPreferences settings = this.getSharedPreferences (ACTION_BASE.substring (0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if (settings != null)
          {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
              {
                editor.putString (key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
              }
          }
      }

    /**
* Load a playlist from a file, updating the status as it goes.
* @param fn   the playlist file to load
* @param maxAge   maximum age of the file in milliseconds; 0 or less accepts any age
* @return the loaded playlist, or null
*/

    private Playlist loadPlaylist (final String fn, final long maxAge)
      {
        // The loader is stored in the field before reading, so onStartCommand and onDestroy can
        // cancel this read.
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.playlistFile != null)
          {
            try
              {
                // now is taken before the read, so time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                this.playlistFile.read (this, fn);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
                  {
                    playlist = null;
                  }
                else
                  {
                    // a positive maxAge rejects a file that is too old or dated in the future

                    final long fileAge = now - this.playlistFile.timestamp;
                    // Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives fileAge 90,000,000, which exceeds maxAge, so the result is STALE and
                    // null. A stamp 5 ms in the future gives fileAge -5, which is also STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                      {
                    this.setStatus (PlaylistStatus.STALE);
                      }
                    else
                      {
                        // Only a file that passed the age check is converted, and AudioService
                        // hears of it before onHandleIntent makes it current.
                        playlist = this.playlistFile.toPlaylist (this);
                  this.setStatus (PlaylistStatus.FRESH);
                       AudioService.onPlaylistLoaded (playlist);
                      }
                  }
              }
            catch (FileNotFoundException e)
              {
  // FileNotFoundException is caught before its superclass IOException, so a missing file gets its
  // own NOT_FOUND status.
  this.setStatus (PlaylistStatus.NOT_FOUND);
              }
            catch (IOException e)
              {
                e.printStackTrace();
            this.setStatus (PlaylistStatus.ERROR_LOADING);
              }
          }

        return playlist;
      }

    private void savePlaylist (final Playlist playlist, final String fn)
      {
        // A null playlist, or a null or empty filename, fails before any loader is created.
        if (playlist == null || fn == null || "".equals (fn))
          {
          this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (fn, null);
            return;
          }
        this.setStatus (PlaylistStatus.SAVING);
        
        // The loader is stored in the field, so onDestroy sees SAVING and leaves this write
        // running, while a cancel from onStartCommand still flags it.
        this.playlistFile = new Playlist.PlaylistLoader (playlist);
        if (this.playlistFile == null)
          {
          return;
          }
        try
          {
            this.playlistFile.write (this, fn);
          this.setStatus (PlaylistStatus.SAVED);
            // SAVED is stored before broadcasting, so receivers of PLAYLIST_SAVED that read the
            // status see it.
            this.broadcastSaved (fn);
          }
        catch (IOException e)
          {
           e.printStackTrace();
          this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (fn, null);
          }
      }

    /**
     * Works from any ContextWrapper, so components without a reference to the service can check
     * its last status. It returns UNKNOWN when nothing was ever stored, and a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (final ContextWrapper w)
      {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = w.getSharedPreferences (ACTION_BASE.substring (0, ACTION_BASE.length() - 1), MODE_PRIVATE);
        if (settings != null && settings.contains ("STATUS"))
          {
            status = PlaylistStatus.valueOf (settings.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
          }
          return status;
        }

    /**
     * Each of these helpers reads the stored status once, so its answer reflects the last
     * setStatus even after the service has stopped.
     */
    static boolean isExpanding (final ContextWrapper w)
      {
      return readStatus (w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper w)
      {
        final PlaylistStatus status = readStatus (w);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      }

    static boolean isSavingOrExpanding (final ContextWrapper w)
      {
        final PlaylistStatus status = readStatus (w);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      }

    static Intent createLoadIntent (final Context c, final String filename)
      {
        // Builds the same action string as ACTION_LOAD and sets the max age to 0, so the file is
        // accepted at any age.
        final Intent intent = new Intent (getActionPrefix() + "action.LOAD", null, c, Audioplayer_1617643669_ce14d9c6fa_PlaylistManager.class);
        intent.putExtra (Audioplayer_1617643669_ce14d9c6fa_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra (Audioplayer_1617643669_ce14d9c6fa_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
      }

    /**
     * Reports a finished save with only the filename attached.
     */
    private void broadcastSaved (final String fn)
      {
        final Intent localIntent = new Intent();
        localIntent.setAction (ACTION_PLAYLIST_SAVED);
        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra (EXTRA_FILENAME, fn);
        this.broadcastManager.sendBroadcast (localIntent);
      }

      /**
       * The filename and playlist id are added only when not null, so receivers must treat both as
       * optional. The status extra is always present.
       */
      private void broadcastError (final String fn, final String playlistID)
      {
        Intent errorIntent = new Intent();
        errorIntent.setAction (ACTION_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra (EXTRA_STATUS, this.status.name());
        if (fn != null)
          {
            errorIntent.putExtra (EXTRA_FILENAME, fn);
          }
        if (playlistID != null)
          {
            errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistID);
          }

        this.broadcastManager.sendBroadcast (errorIntent);
      }
    }
