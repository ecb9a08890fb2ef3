/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome as a local broadcast. A LOAD reads a file and checks its age. An EXPAND
 * fills the current playlist from string-array resources and may then save it. A SAVE writes the
 * current playlist to a file. The loaded or expanded playlist is kept in a static field shared
 * with the static getter and setter and with later intents, and each status is mirrored to shared
 * preferences so the static status queries can read it from any context.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread,
 * while onStartCommand and the lifecycle callbacks run on the main thread; the volatile fields are
 * read from both threads.
 */
public class Audioplayer_1617781697_449da30a24_PlaylistManager extends IntentService
{
    /**
     * Holds the last status set; onDestroy checks it for SAVING, and the error and not-loaded
     * broadcasts copy its name into their extras.
     */
    private volatile PlaylistStatus status;
    /**
     * Used for reading in loadPlaylist and for writing in savePlaylist, each of which replaces it;
     * the cancel paths set its state field to CANCELLED rather than calling a method.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every LOAD or EXPAND this service instance
     * handles afterwards is treated as cancelled.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; a successful load or expansion replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    public Audioplayer_1617781697_449da30a24_PlaylistManager() {
        super("Audioplayer_1617781697_449da30a24_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered inside
        // this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance((Context)this);
    }
    
    @Override
    public void onDestroy() {
        // A loader busy with a SAVE write is left to finish; only a read in progress is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Checked here on the main thread so the cancel reaches a load or expansion the worker is
        // busy with, instead of waiting in the queue behind it.
        if (intent != null && "com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks.
            this.stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // accepts a playlist of any age.
                final long maxAgeMillis = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1L));
                // A null or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Any of the three cancel signals discards the result, even a loaded playlist,
                    // and reports CANCELLED_LOADING instead.
                    if (!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before sending, so a receiver
                                // can fetch it with getCurrentPlaylist.
                                Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null; the status extra carries the
                        // reason, such as STALE or NOT_FOUND.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change which
                // playlist this expansion starts from.
                final Playlist currentPlaylist = Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Captured before expansion so the error broadcasts name the playlist that was
                    // being expanded.
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off here; a null name passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs on this worker.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // The constructor takes only id and name, so the other display
                                // fields of the current playlist are copied onto the builder here.
                                expander.title = currentPlaylist.title;
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Cancellation is checked ahead of the result, so an expansion cancelled while
                    // it ran is never published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, because the static
                        // field is only replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, in the same intent, and sets
                        // its own SAVING, SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set yet, so there is nothing to expand and no
                    // id to put in the error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                this.savePlaylist(Audioplayer_1617781697_449da30a24_PlaylistManager.currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
            }
            else {
                final boolean equals = "com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        final Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist2 = playlist;
        if (this.loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.read(this, fileName);
                // If the loader is cancelled or reports failure without throwing, control falls
                // through to return null and the status is left unchanged.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // For example, with the default limit of 86,400,000 ms, a timestamp 90,000,000
                    // ms old is stale, and a timestamp in the future gives a negative age, which
                    // is also stale.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // A stale playlist is neither converted nor passed to AudioService; the
                        // caller gets null with STALE.
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist2 = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist2);
                    return playlist2;
                }
            }
            catch (final FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (final IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            return playlist;
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any reading loader with one that wraps the playlist; because the status is
            // SAVING, onDestroy leaves this write running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so a receiver that queries the status
                    // already reads SAVED.
                    this.broadcastSaved(fileName);
                }
                catch (final IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcast extras in this service; the preference copy serves the static
        // queries, which only need a context.
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // any broadcast that follows a status change.
                edit.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is the answer when no status has been stored in this preferences file yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text matches no constant name.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.action.LOAD", null, context, Audioplayer_1617781697_449da30a24_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check, so this intent loads the file however
        // old it is.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name is always included so receivers can tell cancellation, missing input and
        // I/O errors apart; file name and id are added only when they are known.
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Actions and broadcasts use this prefix. Extra keys use a different one,
     * "com.LorroNia.baibuli.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617781697_449da30a24.PlaylistManager.";
    }
}
