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
 * Worker for playlist LOAD, EXPAND and SAVE intents. onHandleIntent runs them one at a time on a
 * single background thread. The status is also kept in SharedPreferences so other components can
 * read it through readStatus.
 */
public class Audioplayer_1617739885_d683968b78_PlaylistManager extends IntentService {

	// Gets and sets current playlist.
	private static Playlist currentPlaylist;
	/**
	 * Static, so it is shared by every instance and outlives the service. Successful LOAD and
	 * EXPAND replace it.
	 */
	static void setPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getPlaylist() { return currentPlaylist; }

	// Reference to local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	// Initialize SharedPreferences filename.
	private static final String SHARED_PREfERENCES_FILENAME = "com.LorroNia.baibuli.Audioplayer_1617739885_d683968b78.PlaylistManager";

	// Prefix of the keys of Intent extras.
	private static final String EXTRA_PREFIX = "com.LorroNia.baibuli.PlaylistManager.";

	// Key for status in SharedPreferences.
	private static final String SP_STATUS = "STATUS";

	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// References for performing asynchronous loading and expanding.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once set, every later LOAD or EXPAND handled by this instance
	 * reports cancelled.
	 */
	private volatile boolean cancelled = false; // Set once a cancel request has been received.

	public Audioplayer_1617739885_d683968b78_PlaylistManager() {
		super("Audioplayer_1617739885_d683968b78_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses the loader field, so it is left running while SAVING and the file can
		// finish writing.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Checked here because onStartCommand runs at once on the main thread, while
			// onHandleIntent only reaches a queued intent after the current one ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action) == true) {
				cancelled = true; // Mark as cancelled so pending work stops.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // Allows service to stop soon as queue is empty.
			}
		}
		// Every intent is still queued, CANCEL included; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle actions delivered through the service's Intents queue.
	 * 
	 * Parameters to LOAD ACTION are expected to be:
	 *    FILENAME and MAX_AGE_MILLISECS.
	 * 
	 * Parameters to EXPAND ACTION are expected to be:
	 *    the resource IDs of the string arrays, FILENAME and
	 *    SAVE_AFTER_EXPANDING.
	 * 
	 * Parameter to SAVE ACTION is expected to be:
	 *    FILENAME. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Action names use getActionPrefix(), but extra keys use EXTRA_PREFIX, and senders
			// must match each one.
			if ((getActionPrefix() + "action.LOAD").equals(action) == true) {

				// Broadcast that we are starting loading.
				setStatus(PlaylistStatus.LOADING);

				// Get extras.
				final String prefix = EXTRA_PREFIX;
				final String filename = intent.getStringExtra(
						prefix + "extra.FILENAME");
				// If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long maxAge = intent.getLongExtra(prefix +
						"extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

				// Check that filename is valid.
				if (filename == null || "".equals(filename) == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load playlist.
				Playlist p = loadPlaylist(filename, maxAge);

				// Validate load was successful.
				if (cancelled == true || (loader != null && loader.isCancelled() == true)
						|| (expander != null && expander.isCancelled() == true)) {
					// Tested before the null check because a cancelled load also returns null.
					// This reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p == null) {
					// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING. It is
					// ERROR_LOADING if the loader failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(prefix + "extra.STATUS", status.name());
					broadcastIntent.putExtra(prefix + "extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// If we loaded a playlist, broadcast message now that we are
				// done loading.
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so receivers calling getPlaylist() see the new
					// playlist.
					currentPlaylist = p;
					broadcastIntent.putExtra(prefix + "extra.FILENAME", filename);
					broadcastIntent.putExtra(
							prefix + "extra.PLAYLIST_ID", p.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(
					action) == true) {

				// Broadcast that we are starting expanding.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;

				// Store reference to current playlist.
				final Playlist pCopy = currentPlaylist;

				// Nothing to expand without a current playlist.
				if (pCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = pCopy.id;

				// Get extras.
				final String prefix = EXTRA_PREFIX;
				// All four IDs are needed. A missing one defaults to 0, which is no valid
				// resource, and getStringArray throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						prefix + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						prefix + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						prefix + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						prefix + "extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(
						prefix + "extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(
						filename) == false) && (intent.getBooleanExtra(
						prefix + "extra.SAVE_AFTER_EXPANDING", false)
								== true);

				// Proceed only if we have not been cancelled.
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pCopy.id);
					return;
				} else if (pCopy != null) {

					// Expand files in current playlist.
					Resources res = getResources();
					if (res != null) {
						
						// Create Playlist Expander.
						expander = new Playlist.PlaylistExpander(
								pCopy.id, pCopy.title);
						if (expander != null) {

							// Get string arrays.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(
									trackTypesResId);

							// Expand playlist.
							expander.description = pCopy.description;
							expander.image = pCopy.image;
							expander.author = pCopy.author;
							expander.link = pCopy.link;
							p = expander.expand(
									files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Validate that expansion was successful.
				if (expander != null && expander.isCancelled() == true) {
					// A CANCEL received during expand() discards the result here, before anything
					// is broadcast or saved.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (p != null) {

					// Broadcast that expanding has succeeded.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify fresh data.
					AudioService.onPlaylistExpanded(pCopy);

					// Broadcast message.
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcastIntent.putExtra(
								prefix + "extra.PLAYLIST_ID", p.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save playlist if we were asked to do so.
					if (saveAfterExpanding == true) {
						// Runs after the EXPANDED broadcast, so the status then moves through
						// SAVING to SAVED or ERROR_SAVING.
						savePlaylist(p, filename);
					}
				} else {

					// Broadcast that we have had an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(
					action) == true) {

				// Broadcast that we are starting saving.
				setStatus(PlaylistStatus.SAVING);

				// Attempt to save playlist.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								EXTRA_PREFIX + "extra.FILENAME"));

			} else if ((getActionPrefix() + "action.CANCEL").equals(
					action) == true) {
				// Do nothing
			}
		}
	}

	/**
	 * Load playlist in a non-UI thread (i.e. blocks). If we loaded a fresh
	 * playlist, the audio service is notified prior to returning.
	 * @param filename
	 * @param maxAgeMillis
	 * 		Maximum age that the saved data can have before it becomes stale.
	 * 		Set to some positive value to enforce a maximum age, or set to
	 * 		zero (or negative value) to never treat saved data as stale
	 * 		(i.e. will always load data if we have it saved on cache).
	 * @return Loaded playlist or null if unable to load it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Attempt to load playlist data.
				final long now = System.currentTimeMillis();
				// Blocks until done. The time is taken before the call, so load time does not
				// count toward the age.
				loader.load(this, filename);
				// A failure sets ERROR_LOADING here; a cancel leaves LOADING for the caller to replace.
				if (loader.isCancelled() == true || loader.hasFailed() == true) {
					if (loader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Check that we loaded non-stale (i.e. fresh) data.
				final long age = now - loader.timestamp;
				// A negative age means the timestamp is ahead of the clock and is treated as
				// stale. Example: max 86,400,000 and saved 25 h ago gives age 90,000,000, which is
				// STALE.
				if (maxAgeMillis > 0 &&
					(age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Expand data loaded from cached data.
				p = loader.toPlaylist(this);

				// Broadcast that we loaded fresh data.
				setStatus(PlaylistStatus.FRESH);

				// Notify fresh data.
				AudioService.onPlaylistLoaded(p);

			} catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Save playlist in a non-UI thread (i.e. blocks).
	 * @param pCopy
	 * 		Reference to playlist to save.
	 */
	private void savePlaylist(Playlist pCopy, String filename) {
		boolean success = false;
		if (pCopy != null && filename != null && "".equals(filename) == false) {

			// Broadcast that we are starting saving.
			setStatus(PlaylistStatus.SAVING);

			// Attempt to save playlist.
			loader = new Playlist.PlaylistLoader(pCopy);
			// Overwrites the loader field, which is why onDestroy checks for SAVING.
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Validate saving was successful.
		if (success == true) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set current status and write to SharedPreferences.
	 * @param s
	 * 		Status to set.
	 */
	private void setStatus(PlaylistStatus s) {
		// broadcastError reads this field, so callers set the status first.
		this.status = s;
		putStatus(SP_STATUS, s);
	}

	/**
	 * Sets the desired status to hold, as a string, in the current
	 * SharedPreferences file.
	 * 
	 * @param key
	 *            Key associated to the value to set.
	 * @param s
	 *            Status to save in the SharedPreferences file.
	 */
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences sp = getSharedPreferences(
				SHARED_PREfERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, s.name());
				// commit() writes synchronously, which is acceptable on this worker thread, so
				// readers see the value once it returns.
				spe.commit();
			}
		}
	}

	/**
	 * Read current status from SharedPreferences.
	 * 
	 * @param cw
	 *            Context wrapper to use.
	 * @return  Stored status, or UNKNOWN if none is stored. 
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				SHARED_PREfERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_STATUS) == true) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant. The stored value outlives the service, so it is the last status set, not
			// proof that work is running.
			s = PlaylistStatus.valueOf(
					sp.getString(
					SP_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Check if playlist is currently being expanded.
	 * @param cw
	 *     Reference to a context wrapper (e.g. a service or an activity).
	 * @return
	 * 	   Flag showing whether the PlaylistManager is expanding. Set
	 * 	   to true to indicate it is expanding. Set to false to
	 * 	   indicate it is not expanding or unable to find status.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if playlist is currently being loaded or expanded.
	 * @param cw
	 *     Reference to a context wrapper (e.g. a service or an activity).
	 * @return
	 * 	   Flag showing whether the PlaylistManager is loading or expanding.
	 *     Set to true to indicate it is loading. Set to false to indicate it
	 * 	   is not loading or unable to find status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if playlist is currently being saved or expanded.
	 * @param cw
	 *     Reference to a context wrapper (e.g. a service or an activity).
	 * @return
	 * 	   Flag showing whether the PlaylistManager is saving or expanding.
	 *     Set to true to indicate it is saving. Set to false to indicate it
	 * 	   is not saving or unable to find status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create Intent for loading a playlist.
	 * @param c
	 * 		Reference to context used to start Intent.
	 * @param filename
	 * 		Filename to load from.
	 * @return
	 * 		Reference to Intent to load required Playlist. 
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, c,
				Audioplayer_1617739885_d683968b78_PlaylistManager.class);
		intent.putExtra(
				EXTRA_PREFIX + "extra.FILENAME", filename);
		// 0 turns off the staleness check, so any saved copy is accepted.
		intent.putExtra(EXTRA_PREFIX +
				"extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Broadcast that the playlist was saved to our local broadcast manager.
	 */
	private void broadcastSaved(String filename) {

		// Prepare message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Fill in data.
		final String prefix = EXTRA_PREFIX;
		broadcastIntent.putExtra(prefix + "extra.FILENAME", filename);

		// Send broadcast message.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast an error message to our local broadcast manager.
	 */
	private void broadcastError(String filename, String id) {

		// Prepare error message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Fill in error data.
		final String prefix = EXTRA_PREFIX;
		broadcastIntent.putExtra(prefix + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(prefix + "extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(prefix + "extra.PLAYLIST_ID", id);
		}

		// Send broadcast message.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		final String packagePrefix = "com.LorroNia.baibuli.";
		final String classPrefix = "Audioplayer_";
		final long timestamp = 1617739885L;
		// Yields
		// "com.LorroNia.baibuli.Audioplayer_1617739885_d683968b78.PlaylistManager.",
		// which differs from EXTRA_PREFIX.
		return packagePrefix + classPrefix + Long.toString(timestamp) + "_d683968b78.PlaylistManager.";
	}
}
