/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age. EXPAND builds a new playlist from the current one plus tracks from
 * four string-array resources. SAVE writes the current playlist to a file. Results go out as
 * intents with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR
 * actions, handed to broadcastManager. The static currentPlaylist links the jobs: LOAD and EXPAND
 * replace it and EXPAND and SAVE read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist,
 * and every status change is committed to shared preferences, where the static getStatus helpers
 * read it from any context.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617650252_842eb1f890_PlaylistManager extends IntentService {
	//Last playlist loaded or expanded by this service.
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.c broadcastManager;

	/**
	 * These are written by the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL in onStartCommand sets this, and nothing here clears it, so once set it makes
	 * each later LOAD or EXPAND on this instance end as cancelled.
	 */
	private volatile boolean cancelled;


	public Audioplayer_1617650252_842eb1f890_PlaylistManager() {
		super("Audioplayer_1617650252_842eb1f890_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This must be set before any intent is handled, because every result and error path
		// passes its intent to it.
		broadcastManager = android.support.v4.content.c.a(this);
	}

	@Override
	public void onDestroy() {
		//Stop a running load unless a save is in progress, and stop a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running job at once instead of waiting behind it in the queue. super.onStartCommand
		// still queues the CANCEL, and onHandleIntent then ignores it.
		if (intent != null) {
			if ("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String a = intent.getAction();

			if ("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.LOAD".equals(a)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				final String f = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to one day (86,400,000 ms); createLoadIntent sends 0,
				// which loadPlaylist treats as no age limit.
				final long m = intent.getLongExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((f != null) && !"".equals(f)) {
					p = loadPlaylist(f, m);
					// This is checked after the load returns because a CANCEL arriving mid-load
					// only sets flags; a cancelled load reports CANCELLED_LOADING even if a
					// playlist was read, and an expander left cancelled by an earlier EXPAND also
					// counts.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
						return;
					}
					if (p != null) {
						if (p != null) {
							Intent b2 = new Intent();
							b2.setAction("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.broadcast.PLAYLIST_LOADED");
							b2.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one.
							Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist = p;

							b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", f);
							b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", p.id);

							broadcastManager.a(b2);
						}
					} else {
						// p is null for STALE, NOT_FOUND or ERROR_LOADING. STATUS tells receivers
						// which one.
						Intent b2 = new Intent();
						b2.setAction("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						b2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
						b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", f);

						broadcastManager.a(b2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
				}
			} else if ("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.EXPAND".equals(a)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist a2 = null;

				// EXPAND builds on whatever LOAD, EXPAND or setCurrentPlaylist left; with none it
				// reports ERROR_EXPANDING without a playlist id.
				Playlist p = Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = p.id;

				// All four ids default to 0 when absent, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply each one.
				final int s1 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID", 0);
				final int s2 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int s3 = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int st = intent.getIntExtra("com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String f = intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the flag and a non-empty filename; a null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean s = !"".equals(f) ? intent.getBooleanExtra("com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				// Only a cancel that arrived before this point is seen here; one arriving during
				// expansion is caught by the expander check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						String[] s1a;
						String[] s2a;
						String[] s3a;
						String[] sta;
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							s1a = r.getStringArray(s1);
							s2a = r.getStringArray(s2);
							s3a = r.getStringArray(s3);
							sta = r.getStringArray(st);

							// Metadata and options are carried over from the current playlist,
							// while the id and title go in through the constructor.
							expander.description = p.description;
							expander.artwork = p.artwork;
							expander.author = p.author;

							expander.options = p.options;

							a2 = expander.addTracks(s1a, s2a, s3a, sta).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				// A null build result with no cancellation reports ERROR_EXPANDING under the old
				// id.
				if (a2 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(p);

					if (a2 != null) {
						Intent b2 = new Intent();

						b2.setAction("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						b2.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before the optional save
						// below, so a later SAVE writes it too.
						Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist = a2;

						b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", a2.id);

						broadcastManager.a(b2);
					}
					if (s) {
						savePlaylist(a2, f);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.SAVE".equals(a)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1617650252_842eb1f890_PlaylistManager.currentPlaylist, intent.getStringExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME"));
			} else if ("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.CANCEL".equals(a)) {
				//Do nothing here. Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh. Otherwise it returns
	 * null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the
	 * loader was cancelled. The new loader is stored in the field so that CANCEL and onDestroy can
	 * reach it.
	 */
	private Playlist loadPlaylist(String f, long m) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;

		if (loader != null) {
			try {
				final long n = System.currentTimeMillis();

				loader.load(this, f);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with m = 86,400,000 and a file saved 2 hours before n, a =
					// 7,200,000 and the playlist passes. A timestamp later than n gives a negative
					// age, which counts as stale unless m is 0 or less.
					long a = n - loader.timestamp;

					//A saved playlist older than the maximum age (when greater than 0) is stale.
					if (m <= 0L || ((a >= 0L) && (a <= m))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Checks the input, then saves through a new loader held in the field while status is SAVING,
	 * which makes onDestroy leave it running. Success sends PLAYLIST_SAVED with the filename;
	 * failure sends ERROR.
	 */
	private void savePlaylist(Playlist p, String f) {
		if ((p == null) || (f == null) || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, f);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(f);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		}
	}

	/**
	 * Updates the field and commits the name to shared preferences, so getStatus sees it from
	 * other components too; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus p) {
		status = p;
		persistStatus("STATUS", p);
	}

	private void persistStatus(String k, PlaylistStatus p) {
		SharedPreferences s2 = getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager", MODE_PRIVATE);

		if (s2 != null) {
			SharedPreferences.Editor e2 = s2.edit();

			if (e2 != null) {
				e2.putString(k, p.name());
				e2.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been committed. After that it returns the last status any
	 * job set, which may be a final state such as FRESH or SAVED rather than a running one.
	 */
	static PlaylistStatus getStatus(ContextWrapper i) {
		PlaylistStatus a = PlaylistStatus.UNKNOWN;
		SharedPreferences s = i.getSharedPreferences("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager", MODE_PRIVATE);

		if (s != null) {
			if (s.contains("STATUS")) {
				a = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return a;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING)) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)) ? true : false;
	}

	/**
	 * Builds an explicit LOAD intent for this service; max age 0 turns off the staleness check, so
	 * any saved playlist counts as fresh.
	 */
	static Intent createLoadIntent(Context c, String f) {
		Intent i = new Intent("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.action.LOAD", null, c, Audioplayer_1617650252_842eb1f890_PlaylistManager.class);
		i.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", f);
		i.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastPlaylistSaved(String f) {
		Intent b2 = new Intent();

		b2.setAction("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.broadcast.PLAYLIST_SAVED");
		b2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", f);
		broadcastManager.a(b2);
	}

	private void broadcastError(String f, String id) {
		Intent b2 = new Intent();

		b2.setAction("com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.broadcast.ERROR");
		b2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure or cancellation this is; the filename
		// and id are added only when non-null.
		b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.STATUS", status.name());
		if (f != null) {
			b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.FILENAME", f);
		}
		if (id != null) {
			b2.putExtra("com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.a(b2);
	}

	//Prefix of this service's action and broadcast names
	public static String getActionPrefix() {
		// Every action and broadcast name in this class starts with this string, while the extra
		// keys do not.
		return "com.LorroNia.baibuli.Audioplayer_1617650252_842eb1f890.PlaylistManager.";
	}
}
