/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks the work by action. LOAD opens a file with a
 * PlaylistLoader and keeps the result only if it is recent enough. EXPAND fills the current
 * playlist from string-array resources, and SAVE writes it to a file. The current playlist lives
 * in a static field shared by all instances, so EXPAND and SAVE act on whatever the last LOAD,
 * EXPAND or setLoadedPlaylist stored. Every status change also goes to shared preferences, where
 * getStatus and the is… helpers read it.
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

public class Audioplayer_1617783929_acade3e8af_PlaylistManager extends IntentService {

	/**
	 * Replaced after a successful load or expansion, and read by EXPAND and SAVE; because it is
	 * static it outlives the service instance that set it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * getPrefix returns the shared prefix of the action and broadcast names; the EXTRA_ names use
	 * a different prefix.
	 */
	public static final String ACTION_CANCEL = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Key inside the preferences file named by PREF_TAG, holding the name of a PlaylistStatus
	 * constant.
	 */
	public static final String PREF_STATUS = "STATUS";
	private static final String PREF_TAG = "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager";

	/**
	 * Volatile because they are assigned on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Only ever set to true, so once CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the last setStatus call and is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1617783929_acade3e8af_PlaylistManager() {
		super("Audioplayer_1617783929_acade3e8af_PlaylistManager"); //$NON-NLS-1$
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is busy is cancelled unless the status is SAVING, so a save in progress is
		// allowed to finish writing.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isDone())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can flag
		// the loader and expander while onHandleIntent is still busy; the CANCEL intent is still
		// queued by super and later ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after loadPlaylist returns, so a playlist loaded
				// just before CANCEL is discarded and loadedPlaylist keeps its old value.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					if (p != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = p;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status here was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader failed inside open.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean promptAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				final String filename;
				// Snapshot of the shared playlist, so that a concurrent setLoadedPlaylist does not
				// change which playlist this run expands.
				Playlist p = loadedPlaylist;
				String playlistId;
				if (p != null) {
					playlistId = p.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							titlesResId);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					promptAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// Without a loaded playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expanded = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);

				} else if (p != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander starts from the loaded playlist's id, label, folder,
						// tracks, fileName and version, then expand merges in the four arrays read
						// from the resource ids.
						this.expander = new Playlist.PlaylistExpander(p.id, p.label);
						if (this.expander != null) {
							final String[] localFile = res
									.getStringArray(filesResId);
							final String[] title = res
									.getStringArray(titlesResId);
							final String[] description = res
									.getStringArray(descriptionsResId);
							final String[] trackType = res
									.getStringArray(trackTypesResId);
							this.expander.folder = p.folder;
							this.expander.tracks = p.tracks;
							this.expander.fileName = p.fileName;
							this.expander.version = p.version;
							expanded = this.expander
									.expand(localFile, title, description,
											trackType).build();
						}
					}
				}

				// A CANCEL that arrives during expand is seen here, and the save step is skipped.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// On success the EXPANDED broadcast is sent before any optional save, so listeners
				// see the expansion before the SAVED broadcast or save error.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					if (promptAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; a null playlist or a null or empty
				// filename leads to ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Records the current time before open, so the age is measured up to the start of the load.
	 * For example, with maxAgeMillis 86400000 and loadedAt two hours earlier, objectAge is 7200000
	 * and the playlist is FRESH. A loadedAt in the future gives a negative age, which is STALE
	 * unless maxAgeMillis is 0 or less. Returns null for stale, missing, failed or cancelled
	 * loads; the status tells which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();

				this.loader.open(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				long objectAge = now - this.loader.loadedAt;
				if (maxAgeMillis <= 0 || (objectAge >= 0 && objectAge <= maxAgeMillis)) {
					p = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * A new loader wraps p for writing and replaces this.loader, so onDestroy sees a saving
	 * loader. Success returns early after the SAVED broadcast; a failed precondition or an
	 * IOException falls through to ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves broadcasts from this instance, and the preference serves other components
	 * through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current by the time
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; only putStatus writes this key, always
	 * with an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes the load accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617783929_acade3e8af_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * EXTRA_STATUS is always present; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getPrefix() {
		return "com.LorroNia.baibuli.Audioplayer_1617783929_acade3e8af.PlaylistManager.";
	}
}
