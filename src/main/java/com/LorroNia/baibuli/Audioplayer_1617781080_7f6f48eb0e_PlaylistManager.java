/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. ACTION_LOAD reads a file through a Playlist.PlaylistLoader and, if the
 * file is fresh enough, stores the result in the static currentPlaylist. ACTION_EXPAND builds a
 * larger playlist from currentPlaylist plus four string-array resources, and can save it
 * afterwards. ACTION_SAVE writes currentPlaylist to a file. Every setStatus call also commits the
 * status to a private SharedPreferences file, so other components can poll it through readStatus
 * and its helpers. ACTION_CANCEL is acted on in onStartCommand on the main thread, so it reaches
 * the running worker without waiting in the queue.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617781080_7f6f48eb0e_PlaylistManager extends IntentService
{
    /**
     * Base string for the action and broadcast names below and for the preferences file name.
     */
    private static final String PACKAGE_PREFIX =
            "com.LorroNia.baibuli.Audioplayer_1617781080_7f6f48eb0e.";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROAD_PREFIX = PACKAGE_PREFIX +
            "PlaylistManager.broadcast.";
    public static final String BROAD_PLAYLIST_LOADED = BROAD_PREFIX + "PLAYLIST_LOADED";
    public static final String BROAD_PLAYLIST_NOT_LOADED = BROAD_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROAD_PLAYLIST_SAVED = BROAD_PREFIX + "PLAYLIST_SAVED";
    public static final String BROAD_PLAYLIST_EXPANDED = BROAD_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROAD_ERROR = BROAD_PREFIX + "ERROR";

    /**
     * Extras use their own base string, not PACKAGE_PREFIX, so senders and receivers must use
     * these constants rather than rebuilding the keys.
     */
    public static final String EXTRA_PREFIX =
            "com.LorroNia.baibuli.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
            "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
            "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Preferences file shared by the instance writer putStatus and the static readers, so both
     * sides must use this name.
     */
    private static final String PREF_FILE = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

     static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

     static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audioplayer_1617781080_7f6f48eb0e_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super(Audioplayer_1617781080_7f6f48eb0e_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, fileLoader holds the writer created by savePlaylist, so it is
        // left alone. Only a load still in progress is marked cancelled, and any pending or
        // running expander is cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onHandleIntent takes intents one at a time, so a queued cancel
            // would only be seen after the current load or expand ended. The cancelled flag is
            // never cleared, so later loads and expands in this instance report cancellation.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and it reaches the no-op ACTION_CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // A cancel may have reached either the loader or an expander, so all three
                    // markers are checked before the result is used.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,(String) null);
                        return;
                    }
                    if (playlist != null)
                    {
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROAD_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can fetch
							// the playlist with getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(loadedIntent);
						}
                        return;
                    }

                    // No cancellation and no playlist. EXTRA_STATUS carries whatever loadPlaylist
                    // left in status, such as STALE or NOT_FOUND, so receivers can tell a stale
                    // file from a missing one.
                    final Intent notloadedIntent = new Intent();
                    notloadedIntent.setAction(BROAD_PLAYLIST_NOT_LOADED);
                    notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.a(notloadedIntent);
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,(String) null);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds, so a load or
                // setCurrentPlaylist must come first.
                final Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null,(String) null);
                    return;
                }
                final String playlistId = playlist.id;
                // Callers must supply all four resource ids, because getStringArray is called on
                // each of them and none has a usable default.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check when the flag is set. savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null,playlist.id);
                    return;
                }
                else
					if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// the tracks are being built. Metadata is copied from the source
							// playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(
										descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}

                // Cancellation is checked first, so a cancelled build is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null,playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    // Order: set EXPANDED, notify AudioService, replace currentPlaylist, pass the
                    // intent to broadcastManager, then optionally save. Saving moves status on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);
                    if (expandedPlaylist != null)
                    {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROAD_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.a(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist,filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null,playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports a null currentPlaylist, or a null or empty filename, as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new loader kept in fileLoader so it can be cancelled. Returns a
     * Playlist only when the read succeeded and the file is young enough, and returns null in
     * every other case, setting status where the cause is known.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null)
        {
            try
            {
                // Captured before the read, so time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                fileLoader.read(this, filename);
                if (fileLoader.isCancelled() || fileLoader.isFailed())
                {
                    return null;
                }
                // A non-positive maximum age accepts the file regardless of its age
                final long fileAgeMillisecs = now - fileLoader.lastModified;
                // With maxAge 86,400,000 (one day), a file modified 25 hours ago has age
                // 90,000,000, which is greater, so the result is STALE. A negative age, meaning a
                // modification time in the future, is also STALE.
                if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L ||
                        fileAgeMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must stay above the
                // general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Replaces fileLoader with a writer built from the playlist. This is why onDestroy leaves
     * fileLoader alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,(String) null);
            return;
        }
        // Set here as well because the expand path calls this method directly, without going
        // through ACTION_SAVE.
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null)
        {
            return;
        }
        try
        {
            fileLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,(String) null);
        }
    }

    /**
     * Updates the in-memory status used in broadcasts, then persists it for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (pref != null)
        {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readers see the new status
                // once setStatus returns.
                editor.commit();
            }
        }
    }

     /**
      * Returns UNKNOWN if no status was ever written. A stored name that matches no PlaylistStatus
      * constant makes valueOf throw IllegalArgumentException.
      */
     static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREF_FILE,
                MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(
                    pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

     static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

     static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

     static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

     static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617781080_7f6f48eb0e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(broadcastIntent);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.a(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
