/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, or saves it, handling one queued intent at a
 * time on its worker thread. The playlist it produces is kept in a static field that the package
 * reads through getCurrentPlaylist. Each step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can poll it through readStatus. Results go out as local
 * broadcasts named under BROADCAST_PREFIX. A cancel intent is caught in onStartCommand, which sets
 * a volatile flag and cancels the active loader or expander, while the worker checks the flag
 * after each stage.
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

public class PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by other classes in the package; this class replaces it only
     * after a successful load or expansion, so a failed run leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread through setStatus and read by onDestroy on the main thread,
	 * hence volatile; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save; onDestroy and a cancel intent mark it
	 * cancelled through its state field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent on the main thread and polled by the worker between stages.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFIX = "com.LorroNia.baibuli.Audioplayer_1617640361_ac61feedca.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FILE_NAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The preferences file that saveStatus writes and readStatus reads, holding the status under
     * SHARED_PREFS_KEY_STATUS.
     */
    private static final String SHARED_PREFS_PATH = "com.LorroNia.baibuli.Audioplayer_1617640361_ac61feedca.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * The name given to super is used for the IntentService worker thread.
     */
    public PlaylistManager() {
		super("Audioplayer_1617640361_ac61feedca_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Created in onCreate rather than in the constructor, because the service Context is
        // attached only by then; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled on teardown, except while saving, so a
		// write already under way is not cut short.
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		// Unlike the loader, the expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander at once instead of waiting behind the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander still running or
            // pending.
            stopSelf();
        }
        // The cancel intent is still passed to super and so queued; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra, the maximum age is 86400000 ms, that is 24 hours; a value of
                // zero or below accepts a file of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                // A missing or empty name fails at once with ERROR_LOADING and an error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loading, so a cancelled run reports CANCELLED_LOADING instead of
                // any result, replacing the status loadPlaylist set.
                if (cancelled
				        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The not-loaded broadcast carries the status loadPlaylist left, such as
                // NOT_FOUND, STALE or ERROR_LOADING, so a receiver can tell the cases apart.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so it needs an earlier successful load
                // or a setCurrentPlaylist call.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Each id defaults to 0 when the extra is absent; the four arrays read from them
                // are passed to setTracks together.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saving after expanding needs the flag and a name that is not empty; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the old id and title, then takes the author,
                        // cover, description and language of the old playlist before setTracks and
                        // build produce the new one.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.coverImage = oldPlaylist.coverImage;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.language = oldPlaylist.language;
                            playlist = playlistExpander
                                .setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after build, because a cancel may arrive while the expander runs.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the old playlist before the new one becomes current.
                    AudioService.onPlaylistExpanded(oldPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs in this same worker call, after the expanded broadcast, and
                    // sends its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

	/**
	 * Reads the file with a new loader stored in playlistFile so a cancel can reach it, and
	 * accepts the result only if its timestamp is recent enough; otherwise it returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: with maxAgeMillisecs 86400000 and a file written 3600000 ms before now,
                // the age of 3600000 is in range and the result is FRESH; a timestamp later than
                // now gives a negative age and STALE unless maxAgeMillisecs is 0 or less.
                long ageMillisecs = now - playlistFile.timestamp;
                if (maxAgeMillisecs <= 0
                        || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
	}

    /**
     * Writes through a new loader wrapping the playlist, kept in playlistFile so onDestroy can see
     * a save in progress; a null playlist, a null or empty name or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, fileName);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change is stored at once, so readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_PATH, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step starts.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
     * into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(SHARED_PREFS_PATH, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(pref
                    .getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent result = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        result.putExtra(EXTRA_FILE_NAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the file name
     * and id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
