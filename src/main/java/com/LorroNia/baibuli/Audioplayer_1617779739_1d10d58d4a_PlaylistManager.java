/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status that is saved to shared
 * preferences. LOAD reads a playlist file, rejects it if it is older than the allowed age, and
 * makes it the current playlist. EXPAND builds a copy of the current playlist with tracks from
 * four string-array resources and can then save it. SAVE writes the current playlist to a file.
 * CANCEL is handled in onStartCommand on the main thread, and volatile fields carry that signal to
 * the running job.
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

public class Audioplayer_1617779739_1d10d58d4a_PlaylistManager extends IntentService {
    /**
     * Leading part shared by the ACTION_ and BROADCAST_ strings below; the EXTRA_ keys use a
     * shorter prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.";
    }

    public static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.LorroNia.baibuli.Audioplayer_1617779739_1d10d58d4a.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Replaced by a successful LOAD or EXPAND and written by SAVE; static, so it outlives the
     * service between jobs and is reachable through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader of the latest load or the writer of the latest save; volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent replaces it on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Only ever set to true here, so after a cancel every later LOAD or EXPAND handled by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value written to shared preferences; broadcasts read it to report why a job
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1617779739_1d10d58d4a_PlaylistManager() {
        super("Audioplayer_1617779739_1d10d58d4a_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist whichPlaylist) {
        currentPlaylist = whichPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any job runs, since every result path sends a broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the writer rather than a load, so it is not marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if(playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Handled here because this runs on the main thread as soon as the intent arrives,
            // while onHandleIntent would reach it only after the jobs queued ahead of it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(playlistBuilder != null)
                    playlistBuilder.cancel();

                // Stopping leads to onDestroy, which again cancels a loader or expander that is
                // still started or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistURIAsString = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if(playlistURIAsString == null || "".equals(playlistURIAsString)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistURIAsString, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistURIAsString, maxAge);

                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through BROADCAST_ERROR rather than NOT_LOADED. The
                    // expander test also catches one left cancelled by an earlier EXPAND on this
                    // instance.
                    if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistURIAsString, null);
                    } else if(playlist == null) {
                        Intent resIntent = new Intent();
                        resIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist, for example STALE or NOT_FOUND, tells
                        // the receiver why no playlist came back.
                        resIntent.putExtra(EXTRA_STATUS, status.name());
                        resIntent.putExtra(EXTRA_FILENAME, playlistURIAsString);
                        broadcastManager.sendBroadcast(resIntent);
                    } else {
                        if(playlist != null) {
                            final Intent resIntent = new Intent();
                            resIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist already sees the new playlist; the status stays
                            // FRESH from loadPlaylist.
                            currentPlaylist = playlist;

                            resIntent.putExtra(EXTRA_FILENAME, playlistURIAsString);
                            resIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resIntent);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean addCurrentOutputsAsManual = false;
                // Read once into a local, so a setCurrentPlaylist call during the job cannot swap
                // the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each id is 0 when its extra is absent, which is not a valid resource id, so
                    // callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist playlistCopy = null;

                    // Only an empty string is excluded; a null filename can still turn the save
                    // on, and savePlaylist then ends with ERROR_SAVING.
                    if(!"".equals(filename))
                        addCurrentOutputsAsManual = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if(sourcePlaylist != null) {
                            final Resources res = getResources();

                            if(res != null) {
                                playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                                if(playlistBuilder != null) {
                                    final String[] filenames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(typesResId);

                                    // Metadata is copied onto the builder before build, so the
                                    // expanded copy keeps the source's description, artwork,
                                    // author and category.
                                    playlistBuilder.description = sourcePlaylist.description;
                                    playlistBuilder.artwork = sourcePlaylist.artwork;
                                    playlistBuilder.author = sourcePlaylist.author;
                                    playlistBuilder.category = sourcePlaylist.category;
                                    playlistCopy = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation wins over a finished build: an expander cancelled from the main
                    // thread reports CANCELLED_EXPANDING even if build returned a playlist.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlistCopy != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the source playlist, before currentPlaylist is switched to
                        // the copy.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if(playlistCopy != null) {
                            final Intent resIntent = new Intent();
                            resIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistCopy;
                            resIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
                            broadcastManager.sendBroadcast(resIntent);
                        }

                        if(addCurrentOutputsAsManual) {
                            // The chained save sets SAVING, then SAVED or ERROR_SAVING, so the
                            // stored status no longer reads EXPANDED, and a second broadcast
                            // follows the EXPANDED one.
                            savePlaylist(playlistCopy, filename);
                        }

                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without failing or being cancelled and passes
     * the age check; all other outcomes return null and differ by the status left behind. Example:
     * maxAge 86400000 and a file stamped two days before now gives fileAge 172800000, so it
     * returns null with STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while it is still loading.
        playlistFile = new Playlist.PlaylistLoader();

        if(playlistFile != null) {
            try {
                // Taken before load, so time spent reading does not count toward the file's age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if(!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long fileAge = now - playlistFile.timestamp;

                    // A maxAge of 0 or less turns the check off, as createLoadIntent does; a
                    // negative fileAge, meaning a timestamp later than now, counts as stale.
                    if(maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends with either SAVED and a saved broadcast, or ERROR_SAVING and an error broadcast
     * carrying the filename; the err flag lets the null checks and a failed write share one error
     * path.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean err = false;

        if(playlistToSave == null || filename == null || "".equals(filename))
            err = true;

        if(!err) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so after a save it no longer refers to the last load's
            // loader; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);

            if(playlistFile == null)
                err = true;
        }

        if(!err) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes to both the volatile field and shared preferences, so getStatus works from
     * any component without reaching this instance.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that follows; it runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing has been stored yet; the stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if(settings != null && settings.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so any file that reads
     * successfully is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617779739_1d10d58d4a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent resIntent = new Intent();
        resIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resIntent);
    }

    /**
     * Always carries the current status so receivers can tell the cause; filename and id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent resIntent = new Intent();
        resIntent.setAction(BROADCAST_ERROR);
        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null)
            resIntent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            resIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(resIntent);
    }
}
