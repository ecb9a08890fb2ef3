/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onStartCommand sees CANCEL intents on
 * the main thread before they are queued. It sets a flag and cancels the current loader or
 * expander, and the worker checks these before it reports a result. Every status change goes
 * through setStatus, which keeps it in a volatile field and also commits it to private
 * SharedPreferences, so the static query helpers can read it from any ContextWrapper. The loaded
 * or expanded playlist is kept in a static field that expansion and saving read, and both report
 * an error when it is null.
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

/**
 * Asynchronous handling of actions relating to playlists.
 */
public class Audioplayer_1617645808_20bc94af40_PlaylistManager extends IntentService 
{
	/**
	 * Every action and broadcast name is built from this prefix. The extras use their own fixed
	 * prefix instead. Being a static method, it can be called from the field initializers below
	 * whatever their order.
	 */
	public static String getActionPrefix()
	{
		return "com.LorroNia.baibuli.Audioplayer_1617645808_20bc94af40.PlaylistManager.";
	}

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.LorroNia.baibuli.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.LorroNia.baibuli.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.LorroNia.baibuli.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorroNia.baibuli.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorroNia.baibuli.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorroNia.baibuli.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager localBroadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load and save replaces the loader, and each expand replaces the expander. The main
	 * thread reads both fields so it can cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this flag. LOAD checks it before reporting, and EXPAND checks it
	 * before it starts.
	 */
	private volatile boolean cancelled;
	
 	/**
 	 * Static, so the playlist outlives this service instance and is shared with later instances in
 	 * the same process.
 	 */
 	private static Playlist currentPlaylist;
 	
 	static void setCurrentPlaylist(Playlist playlist) 
 	{
		Audioplayer_1617645808_20bc94af40_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	public Audioplayer_1617645808_20bc94af40_PlaylistManager() 
	{
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1617645808_20bc94af40_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader is left alone while the status is SAVING, so a save can still finish as the
		// service is destroyed. A load, or an expansion, is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) 
		{
			if (this.loader.isLoading() || this.loader.isSaving()) 
			{
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null) 
		{
			if (this.expander.isPending() || this.expander.isRunning()) 
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Overridden to process the CANCEL action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs as each intent arrives, before it is queued, so a CANCEL can reach work
		// already running on the worker thread. The intent is still passed to super, so it also
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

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
				// When the extra is absent, the limit is one day: 1000*60*60*24 = 86,400,000 ms.
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) 
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if loading doesn't have to be cancelled.
					if (cancelled == false 
							&& (loader == null || loader.isCancelled() == false)
							&& (expander == null || expander.isCancelled() == false)) 
					{
						if (playlist != null) 
						{
							if (playlist != null) {
								// Broadcast that the playlist has been loaded.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
						} 
						else 
						{
							// Broadcast that loading failed.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure. It is STALE, NOT_FOUND or
							// ERROR_LOADING, or it stays LOADING when the loader failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				final Playlist originalPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if (originalPlaylist != null) 
				{
					playlistId = originalPlaylist.id;
					// Any resource id that is absent defaults to 0.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean savePlaylist = false;
					boolean cancelReported = false;
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag can still be read. In
					// that case savePlaylist rejects the null name and reports ERROR_SAVING.
					if ("".equals(filename) == false) 
					{
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled == false) 
					{
						if (originalPlaylist != null) 
						{
							final Resources resources = this.getResources();
							if (resources != null) 
							{
								// The new expander takes its id and name from the current
								// playlist. The options, flags, settings and extras are copied
								// onto it next.
								this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (this.expander != null) 
								{
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									this.expander.options = originalPlaylist.options;
									this.expander.flags = originalPlaylist.flags;
									this.expander.settings = originalPlaylist.settings;
									this.expander.extras = originalPlaylist.extras;
									// The four string arrays are handed over together, one for
									// files, titles, descriptions and track types. expand() then
									// builds the resulting playlist.
									playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).expand();
								}
							}
						} 
						else 
						{
							playlist = null;
						}
					} 
					else 
					{
						// This flag stops the cancellation check below from sending a second error
						// broadcast.
						cancelReported = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					// If CANCEL hits the expander while expand() runs, the result is reported as
					// cancelled, even when a playlist came back.
					if (cancelReported == false && this.expander != null && this.expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} 
					else if (cancelReported == false)
					{
						if (playlist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist, before the current
							// playlist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							// Broadcast that the playlist has been expanded.
							if (playlist != null) 
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
							if (savePlaylist)
							{
								// Saving moves the status on from EXPANDED to SAVING, and then to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} 
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = null;
				// This saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Loads the playlist if it's not older than maxAgeMillisecs milliseconds;
	 * a maxAgeMillisecs of 0 or less disables the age check.
	 * 
	 * @param filename
	 *            the filename
	 * @param maxAgeMillisecs
	 *            the max age millisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		// Returns null on a stale, cancelled or failed load, or when an exception is thrown. In
		// those cases only the status records why.
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) 
		{
			try 
			{
				// The time is taken before loading, so time spent in load does not add to the age.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() != true && this.loader.hasFailed() != true) 
				{
					long ageMillis = currentTime - this.loader.timestamp;
					// Example: with a limit of 86,400,000 and a timestamp two days old, the age is
					// 172,800,000, which exceeds the limit, so the status is STALE and the method
					// returns null. A timestamp in the future gives a negative age, which also
					// counts as stale while the check is on.
					if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
					} 
					else 
					{
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException fnfex) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioex) 
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * This needs a non-null playlist and a non-empty filename. Success sends the SAVED broadcast
	 * and returns early. Every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces the field, so a CANCEL during the save
			// reaches this loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					sendSavedBroadcast(filename);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);

	}

	/**
	 * The status is stored in memory for the broadcasts and in preferences for the static helpers.
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * The first parameter is the preference key, which setStatus always passes as "STATUS".
	 */
	private void storeStatus(String status, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.LorroNia.baibuli.Audioplayer_1617645808_20bc94af40.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(status, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status without needing a running service. It gives UNKNOWN when no status
	 * has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.LorroNia.baibuli.Audioplayer_1617645808_20bc94af40.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the two helpers next to it, this compares a single stored value, so it tells only the
	 * most recent status set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent for this service that loads the named playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617645808_20bc94af40_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void sendSavedBroadcast(String filename) 
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is read from the field when the broadcast is sent, so callers set it first. The
	 * filename and playlist id are added only when they are non-null, and receivers must cope with
	 * either being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
}
