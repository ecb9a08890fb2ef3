/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds the shared current
 * playlist with tracks from four string-array resources, and SAVE writes the current playlist
 * through a PlaylistLoader. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static helpers read back from any ContextWrapper. CANCEL is handled as it
 * arrives in onStartCommand, by marking the running loader or expander cancelled. The static
 * currentPlaylist carries the playlist from one request to the next.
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

public class Audioplayer_1617778955_4d6d6bfc05_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every result and error broadcast in this class is sent through it to
     * receivers in the same process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load and by each save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Shared across requests and service instances: a successful LOAD or EXPAND replaces it,
     * EXPAND and SAVE read it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1617778955_4d6d6bfc05_PlaylistManager() {
        super("Audioplayer_1617778955_4d6d6bfc05_PlaylistManager");
        // Only the field starts as UNKNOWN; shared preferences keep whatever status was last
        // written until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unfinished work is cancelled, except while a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // CANCEL is acted on here as the intent arrives, instead of waiting in the IntentService
        // queue behind the request it should stop; the worker sees the change through the volatile
        // fields. The intent is still passed to super, so it is also queued like any other.
        if (intent != null) {
            if ("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, n, n2);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, one day; loadIntent sets 0, which
            // loadPlaylist treats as no limit.
            final long longExtra = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra != null && !"".equals(stringExtra)) {
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after loading returns, so a cancelled request reports
                // CANCELLED_LOADING and drops any playlist loadPlaylist produced.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers of PLAYLIST_LOADED can read it through getCurrentPlaylist.
                        Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                    return;
                }
                // A null result without cancellation means loadPlaylist set STALE, NOT_FOUND or
                // ERROR_LOADING, or the loader reported failure and the status is still LOADING;
                // that status name goes out in the extra.
                final Intent intent3 = new Intent();
                intent3.setAction("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                intent3.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcaster.sendBroadcast(intent3);
            }
            else {
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
            }
        }
        else if ("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
            // none it fails at once.
            final Playlist currentPlaylist = Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = currentPlaylist.id;
            // Each id names a string-array resource; the four arrays go to withTracks in this
            // order, and 0 is the value when an extra is absent.
            final int intExtra = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
            final int intExtra2 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int intExtra3 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int intExtra4 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String stringExtra2 = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
            // Saving needs both the flag and a filename other than the empty string; a null
            // filename still passes this check, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // A CANCEL that arrived before this request started stops it before any expander is
            // built.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    final Playlist.PlaylistExpander expander = this.expander;
                    if (expander != null) {
                        expander.author = currentPlaylist.author;
                        expander.copyright = currentPlaylist.copyright;
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        expanded = expander.withTracks(resources.getStringArray(intExtra), resources.getStringArray(intExtra2), resources.getStringArray(intExtra3), resources.getStringArray(intExtra4)).build();
                    }
                }
            }
            // A cancel issued while withTracks or build was running is detected here and takes
            // precedence over a built result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives currentPlaylist, the playlist that was expanded, not the
                // new object; the static field is switched to the expanded playlist just before
                // PLAYLIST_EXPANDED goes out.
                AudioService.notifyPlaylistExpanded(currentPlaylist);
                if (expanded != null) {
                    final Intent intent4 = new Intent();
                    intent4.setAction("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist = expanded;
                    intent4.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcaster.sendBroadcast(intent4);
                }
                // The save runs after the broadcast within the same request, so the status moves
                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, stringExtra2);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, id);
        }
        else if ("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a null or empty filename ends
            // in ERROR_SAVING.
            this.savePlaylist(Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    /**
     * Loads file s and returns its playlist only when it is within the age limit n; otherwise
     * returns null with the reason left in the status. Example: limit 86400000 and a loader
     * timestamp 90000000 ms before the clock reading give n2 = 90000000, above the limit, so STALE
     * and null. A limit of 0 or less accepts any age, and a timestamp later than the clock reading
     * gives a negative n2, which is stale unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long n2 = currentTimeMillis - this.loader.timestamp;
                    if (n <= 0L || (n2 >= 0L && n2 <= n)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes the playlist to file s through a fresh PlaylistLoader built around it, which also
     * becomes the loader onDestroy checks; the SAVING status keeps onDestroy from cancelling it.
     * Success broadcasts PLAYLIST_SAVED, while a null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(s);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // Assigns the field and stores the same value, so the instance and readers of shared
        // preferences agree.
        this.putStatus("STATUS", this.status = status);
    }
    
    private void putStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current once setStatus returns.
                edit.commit();
            }
        }
    }
    
    /**
     * Reads the last stored status through any context, giving UNKNOWN when none was stored;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy for both loading and saving, since an EXPAND request can end with a
     * save.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, so the file is accepted however old its
     * timestamp is.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.action.LOAD", null, context, Audioplayer_1617778955_4d6d6bfc05_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", s);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers must handle either being absent.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Prefix shared by every action and broadcast name used here; the extra keys use a different
     * prefix.
     */
    public static String actionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617778955_4d6d6bfc05.PlaylistManager.";
    }
}
