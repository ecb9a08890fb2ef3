/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. LOAD reads a
 * playlist file through Playlist.PlaylistLoader, checks its age and, if it is accepted, publishes
 * it as the static current playlist. EXPAND rebuilds that current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can then save the result, while SAVE writes the
 * current playlist to a file. Every status change is also written to SharedPreferences, so the
 * static readStatus helpers can answer without a running instance. CANCEL is handled on the
 * calling thread in onStartCommand, which flags the loader and expander the worker may still be
 * using; that is why those fields are volatile.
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

public class Audioplayer_1617782521_0969b0eccf_PlaylistManager
extends IntentService {
    /**
     * Each ACTION_ and BROADCAST_ string starts with this prefix, but the EXTRA_ keys use a
     * shorter prefix without the class token, so this cannot be used to build extra keys.
     */
    public static String getActionPrefix() {
        return "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.";
    }

    protected static final String NAME = "Audioplayer_1617782521_0969b0eccf_PlaylistManager";
    protected static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.action.LOAD";
    protected static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.action.EXPAND";
    protected static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.action.CANCEL";
    protected static final String BROADCAST_ERROR = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SETTINGS_NAME = "com.LorroNia.baibuli.Audioplayer_1617782521_0969b0eccf.PlaylistManager";
    private static final String SETTINGS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. It is set by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, and it is read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set from onStartCommand on the main thread and read on the worker. Nothing in this class
     * clears it, so once it is set, every later LOAD or EXPAND handled by the same instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; its name is copied into the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1617782521_0969b0eccf_PlaylistManager() {
        super(NAME);
    }

    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast is sent; onHandleIntent only runs after onCreate, so
        // every send path finds it set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone: the loader is flagged cancelled only when the status is
        // not SAVING, so stopping the service does not mark a file write as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isExpanding() || this.expander.isBuilding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent. The CANCEL intent is still passed to super
        // and later reaches onHandleIntent, which has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String _filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 86,400,000 ms, which is one day.
                // createLoadIntent always passes 0, which loadPlaylist treats as no age limit.
                long _max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails before any loader is created, and the error
                // broadcast then carries no filename.
                if (_filename == null || "".equals(_filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(_filename, null);
                    return;
                }
                Playlist _playlist = this.loadPlaylist(_filename, _max_age_ms);
                // A result is published only if neither the service, the loader nor an expander
                // left over from an earlier EXPAND was cancelled. A cancelled run reports
                // CANCELLED_LOADING even when a playlist was built.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (_playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = _playlist;
                        broadcast.putExtra(EXTRA_FILENAME, _filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, _filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(_filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist published by an earlier LOAD or EXPAND, or by
                // setCurrentPlaylist; without one it fails at once.
                Playlist _original_playlist = currentPlaylist;
                if (_original_playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String _playlist_id = _original_playlist.id;
                // A missing resource id defaults to 0, which is never a valid resource id, so
                // getStringArray below would throw Resources.NotFoundException; callers must
                // supply all four ids.
                int _files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int _titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int _descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int _track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String _filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the extra set to true. A null filename
                // passes this check and is then refused inside savePlaylist, which reports
                // ERROR_SAVING.
                boolean _save = !"".equals(_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist _playlist = null;
                if (!this.cancelled) {
                    Resources _resources = this.getResources();
                    if (_resources != null) {
                        // The new expander replaces any earlier one, so a CANCEL from now on
                        // reaches this run. Copying folder, sort order, parent and owner below,
                        // with id and name passed here, lets the built playlist keep them.
                        this.expander = new Playlist.PlaylistExpander(_original_playlist.id, _original_playlist.name);
                        if (this.expander != null) {
                            String[] files = _resources.getStringArray(_files_res_id);
                            String[] titles = _resources.getStringArray(_titles_res_id);
                            String[] descriptions = _resources.getStringArray(_descriptions_res_id);
                            String[] tracktypes = _resources.getStringArray(_track_types_res_id);
                            this.expander.folder = _original_playlist.folder;
                            this.expander.sortOrder = _original_playlist.sortOrder;
                            this.expander.parentId = _original_playlist.parentId;
                            this.expander.ownerId = _original_playlist.ownerId;
                            _playlist = this.expander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                } else {
                    // Reported here; nothing further is done for this intent.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, _original_playlist.id);
                    return;
                }
                // build can finish even after a CANCEL arrives, so the expander is checked again,
                // and a cancelled result is dropped without replacing currentPlaylist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, _playlist_id);
                    return;
                }
                if (_playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the original playlist, not the expanded one,
                    // and this happens before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(_original_playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = _playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    // The EXPANDED broadcast goes out before the save, so receivers see it first,
                    // followed by SAVED or ERROR.
                    if (_save) {
                        this.savePlaylist(_playlist, _filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, _playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String _filename, long _max_age_ms) {
        Playlist _playlist = null;
        // Each load replaces the loader, so CANCEL and onDestroy act on the current read. The time
        // is taken before load so that a slow read does not add to the file's age.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                this.loader.load(this, _filename);
                if (!(this.loader.isCancelled() || this.loader.hasError())) {
                    // Age runs from the file's lastModified to the start of the read. With the
                    // one-day default, a file written 25 hours earlier gives 90,000,000 ms, which
                    // is over 86,400,000, so it is STALE and null is returned.
                    long _age = timeBeforeLoading - this.loader.lastModified;
                    // A non-positive maximum age accepts the playlist regardless of its age
                    if (_max_age_ms <= 0L || _age >= 0L && _age <= _max_age_ms) {
                        _playlist = this.loader.build(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about playlists accepted as fresh; a stale one
                        // is neither built nor reported.
                        AudioService.onPlaylistLoaded(_playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return _playlist;
    }

    private void savePlaylist(Playlist _playlist, String _filename) {
        if (_playlist != null && _filename != null && !"".equals(_filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist. Because SAVING was set just
            // before, onDestroy does not flag this loader cancelled.
            this.loader = new Playlist.PlaylistLoader(_playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // Success returns early. A failed write, like a null playlist or a null or empty
                // filename, falls through to ERROR_SAVING and an error broadcast.
                this.loader.save(this, _filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(_filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(_filename, null);
    }

    private void setStatus(PlaylistStatus _status) {
        // The field serves this instance's broadcasts, and the persisted copy serves readStatus;
        // both always hold the same value after this call.
        this.status = _status;
        this.saveStatus(SETTINGS_KEY_STATUS, _status);
    }

    private void saveStatus(String _key, PlaylistStatus _status) {
        SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(_key, _status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException. The value reflects the last setStatus
     * call, not whether a service is running.
     */
    static PlaylistStatus readStatus(ContextWrapper _context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = _context_wrapper.getSharedPreferences(Audioplayer_1617782521_0969b0eccf_PlaylistManager.SETTINGS_NAME, 0);
        if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper _context_wrapper) {
        return Audioplayer_1617782521_0969b0eccf_PlaylistManager.readStatus(_context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper _context_wrapper) {
        PlaylistStatus status = Audioplayer_1617782521_0969b0eccf_PlaylistManager.readStatus(_context_wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper _context_wrapper) {
        PlaylistStatus status = Audioplayer_1617782521_0969b0eccf_PlaylistManager.readStatus(_context_wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, so the loaded file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        Intent intent = new Intent(Audioplayer_1617782521_0969b0eccf_PlaylistManager.ACTION_LOAD, null, _context, Audioplayer_1617782521_0969b0eccf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String _filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_FILENAME, _filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers get the current status name as the cause. The filename and playlist id are added
     * only when known, so receivers must handle either one being absent.
     */
    private void broadcastError(String _filename, String _playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (_filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, _playlist_id);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
