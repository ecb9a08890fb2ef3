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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL takes effect
 * when it arrives, in onStartCommand. Each status change is also stored in shared preferences, so
 * other components can query it through readStatus without binding.
 */
public class Audioplayer_1617783135_f2fb8377f1_PlaylistManager extends IntentService {

    /**
     * The local broadcaster for all broadcasts of this service.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * This is the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     * @param playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives each service instance; EXPAND works on
        // whatever was last stored here.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This stores the status of this intent service during execution.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This flag indicates that the current operation is to be cancelled.
     */
     private volatile boolean cancelled;

     /**
      * This stores a playlist loader object for use while loading a playlist
      * so the loading can be interrupted.
      */
     private volatile Playlist.PlaylistLoader playlistFile;

     /**
      * This stores a playlist expander object for use while expanding a
      * playlist so the expanding can be interrupted.
      */
     private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1617783135_f2fb8377f1_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617783135_f2fb8377f1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts reach only receivers registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're not saving the playlist, stop any running work of the
        // playlist loader; stop any running expansion as well.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            // This state is the only cancel signal the loader gets. The condition above leaves a
            // save in progress to finish.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() ||
                                         playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, even while onHandleIntent is busy with an earlier intent; x and y
     * are the platform flags and start id, passed on unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int x, int y) {

        // If the action is canceling, we always want to do that asap, even if
        // it's queued and not running yet, so handle it here in onStartCommand
        // instead of onHandleIntent as usual.
        if (intent != null &&
                "com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Nothing in this class ever resets this flag, so every later intent handled by this
            // instance sees it set.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Without a start id, stopSelf stops the service whatever is still queued; onDestroy
            // then cancels the loader and expander again.
            stopSelf();
        }
        // The CANCEL intent is still queued through super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, x, y);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 24 h = 86,400,000 ms. createLoadIntent
                // passes 0, which turns the age check off.
                long maxPlaylistMillisecs = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L * 1000L);
                Playlist playlist = null;
                // A null or empty name gives ERROR_LOADING without creating a loader.
                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, maxPlaylistMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                // Checked after loading, so a cancel wins even when a playlist was read. The
                // expander may be left from an earlier EXPAND in this same instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", file);
                        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.a(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // With no cancel and no playlist, the status is whatever loadPlaylist set,
                    // e.g. STALE or NOT_FOUND, and receivers tell them apart by this extra.
                    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", file);
                    broadcaster.a(broadcastIntent);
                }
            } else if ("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field; if it is null, the error carries neither
                // file nor id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // A missing extra gives id 0, and Resources.getStringArray throws
                // NotFoundException for it, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String file = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Needs both the flag and a non-empty name. A null name passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(file)
                        && intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it during
                        // addTracks and build.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps path, flags, mode and options from the
                            // current one.
                            playlistExpander.path = playlist.path;
                            playlistExpander.flags = playlist.flags;
                            playlistExpander.mode = playlist.mode;
                            playlistExpander.options = playlist.options;
                            // Expand the playlist with the given track names.
                            expanded = playlistExpander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }
                // If cancelled during expansion, this returns without replacing currentPlaylist or
                // saving.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion; currentPlaylist
                    // is replaced just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.a(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so its SAVED or ERROR broadcast
                    // always comes second.
                    if (save) {
                        savePlaylist(expanded, file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Saves whatever is current; a null playlist or name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, file);
            } else if ("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.action.CANCEL".equals(action)) {
                    // This case should have been handled already in
                    // onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist with a given name.
     * @param name is the filename of the playlist to load
     * @param maxPlaylistMillisecs is the maximum age time in milliseconds that
     *   a playlist is expected to be still relevant. If it is older, the
     *   status becomes STALE. A value of 0 means any age is fine.
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String name, long maxPlaylistMillisecs) {
        // Replaces any earlier loader, so cancellation always reaches the one now in use.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Read before open, so the time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, name);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Check the file's date to see if it should be rescanned.
                    long playlistAge = now - playlistFile.timestamp;
                    // With a 24 h limit, a file 25 h old is STALE and no playlist is returned. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (maxPlaylistMillisecs > 0L && (playlistAge < 0L ||
                            playlistAge > maxPlaylistMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given playlist.
     * @param playlist is the playlist to save
     * @param name is the filename of the playlist to save
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save also goes through playlistFile; onDestroy checks status SAVING to leave it
        // running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(name);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(name, null);
            }
        }
    }

    /**
     * Sets the current status of the PlaylistManager service.
     * @param status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Callers rely on this order: broadcastError reads the field, so the status must be set
        // before the broadcast.
        saveStatus("STATUS", status);
    }

    /**
     * Saves a status value of this service in the shared preferences.
     * @param key to store the status under
     * @param status value to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a constant makes
                // readStatus throw IllegalArgumentException on old values.
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads a status value for a given PlaylistManager service.
     * @param context of the calling application
     * @return the status, if found, or UNKNOWN if not
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN until the service has stored any status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
               context.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager",
               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates whether a given playlist is still expanding or not.
     * @param context of the calling application
     * @return true if expanding, or false if not
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a given playlist is still loading or not.
     * @param context of the calling application
     * @return true if loading, or false if not
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a given playlist is still saving or not.
     * @param context of the calling application
     * @return true if saving, or false if not
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load the given playlist.
     * @param context of the calling application
     * @param file is the name of the playlist to load
     * @return the Intent to pass to startService()
     */
    static Intent createLoadIntent(Context context, String file) {
        // Prefix plus "action.LOAD" must equal the literal compared in onHandleIntent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
            context, Audioplayer_1617783135_f2fb8377f1_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", file);
        // 0 disables the staleness check, so a playlist of any age loads.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Broadcasts a message that a given playlist has already been saved.
     * @param file is the playlist which has been saved
     */
    private void broadcastSaved(String file) {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(getActionPrefix() +
               "broadcast.PLAYLIST_SAVED");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME",
               file);
       broadcaster.a(broadcastIntent);
    }

    /**
     * Broadcasts a message that an error has occurred during loading, saving,
     * or expanding.
     * @param file is name of the playlist file being processed
     * @param playlistId  is name of the playlist being processed
     */
    private void broadcastError(String file, String playlistId) {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction(
               getActionPrefix() + "broadcast.ERROR");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       broadcastIntent.putExtra(
               "com.LorroNia.baibuli.PlaylistManager.extra.STATUS",
               status.name());
       if (file != null) {
           broadcastIntent.putExtra(
               "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME",
               file);
       }
       if (playlistId != null) {
           broadcastIntent.putExtra(
               "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID",
               playlistId);
       }
       broadcaster.a(broadcastIntent);
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Ends with a dot; every concatenation relies on it and must match the full literals used
        // above.
        return "com.LorroNia.baibuli.Audioplayer_1617783135_f2fb8377f1.PlaylistManager.";
    }
}
