/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Each load,
 * expand or save sets the status field and writes it to SharedPreferences, so readStatus and the
 * is* helpers can query it from other components. Each then reports its outcome by handing an
 * intent to broadcastManager.a. A successful load or expand stores its result in the static
 * currentPlaylist, which EXPAND and SAVE then read, so those requests need a prior load or
 * setCurrentPlaylist. The volatile loader, expander and cancelled fields carry cancellation
 * between the two threads.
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

public class Audioplayer_1617699391_150e6eb786_PlaylistManager extends IntentService {
    /**
     * Returns the playlist the last successful load or expand stored; it is null until one
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static, so it outlives the service instance and is shared with callers of
     * getCurrentPlaylist; EXPAND and SAVE take it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent creates these on the worker thread while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the last value passed to persistStatus; broadcastError copies it into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and checked by the worker before expanding and
     * after loading.
     */
    private volatile boolean cancelled;

    public Audioplayer_1617699391_150e6eb786_PlaylistManager() {
        super("Audioplayer_1617699391_150e6eb786_PlaylistManager");
    }

    /**
     * Prefix for the action and broadcast names only; the extra keys use a separate prefix of
     * their own.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617699391_150e6eb786.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or working is flagged cancelled, except while status is SAVING,
        // because savePlaylist keeps its writer in the same loader field and a save in progress is
        // left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isWorking())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isActive() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, whereas onHandleIntent only receives intents one after another, once the
        // current request has ended.
        if (intent != null) {
            if (String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long longExtra;
        if (intent != null) {
            String s2 = intent.getAction();
            if (String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("action.LOAD").equals(s2)) {
                // The status is written before any work starts, so isLoading reports true for the
                // whole load.
                PlaylistStatus playlistStatus = status = PlaylistStatus.LOADING;
                this.persistStatus("STATUS", playlistStatus);
                String stringExtra = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the caller gives no max age;
                // createLoadIntent passes 0, which turns the age check off.
                longExtra = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (stringExtra != null && !"".equals(stringExtra)) {
                    Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                    // Checked after loadPlaylist returns: a CANCEL that arrived meanwhile, a
                    // loader reporting finished, or a cancelled expander each end the load as
                    // CANCELLED_LOADING, and any built playlist is dropped.
                    if (this.cancelled || this.loader != null && this.loader.isFinished() || this.expander != null && this.expander.isCancelled()) {
                        PlaylistStatus playlistStatus2 = status = PlaylistStatus.CANCELLED_LOADING;
                        this.persistStatus("STATUS", playlistStatus2);
                        this.broadcastError(stringExtra, (String)null);
                        return;
                    }
                    if (playlist != null) {
                        Intent intent2;
                        if (playlist == null) return;
                        Intent intent3 = new Intent();
                        intent2 = intent3;
                        intent3.setAction(String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("broadcast.PLAYLIST_LOADED"));
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist replaces currentPlaylist before the result intent is
                        // handed on, so receivers can already read it through getCurrentPlaylist.
                        Audioplayer_1617699391_150e6eb786_PlaylistManager.setCurrentPlaylist(playlist);
                        intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        this.broadcastManager.a(intent2);
                        return;
                    }
                    // Reached when loadPlaylist returned null; the STATUS extra carries whatever
                    // it left, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("broadcast.PLAYLIST_NOT_LOADED"));
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.a(intent2);
                    return;
                }
                PlaylistStatus playlistStatus3 = status = PlaylistStatus.ERROR_LOADING;
                this.persistStatus("STATUS", playlistStatus3);
                this.broadcastError(stringExtra, (String)null);
                return;
            }
            if (String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("action.EXPAND").equals(s2)) {
                PlaylistStatus playlistStatus = status = PlaylistStatus.EXPANDING;
                this.persistStatus("STATUS", playlistStatus);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.playlistId;
                    // The four resource ids name string arrays that are passed together to expand;
                    // an absent extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
                    // not empty; a missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (!this.cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander gets the source's id and title, then its folder,
                                // path, description and sort order, before expand combines the
                                // four arrays and build yields the new playlist.
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
                                if (this.expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.folder = sourcePlaylist.folder;
                                    this.expander.path = sourcePlaylist.path;
                                    this.expander.description = sourcePlaylist.description;
                                    this.expander.sortOrder = sourcePlaylist.sortOrder;
                                    expandedPlaylist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancellation ends the expand here, before the status checks below
                        PlaylistStatus playlistStatus2 = status = PlaylistStatus.CANCELLED_EXPANDING;
                        this.persistStatus("STATUS", playlistStatus2);
                        this.broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    }
                    // An expander cancelled during the expand, by onStartCommand or onDestroy, is
                    // caught here after the build has returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        PlaylistStatus playlistStatus3 = status = PlaylistStatus.CANCELLED_EXPANDING;
                        this.persistStatus("STATUS", playlistStatus3);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        Intent intent2;
                        PlaylistStatus playlistStatus4 = status = PlaylistStatus.EXPANDED;
                        this.persistStatus("STATUS", playlistStatus4);
                        // AudioService is handed the source playlist, and this happens before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent3 = new Intent();
                            intent2 = intent3;
                            intent3.setAction(String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("broadcast.PLAYLIST_EXPANDED"));
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // From here on, a later SAVE writes the expanded playlist.
                            Audioplayer_1617699391_150e6eb786_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            this.broadcastManager.a(intent2);
                        }
                        // savePlaylist moves status on to SAVING and then to SAVED or
                        // ERROR_SAVING, and reports that outcome itself.
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    // Reached when no resources or expander were available or the build gave null.
                    PlaylistStatus playlistStatus5 = status = PlaylistStatus.ERROR_EXPANDING;
                    this.persistStatus("STATUS", playlistStatus5);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                // There is no current playlist to expand, so the error carries neither a filename
                // nor a playlist id.
                PlaylistStatus playlistStatus6 = status = PlaylistStatus.ERROR_EXPANDING;
                this.persistStatus("STATUS", playlistStatus6);
                this.broadcastError((String)null, (String)null);
                return;
            }
            if (String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("action.SAVE").equals(s2)) {
                PlaylistStatus playlistStatus = status = PlaylistStatus.SAVING;
                this.persistStatus("STATUS", playlistStatus);
                // SAVE writes currentPlaylist; with none stored, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
                return;
            }
            String actionCancel = String.valueOf(Audioplayer_1617699391_150e6eb786_PlaylistManager.getActionPrefix()).concat("action.CANCEL");
            actionCancel.equals(s2);
        }
    }

    /**
     * Returns the built playlist only when the file loads and is fresh enough; otherwise it
     * returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged if the
     * loader ended finished or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while the load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            try {
                this.loader.load(this, filename);
                if (!this.loader.isFinished() && !this.loader.isFailed()) {
                    // The age is now minus the loader's timestamp and must lie in 0..maxAge, and a
                    // maxAge of 0 or less skips the test. With the 24-hour default, a timestamp 2
                    // hours old gives 7200000 ms and is FRESH, while one 25 hours old, or one in
                    // the future, is STALE and no playlist is built.
                    if (maxAge <= 0L || ((now - this.loader.timestamp) >= 0L) && (now - this.loader.timestamp) <= maxAge) {
                        playlist = this.loader.build(this);
                        PlaylistStatus playlistStatus = status = PlaylistStatus.FRESH;
                        this.persistStatus("STATUS", playlistStatus);
                        // Only a fresh playlist is passed on to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        PlaylistStatus playlistStatus = status = PlaylistStatus.STALE;
                        this.persistStatus("STATUS", playlistStatus);
                    }
                }
            } catch (FileNotFoundException ex) {
                PlaylistStatus playlistStatus = status = PlaylistStatus.NOT_FOUND;
                this.persistStatus("STATUS", playlistStatus);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                PlaylistStatus playlistStatus = status = PlaylistStatus.ERROR_LOADING;
                this.persistStatus("STATUS", playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            PlaylistStatus playlistStatus = status = PlaylistStatus.ERROR_SAVING;
            this.persistStatus("STATUS", playlistStatus);
            this.broadcastError(filename, null);
        } else {
            PlaylistStatus playlistStatus = status = PlaylistStatus.SAVING;
            this.persistStatus("STATUS", playlistStatus);
            // The writer is stored in loader while status is already SAVING, so onDestroy does not
            // flag it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                PlaylistStatus playlistStatus2 = status = PlaylistStatus.SAVED;
                this.persistStatus("STATUS", playlistStatus2);
                this.broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                PlaylistStatus playlistStatus3 = status = PlaylistStatus.ERROR_SAVING;
                this.persistStatus("STATUS", playlistStatus3);
                this.broadcastError(filename, null);
            }
        }
    }

    // Stored so that other components can query the status through readStatus
    private void persistStatus(String key, PlaylistStatus statusLevel) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is stored before the
        // worker goes on.
        SharedPreferences sp = this.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617699391_150e6eb786.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, statusLevel.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617699391_150e6eb786.PlaylistManager", 0);
        if ((sp != null) && (sp.contains("STATUS"))) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return fallback;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expand
        // as both.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, which turns off the
     * freshness check, so any playlist that loads is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(String.valueOf(getActionPrefix()).concat("action.LOAD"), null, ctx, Audioplayer_1617699391_150e6eb786_PlaylistManager.class);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(String.valueOf(getActionPrefix()).concat("broadcast.PLAYLIST_SAVED"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.a(intent);
    }

    /**
     * STATUS always carries the current status, while the filename and playlist id are added only
     * when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(String.valueOf(getActionPrefix()).concat("broadcast.ERROR"));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.a(intent);
    }
}
