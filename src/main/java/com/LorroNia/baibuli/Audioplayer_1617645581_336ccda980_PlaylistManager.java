/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, handing each outcome as an intent to broadcaster.a and storing every status change in
 * shared preferences. A load reads a file through a PlaylistLoader, rejects it as STALE when its
 * timestamp is older than the allowed age, and puts the result in the static currentPlaylist. An
 * expand needs currentPlaylist to be set already, by a load or by setCurrentPlaylist. It merges
 * string-array resources into that playlist through a PlaylistExpander, replaces currentPlaylist
 * with the result and may then save it. A cancel request is caught in onStartCommand on the main
 * thread, where it raises the volatile flags that the worker checks after each step, and other
 * components read the stored status through getStatus.
 */
package com.LorroNia.baibuli;

import static com.LorroNia.baibuli.PlaylistStatus.*;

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

public class Audioplayer_1617645581_336ccda980_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.LorroNia.baibuli.Audioplayer_1617645581_336ccda980.PlaylistManager.";

	private static final String ACTION_BROADCAST = ACTION_PREFIX+"broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST+"ERROR";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long that defaults to one day when absent; zero or a negative value turns off the
	 * staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Static, so the playlist is shared with callers of getCurrentPlaylist and setCurrentPlaylist
	 * and outlives any one service instance in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The worker thread creates these and the main thread cancels them, so writes must be visible
	 * across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent; load and expand check it after their work returns.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1617645581_336ccda980_PlaylistManager() {
		super("Audioplayer_1617645581_336ccda980_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader field holds the saver built by savePlaylist, so it is not
		// marked cancelled here.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// another request is still in onHandleIntent. The cancel intent is still passed to super
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loading returns. The expander field can
					// still hold one from an earlier expand request, and it counts here too.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the intent goes out, so the id in the extra matches what
							// getCurrentPlaylist returns.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.a(resultIntent);
						}
					} else {
						// Reached on stale, not found or I/O error, and the status extra says
						// which. A failed load without an exception sets ERROR_LOADING.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.a(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist in the
				// middle of an expansion.
				final Playlist currentPlaylist = Audioplayer_1617645581_336ccda980_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist rejects it later with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that came before the expansion started is reported here, and
					// expanded stays null.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.directory);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's arrays before
								// expand receives the arrays read from resources.
								expander.files = currentPlaylist.files;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								expanded = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (cancelled || (expander != null && expander.isCancelled())) {
						// Skips a second error broadcast when the early cancel above has already
						// reported one.
						if (status != CANCELLED_EXPANDING) {
							setStatus(CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						if (expanded != null) {
							setStatus(EXPANDED);
							// Receives the playlist as it was before expansion, because the static
							// field is replaced only below.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expanded != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1617645581_336ccda980_PlaylistManager.currentPlaylist = expanded;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.a(resultIntent);
							}
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist the error carries neither a filename nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever the static field holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh.
	 * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load leaves the status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						final long ageMillis = now-loader.timestamp;
						// Example: with a one-day maximum of 86,400,000 ms and a timestamp
						// 90,000,000 ms before now, the age exceeds the maximum and the playlist
						// is STALE. A timestamp in the future gives a negative age and is also
						// STALE.
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(STALE);
							return null;
						}
						final Playlist playlist = loader.build(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist and writes it out. On success the
	 * status becomes SAVED and a saved intent goes out; on an I/O failure it becomes ERROR_SAVING
	 * and an error intent goes out.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Also stored in preferences under "STATUS", so components without a reference to this service
	 * can read it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
			"com.LorroNia.baibuli.Audioplayer_1617645581_336ccda980.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		final String key = "STATUS";
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.LorroNia.baibuli.Audioplayer_1617645581_336ccda980.PlaylistManager", 0);
		if (prefs != null && prefs.contains(key)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(key, UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * A maximum age of zero turns off the staleness check, so a load started from this intent
	 * accepts a saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1617645581_336ccda980_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.a(intent);
	}

	/**
	 * Always carries the current status name; the filename and the playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.a(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
