/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService: loading a playlist
 * file, expanding the loaded playlist with tracks from string-array resources, and saving it back
 * to a file. Each job records its progress through setStatus, which keeps the value in a volatile
 * field and in private SharedPreferences, where the static readStatus helpers can read it from
 * other components. Results leave through the static loadedPlaylist field, and intents are handed
 * to broadcastManager.a carrying the filename, playlist id or status. A cancel intent is handled
 * in onStartCommand on the main thread, which marks the running loader or expander through
 * volatile fields.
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

public class Audioplayer_1617698614_6a7c0d487c_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read by onDestroy on the main thread, so it is volatile;
   * broadcastError copies its name into every error intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared, so every later load or expand in the same
   * service instance ends as cancelled.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Shared hand-off point: load and expand store their result here before the broadcast, and
   * expand and save read their input from here.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Replaced by each load and each save, so cancelling acts on whichever file operation started
   * last.
   */
  private volatile Playlist.PlaylistFile fileLoader;

  static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  private static final String ACTION_PREFIX =
      "com.ExampleDeveloper.baibuli.Audioplayer_1617698614_6a7c0d487c.PlaylistManager."; // NON-NLS
  private static final String EXTRA_PREFIX = "com.ExampleDeveloper.baibuli.PlaylistManager."; // NON-NLS
  private static final String PREFS_NAME =
      "com.ExampleDeveloper.baibuli.Audioplayer_1617698614_6a7c0d487c.PlaylistManager"; // NON-NLS
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audioplayer_1617698614_6a7c0d487c_PlaylistManager() {
    super("Audioplayer_1617698614_6a7c0d487c_PlaylistManager");
  }

  // Intents
  // Action names
  // Load playlist from file in background task
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // NON-NLS
  // Save loaded playlist into file in background task
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // NON-NLS
  // Expand loaded playlist with the tracks listed in resource arrays in background task
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // NON-NLS
  // Cancel current operation
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // NON-NLS

  // Parameter keys
  // Key for filename parameter
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; // NON-NLS
  // Key for number of milliseconds that will be used
  // to determine if local file in ACTION_LOAD is fresh or stale
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // NON-NLS
  /**
   * Resource ids of four string arrays that expandWith receives together for one expansion; a
   * missing extra defaults to 0.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; // NON-NLS
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; // NON-NLS
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; // NON-NLS
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; // NON-NLS
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; // NON-NLS
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; // NON-NLS
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; // NON-NLS
  // Broadcast action names
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // NON-NLS
  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // NON-NLS
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; // NON-NLS
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // NON-NLS
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // NON-NLS

  // IntentService overrides
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Builder of the expansion in progress; onStartCommand and onDestroy cancel it while it is
   * pending or running.
   */
  private volatile Playlist.Builder expander;
  @Override
  public void onDestroy() {
    // A save is not marked cancelled when the service is destroyed, but a load, or a save running
    // under another status, is.
    if (status != PlaylistStatus.SAVING && fileLoader != null) {
      if (fileLoader.isLoading() || fileLoader.isSaving()) {
        fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while the worker may be busy, so cancellation reaches the running
    // job only through the volatile fields set here.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileLoader != null)
        fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued by the superclass; onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // default maximum age is one day
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist p = loadPlaylist(fileName, maxAge);
          // The expander check also catches an expansion cancelled earlier in this service's life,
          // since expander is not reset after a job.
          if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            // Cancelled while loading
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist is handed over through a static field, not through the intent
            loadedPlaylist = p;
            i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.a(i);
          } else {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, for example STALE when the file is two days
            // old and the default max age applies.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.a(i);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;
        // If the loaded playlist is null, we will not be expanding it. Send
        // a broadcast instead and bow out
        if (loadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Playlist we will work on is the currently loaded playlist
        Playlist playlistToExpand = loadedPlaylist;
        String playlistId = playlistToExpand.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, so the flag alone decides; savePlaylist
        // then reports ERROR_SAVING for the null name.
        boolean save = !"".equals(fileName) &&
                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The new builder takes the id and name, and below also the folder, filter, source and
            // sort, so the expanded playlist keeps the loaded playlist's settings.
            expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] types = res.getStringArray(trackTypesResId);

              Playlist.Builder builder = expander;
              builder.folder = playlistToExpand.folder;
              builder.filter = playlistToExpand.filter;
              builder.source = playlistToExpand.source;
              builder.sort = playlistToExpand.sort;
              p = builder.expandWith(files, titles, descriptions, types).build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (p != null) {
          // success
          setStatus(PlaylistStatus.EXPANDED);
          // Passes the playlist as it was before expansion, not the new one in p.
          AudioService.onPlaylistExpanded(playlistToExpand);
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // the playlist is handed over through a static field, not through the intent
          loadedPlaylist = p;
          i.putExtra(EXTRA_PLAYLIST_ID, p.id);
          broadcastManager.a(i);
          // The save runs after the expanded broadcast, so listeners see EXPANDED before SAVED or
          // ERROR.
          if (save)
            savePlaylist(p, fileName);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field holds; if no playlist was loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // do nothing as cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file is fresh; stale, missing, failed or cancelled loads
   * return null with the status set to tell them apart.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    fileLoader = new Playlist.PlaylistFile();
    Playlist.PlaylistFile loader = fileLoader;
    Playlist p = null;
    if (loader != null) {
      try {
        // Taken before load starts, so time spent loading does not add to the file's age.
        long timestamp = System.currentTimeMillis();
        fileLoader.load(this, filename);
        if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
          long age = timestamp - fileLoader.timestamp;
          // With maxAge 86400000 and a file written 90000000 ms ago, age exceeds maxAge and the
          // result is STALE; a negative age, from a timestamp in the future, also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge))
            setStatus(PlaylistStatus.STALE);
          else {
            p = fileLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          }
        } else if (fileLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  private void savePlaylist(Playlist p, String fileName) {
    if (p == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The writer becomes the current fileLoader, so a cancel or onDestroy during the write acts
      // on it.
      fileLoader = new Playlist.PlaylistFile(p);
      if (fileLoader != null) {
        try {
          fileLoader.write(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Every status change goes through here so that the field and the stored preference stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status); // NON-NLS
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus called right after a change sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
   * into the enum.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      String key = "STATUS"; // NON-NLS
      if (settings.contains(key)) {
        status = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper c) {
    return readStatus(c) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context c, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1617698614_6a7c0d487c_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // Max age 0 skips the staleness check, so a file loaded through this intent is never reported
    // as stale.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return loadIntent;
  }

  private void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.a(i);
  }

  /**
   * Reads the current status, so callers set the error or cancelled status first; a null filename
   * or id leaves that extra out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.a(i);
  }

}
