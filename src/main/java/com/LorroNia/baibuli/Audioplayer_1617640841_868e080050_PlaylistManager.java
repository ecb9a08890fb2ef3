/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. A CANCEL action is caught earlier, in onStartCommand on the main
 * thread, so it can stop work that is already running. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, where the static getStatus helpers let other code read
 * it without the service. Results go out as intents with broadcast actions, handed to
 * broadcastManager. A successful LOAD or EXPAND becomes the static currentPlaylist, which EXPAND
 * and SAVE then take as their input, so a playlist must be loaded or set before either.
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

public class Audioplayer_1617640841_868e080050_PlaylistManager extends IntentService {
    /**
     * Kept equal to the stored preference by setStatus. It is volatile because the worker thread
     * writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by CANCEL on the main thread and read by the worker thread after a load and before an
     * expand. Nothing in this class clears it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    // The most recently loaded or expanded playlist that this PlaylistManager has had to deal with.
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * code below can use it.
     */
    private android.support.v4.content.c broadcastManager;
    /**
     * Holds the store of the latest load or save; savePlaylist replaces it, so a CANCEL or
     * onDestroy acts on whichever operation ran last. It is volatile so the main thread sees the
     * worker's newest object.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Expander expander;

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE works on; being static, the
     * value is shared by every instance of this service.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1617640841_868e080050_PlaylistManager() {
        super("Audioplayer_1617640841_868e080050_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.c.a(this);
    }

    @Override public void onDestroy() {
        // While status is SAVING the store is left alone, so destroying the service does not
        // cancel a save; any other load or save still in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
        }

        if (expander != null) {
            // Only an expander that has started or is still running is cancelled; a finished one
            // is left as it is.
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work that
     * onHandleIntent is already doing on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and so gets queued, but
                // onHandleIntent matches no branch for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.action.LOAD".equals(action)) {
                Playlist p = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours; loadPlaylist
                // treats 0 or less as no limit, and createLoadIntent passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Both null and empty names fail before any FileStore is created; broadcastError
                // adds no filename extra for null but adds the empty string for an empty name.
                if ((filename == null) || ("".equals(filename))) {
                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested before the result, so a CANCEL that arrives during
                    // the load is reported as CANCELLED_LOADING even if a playlist came back, and
                    // currentPlaylist stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the intent is handed on, so a receiver that calls
                            // getCurrentPlaylist finds the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.a(broadcastIntent);
                        }
                    } else {
                        // broadcast that the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING; for example, a file stored 90000000 ms ago under the
                        // default limit gives STALE.
                        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.a(broadcastIntent);
                    }
                }
            } else if ("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.action.EXPAND".equals(action)) {
                PlaylistStatus tmpStatus = PlaylistStatus.EXPANDING;
                setStatus(tmpStatus);
                // EXPAND takes its input only from currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first; otherwise the error carries neither a
                // filename nor an ID.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    tmpStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(tmpStatus);
                    broadcastError(null, null);
                    return ;
                }
                // Don't bother to check if status is FRESH here - just expand no matter what
                final String playlistID = originalPlaylist.id;
                // All four array IDs default to 0 when the extra is absent, so callers must supply
                // each one.
                final int filesArrayID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0),
                        titlesArrayID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0),
                        descriptionsArrayID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        trackTypesArrayID = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savedFilename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off but a null one does not: with the flag set
                // and no filename, savePlaylist reports ERROR_SAVING after a successful expand.
                final boolean saveAfterExpanding = ( ("".equals(savedFilename)) ? false :
                        intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    tmpStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(tmpStatus);
                    // broadcast that we were cancelled in the middle of expanding the playlist with the given Id.
                    broadcastError(null, originalPlaylist.id);
                } else if (originalPlaylist != null) {
                    Resources r = getResources();
                    if (r == null) {
                        // error expanding
                    } else {
                        // Stored in the field before use so that a CANCEL on the main thread can
                        // reach this expander while addTracks and build run.
                        expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.title);
                        if (expander == null) {
                            // error expanding
                        } else {
                            String[] fileNames = r.getStringArray(filesArrayID);
                            String[] titles = r.getStringArray(titlesArrayID);
                            String[] descriptions = r.getStringArray(descriptionsArrayID);
                            String[] trackTypes = r.getStringArray(trackTypesArrayID);

                            Playlist.Expander currentExpander = expander;
                            currentExpander.sourceUri = originalPlaylist.sourceUri;
                            currentExpander.mediaPrefix = originalPlaylist.mediaPrefix;
                            currentExpander.dataPrefix = originalPlaylist.dataPrefix;
                            currentExpander.cachePrefix = originalPlaylist.cachePrefix;
                            expandedPlaylist = currentExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over the result here too, so a playlist built just
                // before a CANCEL is dropped and currentPlaylist keeps the original.
                if ((expander != null) && (expander.isCancelled())) {
                    tmpStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(tmpStatus);
                    // broadcast that we were cancelled in the middle of expanding playlist with given original Id.
                    broadcastError(null, playlistID);
                    return ;
                } else if (expandedPlaylist == null) {
                    tmpStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(tmpStatus);
                    // broadcast that there was an error expanding playlist with given original Id.
                    broadcastError(null, playlistID);
                    return;
                }

                tmpStatus = PlaylistStatus.EXPANDED;
                setStatus(tmpStatus);

                // Receives the original playlist, not the expanded one, and runs before
                // currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(originalPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.a(broadcastIntent);
                }

                // Saving happens after the EXPANDED intent is sent; a failed save sends its own
                // ERROR intent and leaves the expanded playlist as currentPlaylist.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, savedFilename);
                }
            } else if ("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.action.SAVE".equals(action)) {
                PlaylistStatus tmpStatus = PlaylistStatus.SAVING;
                setStatus(tmpStatus);
                final String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the stored playlist only when the load succeeded and, if maxAgeMilliSecs is
     * positive, the stored timestamp is no older than that limit. Every other outcome returns null
     * and leaves a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;

        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                // Taken before the load so that the time spent reading does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: nothing to return
                    if (!loader.isCancelled()) {
                        // A cancelled load keeps status LOADING here; onHandleIntent then sets
                        // CANCELLED_LOADING once it sees the store was cancelled.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - loader.timestamp;
                    // A negative age means a timestamp later than now, which counts as stale. With
                    // a limit of 86400000, a file stored 3600000 ms ago is FRESH and one stored
                    // 90000000 ms ago is STALE; a limit of 0 skips this test.
                    if ( (maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent makes
                        // it currentPlaylist.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename fails before any store is created, and the
        // error intent carries the filename only when it is not null.
        if ((p == null) || ((filename == null) || ("".equals(filename)))) {
            PlaylistStatus tmpStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(tmpStatus);
            // broadcast that nothing could be saved.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a CANCEL mark this save cancelled, while onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.FileStore(p);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast notification that playlist p has been saved to filename.
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // warn about error saving playlist to file.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference match; because
     * putStatus commits synchronously, getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus("STATUS", s);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // This preference file name and the STATUS key must match the ones getStatus reads.
        SharedPreferences sharedPrefs = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return ;
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return ;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs == null) || !sharedPrefs.contains("STATUS")) {
            // no status stored yet
        } else {
            // Enum.valueOf throws IllegalArgumentException for a string that names no constant, so
            // only setStatus should write this key.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored value, not the field, so they report the last status any
     * instance recorded, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service with max age 0, so the loaded playlist is
     * never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.action.LOAD", null, context, Audioplayer_1617640841_868e080050_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        // broadcast notification that a playlist has been saved to filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.a(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistID) {
        // broadcast error info
        Intent broadcastIntent = new Intent();
        // Puts the status field into the intent, so callers must call setStatus before this; the
        // filename and playlist ID extras are added only when they are not null.
        broadcastIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.a(broadcastIntent);
    }

    /**
     * Prefix of the action strings only; the extra keys use
     * com.LorroNia.baibuli.PlaylistManager.extra. instead.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617640841_868e080050.PlaylistManager.";
    }
}
