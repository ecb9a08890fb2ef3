/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast carrying the status name, filename and playlist id. A
 * static current playlist links the requests: load and expand replace it, and expand and save read
 * it, so they need an earlier load, expansion or setCurrentPlaylist call. Each setStatus call also
 * writes the status to shared preferences, which is how the static helpers read it from any
 * context. A cancel request is handled on the main thread in onStartCommand, which sets the
 * volatile cancelled flag and cancels the current loader and expander so the worker can see it.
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

public class Audioplayer_1617780836_05b26df566_PlaylistManager extends IntentService {
  // Actions
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

  // Extras
  public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";

  /**
   * Preference key shared by persistStatus and getStatus.
   */
  private static final String PERSIST_STATUS = "STATUS";

  /**
   * Set in onCreate; every broadcast helper depends on it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  // The playlist last loaded or expanded
  private static Playlist currentPlaylist;

  // Define all the loader/expander object level so we can abort the load/expansion if necessary from another thread (onStartCommand(), onDestroy())
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status. broadcastError reads this field, so the status has to
   * be set before an error is broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // =====================================
  //   Playlist Helper Functions
  // =====================================
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This and the two helpers below read the persisted value, not the field, so callers need only a
   * context.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  // Create a load intent that is configured so it can be sent to the PlaylistManager service
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
    // extra gets the one-day default instead.
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617780836_05b26df566_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  //===============================
  // Constructor
  //===============================
  // The constructor must stay public so the system can create the service
  public Audioplayer_1617780836_05b26df566_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1617780836_05b26df566_PlaylistManager");
  }

  //===============================
  // Service lifecycle
  //===============================
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Otherwise an active loader is marked cancelled, and so
    // is an expander that is running or done.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isDone())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Override onStartCommand() to handle the cancel action so we can stop the service even when we are busy
    // in OnHandleIntent()
    if (intent != null) {
      final String action = intent.getAction();
      // A cancel intent also falls through to super.onStartCommand, so it is queued as well;
      // onHandleIntent ignores it when it arrives.
      if (!ACTION_CANCEL.equals(action)) {
        // Do nothing in this case, let OnHandleIntent handle the request
      } else {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // onDestroy follows and makes its own cancellation pass, but it spares a loader while the
        // status is SAVING.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A missing or empty filename ends with ERROR_LOADING; with a null filename the error
        // broadcast has no filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // A loaded playlist older than maxAgeMillisecs (one day by default) is treated as stale
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag wins over the load result, even a successful one, and currentPlaylist
          // stays as it was.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist == null) {
              Intent loadIntent = new Intent();
              loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
              loadIntent.putExtra(EXTRA_STATUS, status.name());
              loadIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(loadIntent);
            } else {
              if (playlist != null) {
                Intent expandIntent = new Intent();
                expandIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before broadcasting, so a receiver that calls
                // getCurrentPlaylist sees the new one.
                currentPlaylist = playlist;
                expandIntent.putExtra(EXTRA_FILENAME, filename);
                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(expandIntent);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy keeps this expansion working on one playlist even if setCurrentPlaylist is
        // called meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String wizardPlaylistId = sourcePlaylist.id;

          // If any of these extras is missing, getStringArray is asked for resource id 0, which
          // Android rejects with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test. The save after expanding then fails in
          // savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          // Don't even try to expand if we are cancelled already
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else {
            if (sourcePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander is kept in a field so that a cancel from onStartCommand or
                // onDestroy can reach it while expand runs.
                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.basePath);

                if (expander != null) {
                  String[] tracks = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] types = resources.getStringArray(trackTypesResId);

                  expander.sourceUri = sourcePlaylist.sourceUri;
                  expander.dataDir = sourcePlaylist.dataDir;
                  expander.cacheDir = sourcePlaylist.cacheDir;
                  expander.tracks = sourcePlaylist.tracks;
                  // The four arrays are passed in matching order: track files, titles,
                  // descriptions, types.
                  expandedPlaylist = expander.expand(tracks, titles, descriptions, types).build();
                }
              }
            }
          }

          // Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
          // with the source id even if it built a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, wizardPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the source playlist, before currentPlaylist is replaced
            // by the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);

            if (expandedPlaylist != null) {
              Intent expandIntent = new Intent();
              expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(expandIntent);
            }

            // The save runs on the same worker thread after the EXPANDED broadcast, so the status
            // then moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, wizardPlaylistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts it.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)){
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  //===============================
  // Private helper methods
  //===============================
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Returns a playlist only when the load finished without error or cancellation and passed the
    // age check; otherwise it returns null and the status explains why. Example with the default
    // max age of 86,400,000: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000,
    // which is fresh. A timestamp in the future gives a negative age, which counts as stale.
    Playlist playlist = null;

    // Loader is member. Will be used while cancelling
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the processing was cancelled or an error is flagged, do nothing and return null
        if (!loader.isCancelled() && !loader.hasError()) {
          long age = (now - loader.timestamp);
          // Check if the timestamp for the loaded playlist was too long ago. A maxAgeMillisecs of 0
          // or less disables the check
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so this handler must come before the
        // general one.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // This is needed on the expand-then-save path, where the status is still EXPANDED. SAVING
      // also stops onDestroy from cancelling this loader.
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced so that a cancel request reaches the loader that is doing the
      // save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit() writes the preferences synchronously, so getStatus sees the new value as soon as
    // this returns.
    persistStatus(PERSIST_STATUS, status);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    // The file name must match the one in getStatus, or the helpers will only ever see UNKNOWN.
    SharedPreferences prefs = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617780836_05b26df566.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    // A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus name makes valueOf
    // throw IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617780836_05b26df566.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PERSIST_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastSaved(String filename) {
    Intent saveIntent = new Intent();
    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(saveIntent);
  }

  private void broadcastError(String filename, String wizardPlaylistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name comes from the field, so the error reason is whatever setStatus stored last.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    // Null arguments are left out, not stored as null extras.
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (wizardPlaylistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, wizardPlaylistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  static public String getActionPrefix() {
    // Called from the static field initializers above, so it must not depend on instance state.
    return "com.LorroNia.baibuli.Audioplayer_1617780836_05b26df566.PlaylistManager.";
  }
}
