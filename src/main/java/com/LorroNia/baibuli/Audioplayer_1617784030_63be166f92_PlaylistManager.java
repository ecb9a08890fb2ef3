/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as an Intent handed to broadcastManager.a, carrying EXTRA_STATUS,
 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID. A load reads a file through Playlist.PlaylistLoader and
 * keeps the result in the static currentPlaylist. An expand rebuilds that playlist from four
 * string-array resources and can then save it, and a save writes currentPlaylist to a file. Every
 * status change goes through setStatus, which stores it in the volatile field and in private
 * SharedPreferences, so the static getStatus helpers can read it from any Context; cancel requests
 * are acted on in onStartCommand on the calling thread.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617784030_63be166f92_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX also yields PREFS_NAME, so changing it makes getStatus read a different
     * preferences file than the one earlier statuses were written to.
     */
    private final static String ACTION_PREFIX = "com.LorroNia.baibuli.Audioplayer_1617784030_63be166f92.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Public result actions; every one is built with CATEGORY_DEFAULT and handed to
     * broadcastManager.a.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Request extras are private, so requests are built inside this class, as createLoadIntent
     * does for loads.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file name ends in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * cancelled, status, loader and expander are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand
     * and read by expand and save, so an expand or save with nothing loaded ends in an error
     * status.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1617784030_63be166f92_PlaylistManager() {
        super(Audioplayer_1617784030_63be166f92_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is only flagged cancelled when status is not SAVING,
        // so destroying the service during a save does not mark that loader cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService handles queued intents in order on one worker thread, so a queued cancel
        // would only run after the current load or expand ends. Checking here, before queuing,
        // lets the flags reach the running work at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent is still queued by super, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 60*60*24*1000 = 86,400,000 ms, one day. createLoadIntent passes 0
            // instead, which loadPlaylist treats as no age limit.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading because a cancel may arrive while loadPlaylist runs. An
            // expander left cancelled by an earlier expand also makes this load end in
            // CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            if (playlist == null) {
                // The status has already been set while loading, so broadcast it.
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // status is STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING if the loader
                // reported failure without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.a(broadcast);
                return;
            }

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist for later expand and save requests.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.a(broadcast);
            }

            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            final String playlistId = playlist.id;

            // Missing resource-id extras default to 0, and all four ids are passed to
            // resources.getStringArray, so a caller must supply every one.
            final int fileListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty. A null filename passes
            // this test, and savePlaylist then sets ERROR_SAVING.
            final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] filenames = resources.getStringArray(fileListResourceId);
                        String[] titles = resources.getStringArray(titleListResourceId);
                        String[] descriptions = resources.getStringArray(descriptionListResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypeListResourceId);

                        // Copies playback state so the expanded playlist keeps the loaded one's
                        // current track, play order, position and repeat mode.
                        expander.currentTrack = playlist.currentTrack;
                        expander.playOrder = playlist.playOrder;
                        expander.currentPosition = playlist.currentPosition;
                        expander.repeatMode = playlist.repeatMode;

                        expandedPlaylist = expander.setTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build because onStartCommand may cancel the expander while setTracks
            // and build run.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the intent is handed to broadcastManager.a, so code that
                    // calls getCurrentPlaylist afterwards gets the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.a(broadcast);
                }
                // The save runs on the same worker thread after the EXPANDED intent has been
                // handed over, and it adds its own SAVED or ERROR intent.
                if (doSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }

            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist, or a null or empty filename,
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough. The loader is kept in the field so onStartCommand and onDestroy can flag it while
     * load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(Audioplayer_1617784030_63be166f92_PlaylistManager.this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileAge = now - loader.lastModified;
                    // Example: now 10,000,000 and lastModified 9,000,000 give an age of 1,000,000,
                    // which is within 86,400,000, so FRESH. A negative age, when lastModified is
                    // later than now, counts as STALE unless maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(Audioplayer_1617784030_63be166f92_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass the new playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist has expired.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Playlist does not (yet) exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by ACTION_SAVE and by expand with doSave. The guard runs before any loader is
     * created, so bad input never replaces the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel or onDestroy during the save acts on this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Audioplayer_1617784030_63be166f92_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    /**
     * Every status change is persisted. Because commit writes synchronously, getStatus in another
     * component sees the new value once setStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Values are written with name(), so valueOf
     * matches them as long as the PlaylistStatus constants keep their names; an unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(Audioplayer_1617784030_63be166f92_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1617784030_63be166f92_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the expiry test in loadPlaylist, so a load started from this intent
        // accepts a file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return loadIntent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcast);
    }

    /**
     * EXTRA_STATUS is taken from the current field, so callers run setStatus first. Filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.a(broadcast);
    }
}
