/*
 * Keeps an in-memory map of audio download records keyed by URI, tied to a named cache file, and
 * drives separate services that download files, save the map, load it, and record downloads
 * belonging to other cache files. Requests arrive as intents in onStartCommand or as direct calls
 * through the binder. Results come back as local broadcasts, which the four inner receivers turn
 * into map updates and AudioCache broadcasts. The receivers and methods share state: the current
 * map and filename, the names of the save and load in flight, pendingUrls, and downloadCount,
 * which decides when foreground mode ends and unsaved changes are written. A static registry of
 * maps by filename lets a switch back to an earlier file reuse its map.
 */
package com.LorroNia.baibuli;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusNotifier {
    /**
     * Set only when a SAVED result arrives, and then to the start time of that save rather than
     * its finish time; hasUnsavedChanges compares it with lastModifiedTime.
     */
    private long lastSavedTime;
    /**
     * Wall-clock milliseconds of the last status change or merge/load. A change made while a save
     * is running stays unsaved. Example: a save starts at 1000 and a status change at 1500, so
     * SAVED sets lastSavedTime to 1000, and 1500 > 1000 keeps hasUnsavedChanges true.
     */
    private long lastModifiedTime;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Map for currentFilename. Loads, merges and cache switches replace it, and onDestroy sets it
     * to null, so every public accessor checks it for null first.
     */
    private AudioCacheMap cache;

    /**
     * Empty means no named file yet. Save and load commands without a FILENAME extra fall back to
     * it, and the downloader receiver compares each result's cache filename with it.
     */
    private String currentFilename = "";

    /**
     * Name of the save in flight, or empty. A second save of the same name is dropped, and a load
     * of that name is deferred until the save reports back.
     */
    private String savingFilename;
    /**
     * Time the save in flight was started. A successful save covers changes up to this time only.
     */
    private long savingStartTime;
    /**
     * Name of the load in flight, or empty. startLoading ignores a repeat request for the same
     * name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the
     * result names this file.
     */
    private String loadingFilename;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static and created lazily, so registered maps outlive a single service instance. A
     * ConcurrentHashMap is used because any caller can reach it through the public static methods.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs this service has asked to download. It is set back to null rather than left empty once
     * the last one finishes. isPending uses it to tell this service's own requests from results of
     * other requests.
     */
    private Set<String> pendingUrls;

    /**
     * Raised once by each enqueueDownload call that gets past the pending check, and lowered once
     * when that request ends, whether it ends early, completes, is cancelled or fails. When it
     * reaches zero or below it is clamped to zero, unsaved changes are saved, and the foreground
     * notification is removed.
     */
    private int downloadCount;

    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheStatusNotifier.StatusChangeListener clientListener;

    /**
     * Attached to every map the service creates or adopts, so a deletion reported by any of them
     * becomes a DELETED broadcast, or an ERROR broadcast with a formatted message when it fails.
     */
    private AudioCacheMap.DeleteResultListener removalListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Creates a map before onCreate runs, so cache is never null during startup. onCreate replaces
     * it only when it is null or the shared EMPTY instance. getDefaultCacheSize is static, so it
     * can be called here before the Context is ready.
     */
    public AudioCacheService() {
        super();

        cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
    }

    /**
     * Each change stamps lastModifiedTime, which makes hasUnsavedChanges true until a save that
     * started after this moment completes. It then sends STATUS_CHANGE with the status name and
     * key.
     */
    private StatusChangeListener internalListener = new StatusChangeListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = (new Date()).getTime();

            Intent broadcast = new Intent();

            broadcast.setAction("com.LorroNia.baibuli.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.LorroNia.baibuli.extra.STATUS", status.name());
            broadcast.putExtra("com.LorroNia.baibuli.extra.FILE", key);

            localBroadcastManager.sendBroadcast(broadcast);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Every call counts one request. Repeated calls reuse the same notification id, so there is
     * one foreground notification for all downloads in flight.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Sets up the broadcast manager, the notification channel, the listener on the map, and the
     * four result receivers. The receivers must be registered before any command starts a helper
     * service, or that service's results would be missed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, a notification posted with the "audio_cache" channel id used by
        // getNotificationBuilder needs this channel to exist. It is set to low importance, with no
        // badge, lights or vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is kept unless it is missing or is the shared EMPTY placeholder,
        // which must never receive this service's listeners.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
        }
        // Without this listener, status changes would neither mark the cache as modified nor reach
        // broadcast listeners.
        cache.statusChangeListener = internalListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so the pairs stay balanced.
        if (null == downloaderReceiver) {
            // Each filter lists only the actions its receiver checks. The category must match the
            // CATEGORY_DEFAULT that senders add, or local broadcasts would not be delivered.
            IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LorroNia.baibuli.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LorroNia.baibuli.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LorroNia.baibuli.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LorroNia.baibuli.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaving call is not mistaken for
                // a duplicate.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.LorroNia.baibuli.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoading call is not dropped as
                // a repeat.
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, so the intent and its action must be non-null. START and
     * SET_ITEM do no work beyond starting the service. START_NOT_STICKY means the system will not
     * recreate the service just to redeliver intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.LorroNia.baibuli.AudioCache.action.START")) {

        } else if (action.equals("com.LorroNia.baibuli.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.LorroNia.baibuli.AudioCache.action.SAVE_CACHE")) {
            String toFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
            // An empty or missing FILENAME extra means the current file. If no current file is set
            // either, startSaving ignores the empty name.
            if ((null == toFilename || 0 == toFilename.length())
                    && null != currentFilename && currentFilename.length() > 0) {
                toFilename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save is skipped when no change was recorded after the last
            // completed save started.
            if (intent.getBooleanExtra("com.LorroNia.baibuli.extra.ONLY_IF_CHANGED", false)) {
                if (!hasUnsavedChanges()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(toFilename);

        } else if (action.equals("com.LorroNia.baibuli.AudioCache.action.LOAD_CACHE")) {
            String fromFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
            // The same fallback as for saving: a load with no name reloads the current file, if
            // one is set.
            if ((null == fromFilename || 0 == fromFilename.length())
                && null != currentFilename && currentFilename.length() > 0) {
                fromFilename = currentFilename;
            }
            startLoading(fromFilename);

        } else if (action.equals("com.LorroNia.baibuli.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.LorroNia.baibuli.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.LorroNia.baibuli.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorroNia.baibuli.extra.AUTOPLAY_INTENT");

            // The boolean result is ignored here. Its outcome reaches clients only through the
            // broadcasts that enqueueDownload sends.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.LorroNia.baibuli.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");

            deleteCachedFile(fromUri);

        }
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered first, so no result can reach a service whose cache is about
     * to become null. saveIfChanged must run before cache is cleared, because startSaving needs
     * the map. The SAVED result of that save is no longer received by this instance.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();


        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it from calling back into a destroyed service.
        if (null != cache) {
            cache.statusChangeListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves to the current file only when a change is newer than the last completed save.
     * startSaving ignores the call when no file is named.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged. The duplicate-name check in startSaving still
     * applies.
     */
    private void saveCache(String toFilename) {
        startSaving(toFilename, cache);
    }

    /**
     * The filename must be non-empty and the map non-null. A save already running under the same
     * name makes this call a no-op. The map is registered under the filename before the saver
     * starts, and the saver intent carries only the filename. The start time is recorded just
     * before launch, and on success it becomes lastSavedTime.
     */
    private void startSaving(String filename, AudioCacheMap underlyingMap) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        if (null == underlyingMap) {
            return;
        }

        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, underlyingMap);

        intent.putExtra("com.LorroNia.baibuli.extra.FILENAME", filename);

        savingFilename = filename;
        savingStartTime = (new Date()).getTime();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Holds a single deferred load; a later deferral replaces an earlier one. The saver receiver
     * runs it once the save of the same name ends, whatever the outcome.
     */
    private String pendingLoadFilename = "";

    /**
     * Drops empty names and repeats of the load already in flight. A load of the file being saved
     * waits in pendingLoadFilename, so the loader reads the file only after the save finishes.
     * Otherwise it marks the name as loading, starts the loader, and clears the deferral if this
     * call fulfils it.
     */
    final void startLoading(String fromFilename) {
        if (null == fromFilename || 0 == fromFilename.length()) {
            return;
        }

        if (fromFilename.equals(loadingFilename)) {
            return;
        }

        if (fromFilename.equals(savingFilename)) {
            pendingLoadFilename = fromFilename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.LorroNia.baibuli.extra.FILENAME", fromFilename);

        loadingFilename = fromFilename;
        startService(intent);
        if (fromFilename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the downloader's five result actions. An event is acted on only when its cache
     * filename is the current file or cache.isDownloaded returns true for its URI. Each handler
     * checks its own action, so at most one of the if blocks runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast. A missing AUDIO_CACHE_FILENAME extra makes it false, so
            // the event then depends only on cache.isDownloaded.
            final boolean isCurrentFile = null != forFilename && forFilename.equals(currentFilename);

            if ("com.LorroNia.baibuli.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String forUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");

                // An empty URI is ignored. Recording the URI as pending makes later DOWNLOADED,
                // CANCELLED and ERROR results count against downloadCount even when they name
                // another cache file.
                if ((null != forUri && forUri.length() > 0)
                    && (isCurrentFile || cache.isDownloaded(forUri))) {

                    String toPath = intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH");

                    cache.setStatus(forUri, CacheItem.Status.DOWNLOADING);

                    addPendingUrl(forUri);

                    broadcastDownloading(forUri, toPath);
                }
            }

            if ("com.LorroNia.baibuli.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String forUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
                if (null != forUri && forUri.length() > 0) {

                    if (isCurrentFile || cache.isDownloaded(forUri)){

                        String toPath = intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH");

                        // The flag is set before the DOWNLOADED status, so the status-change
                        // listener and its broadcast observe the item already flagged.
                        cache.setFlag(forUri, true);
                        cache.setStatus(forUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.LorroNia.baibuli.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorroNia.baibuli.extra.AUTOPLAY_INTENT");

                            if (null != autoplayIntent) {
                                try {
                                    // A PendingIntent that has been cancelled throws here. The
                                    // exception is swallowed so that bookkeeping and the
                                    // DOWNLOADED broadcast still go ahead.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingUrls just below,
                        // because isPending would be false afterwards.
                        boolean forMyRequest = isCurrentFile || isPending(forUri);

                        if (null != pendingUrls) {
                            pendingUrls.remove(forUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(forUri, toPath);

                        // Only requests this service counted are counted down. For example, with
                        // two downloads in flight, the first completion leaves 1 and the second
                        // reaches 0, which saves changes and drops foreground mode.
                        if (forMyRequest) {
                            downloadCount--;

                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the result names a file other than the current one, even if
                    // the block above also ran because cache.isDownloaded was true. It needs a
                    // non-empty filename, URI and path. All of the downloader's extras are
                    // forwarded, with the cache filename, key and path set explicitly.
                    if (!isCurrentFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH");
                        if (null == forFilename || forFilename.isEmpty()) {
                            return;
                        }
                        if (null == forUri || forUri.isEmpty()) {
                            return;
                        }
                        if (null == toPath || toPath.isEmpty()) {
                            return;
                        }
                        Intent saveIntent = new Intent("com.LorroNia.baibuli.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (null != intent) {
                            saveIntent.putExtras(intent.getExtras());
                        }

                        saveIntent.putExtra("com.LorroNia.baibuli.extra.AUDIO_CACHE_FILENAME", forFilename);
                        saveIntent.putExtra("com.LorroNia.baibuli.extra.KEY", forUri);
                        saveIntent.putExtra("com.LorroNia.baibuli.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
            }

            // Updates only the progress notification; the map and pendingUrls are untouched.
            // Missing byte counts default to 0.
            if ("com.LorroNia.baibuli.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String forUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
                if ((null != forUri && forUri.length() > 0)
                        && (isCurrentFile || cache.isDownloaded(forUri))) {

                    long progressBytes = intent.getLongExtra("com.LorroNia.baibuli.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.LorroNia.baibuli.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH");

                    String filename = "";

                    // Shows only the last path segment, taken after the final '/' or, failing
                    // that, the final '\'. For example, "/data/x/song.mp3" gives "song.mp3", and a
                    // path with neither separator is shown whole.
                    if (null != toPath) {
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filename = toPath.substring(lastSlash+1);
                        } else {
                            filename = toPath;
                        }
                    }

                    Notification downloading = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's content instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, downloading);
                }
            }

            // The status is set for any accepted event. The count goes down only for a request
            // this service made or one for the current file.
            if ("com.LorroNia.baibuli.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String forUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
                if ((null != forUri && forUri.length() > 0)
                        && (isCurrentFile || cache.isDownloaded(forUri))) {
                    cache.setStatus(forUri, CacheItem.Status.CANCELLED);

                    boolean forMyRequest = isCurrentFile || isPending(forUri);

                    if (forMyRequest) {

                        if (null != pendingUrls) {
                            pendingUrls.remove(forUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }

                        }
                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets ERROR, then sends an ERROR broadcast that carries the downloader's message when
            // there is one. Otherwise broadcastError sends one with an empty FILE extra.
            if ("com.LorroNia.baibuli.FileDownloader.broadcast.ERROR".equals(action)) {
                String forUri = intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI");
                if ((null != forUri && forUri.length() > 0)
                        && (isCurrentFile || cache.isDownloaded(forUri))) {
                    cache.setStatus(forUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.LorroNia.baibuli.extra.ERROR_MESSAGE");
                    if (null != errorMessage && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.LorroNia.baibuli.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.LorroNia.baibuli.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.LorroNia.baibuli.extra.FILE", forUri);

                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // Same release path as the other outcomes: forget the URI, count down, and on
                    // reaching zero save changes and leave foreground mode.
                    boolean forMyRequest = isCurrentFile || isPending(forUri);

                    if (forMyRequest) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(forUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Results that do not name the save in flight are ignored. Each outcome clears savingFilename
     * before running any deferred load, because otherwise startLoading would see the same name
     * still being saved and defer the load again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String toFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                if (null != toFilename && toFilename.equals(savingFilename)) {
                    // Only a successful save advances lastSavedTime, and only to the moment the
                    // save started, so edits made during the save remain unsaved.
                    lastSavedTime = savingStartTime;

                    // send broadcast directly here
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.LorroNia.baibuli.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.LorroNia.baibuli.extra.FILENAME", toFilename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (null != pendingLoadFilename && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            } else if ("com.LorroNia.baibuli.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                if (null != forFilename && forFilename.equals(savingFilename)) {
                    // A cancelled save is reported with the same CANCELLED broadcast used for
                    // cancelled loads. lastSavedTime does not move, so the changes still count as
                    // unsaved.
                    broadcastLoadCancelled(forFilename);
                    savingFilename = "";

                    if (null != pendingLoadFilename && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.LorroNia.baibuli.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                if (null != forFilename && forFilename.equals(savingFilename)) {
                    // A failed save does not touch lastSavedTime, so the next saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFilename = "";

                    if (null != pendingLoadFilename && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Handles results from the updater, which records downloads made for cache files other than
     * the current one. Whether the request was counted is decided by isPending alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromKey = intent.getStringExtra("com.LorroNia.baibuli.extra.KEY");
                if (null != fromKey && fromKey.length() > 0) {

                    String fromPath = intent.getStringExtra("com.LorroNia.baibuli.extra.PATH");

                    // The autoplay intent forwarded with the downloader's extras is fired here,
                    // once the download has been recorded in its own cache file.
                    if (intent.getBooleanExtra("com.LorroNia.baibuli.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.LorroNia.baibuli.extra.AUTOPLAY_INTENT");

                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // The DOWNLOADED broadcast goes out either way. Only a URI this service
                    // requested also releases its place in downloadCount.
                    boolean forMyRequest = isPending(fromKey);

                    if (forMyRequest) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromKey, fromPath);

                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromKey, fromPath);

                    }
                }

            } else if ("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromKey = intent.getStringExtra("com.LorroNia.baibuli.extra.KEY");
                if (null != fromKey && fromKey.length() > 0) {

                    boolean forMyRequest = isPending(fromKey);

                    if (forMyRequest) {

                        if (null != pendingUrls) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.LorroNia.baibuli.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromKey = intent.getStringExtra("com.LorroNia.baibuli.extra.KEY");
                if (null != fromKey && fromKey.length() > 0) {

                    boolean forMyRequest = isPending(fromKey);

                    if (forMyRequest) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;

                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, another file's map is folded
     * into the current cache and that file is removed. Without it, a loaded file becomes the
     * current map, but only if it is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.LorroNia.baibuli.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String toFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                if (null != toFilename && toFilename.length() > 0) {

                    if (intent.getBooleanExtra("com.LorroNia.baibuli.extra.MERGE_AND_DELETE", false)) {
                        if (null != toFilename && toFilename.length() > 0) {
                            // A merge into itself is skipped. The merge acts only if a map is
                            // registered under the loaded name.
                            if (!toFilename.equals(currentFilename)) {
                                AudioCacheMap newMap = findMap(toFilename);

                                if (null != newMap) {
                                    if (null != newMap) {
                                        // The loaded map takes over as the current cache. It gets
                                        // this service's listeners, receives the current map's
                                        // entries through mergeFrom, and is registered under the
                                        // current filename, not under its own.
                                        newMap.deleteListener = removalListener;
                                        newMap.statusChangeListener = internalListener;
                                        if (newMap != cache && null != cache) {
                                            newMap.mergeFrom(cache);
                                        }
                                        cache = newMap;
                                        registerMap(currentFilename, cache);
                                    }

                                    File oldFile = getFileStreamPath(toFilename);

                                    String path = oldFile.getAbsolutePath();

                                    if (oldFile.exists()) {
                                        // The file is deleted in the background and its outcome is
                                        // ignored. The data already lives on in the current map.
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onDeleteComplete(boolean success) {
                                                    }
                                                }
                                        );
                                        task.execute(path);
                                    }
                                    // Marking the file as not found makes loadAndMerge skip it
                                    // from now on. Its registry entry is dropped so the old map
                                    // can no longer be found by that name.
                                    markNotFound(AudioCacheService.this, toFilename);

                                    if (null != toFilename && toFilename.length() > 0) {
                                        if (null != cacheMaps) {
                                            cacheMaps.remove(toFilename);
                                        }
                                    }

                                    // The merge changes the current cache, so it is stamped as
                                    // modified and the next saveIfChanged writes it out.
                                    lastModifiedTime = (new Date()).getTime();

                                    broadcastLoaded(toFilename);
                                }
                            }
                        }

                    } else {
                        // A load that finishes after the service has switched to another file is
                        // ignored, apart from clearing loadingFilename. switchToCache runs while
                        // loadingFilename still holds this name, so if no map is registered, its
                        // startLoading call returns early instead of starting the same load again.
                        if (toFilename.equals(currentFilename)) {
                            switchToCache(toFilename, true);
                            if (toFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastModifiedTime = (new Date()).getTime();

                            broadcastLoaded(toFilename);
                        }
                        if (toFilename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.LorroNia.baibuli.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                if (null != forFilename && forFilename.equals(loadingFilename)) {
                    broadcastLoadCancelled(forFilename);
                    loadingFilename = "";
                }

            } else if ("com.LorroNia.baibuli.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                // In merge mode, a missing file is remembered so it is not requested again. In
                // normal mode, it is reported as an error for the load in flight.
                if (intent.getBooleanExtra("com.LorroNia.baibuli.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, forFilename);
                } else {
                    if (null != forFilename && forFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.LorroNia.baibuli.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String forFilename = intent.getStringExtra("com.LorroNia.baibuli.extra.FILENAME");
                // Errors from merge-mode loads are ignored and never marked as not found, so
                // loadAndMerge may try that file again.
                if (!intent.getBooleanExtra("com.LorroNia.baibuli.extra.MERGE_AND_DELETE", false)) {
                    if (null != forFilename && forFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Records the flag in the private preferences named after this class, under "notfound_" plus
     * the filename. apply writes asynchronously. The method is static, so any Context can use it.
     */
    private static void markNotFound(Context context, String filename) {
        if (null == filename || 0 == filename.length()) return;

        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (null == prefs) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;

        editor.putBoolean("notfound_" + String.valueOf(filename), true);

        editor.apply();
    }

    /**
     * Empty names are ignored. A null map removes the entry, and any other map replaces the one
     * already registered under that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (null == filename || 0 == filename.length()) {
            return;
        }

        if (null == cacheMaps) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (null == cacheMaps) {
            return;
        }

        if (null != map) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (null == filename || 0 == filename.length() || null == cacheMaps) {
            return null;
        }

        AudioCacheMap out = cacheMaps.get(filename);

        return out;
    }

    /**
     * The filename must be non-null. The request is skipped when the name is empty, is marked as
     * not found, or is the current file. Otherwise the loader is started in merge mode and its
     * result is handled by AudioCacheLoaderReceiver.
     */
    final public void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;
        boolean wasNotFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (null != prefs) {
                wasNotFound = prefs.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }

        if (wasNotFound) return;

        if (filename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.LorroNia.baibuli.extra.FILENAME", filename);
        intent.putExtra("com.LorroNia.baibuli.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * A registered map is reused: it receives this service's listeners and, when asked, the
     * entries of the map being left. Without one, a fresh empty map is registered and a load is
     * started, and inheritOldValues has no effect. currentFilename changes last, so a later LOADED
     * result for this name matches it.
     */
    private void switchToCache(String filename, boolean inheritOldValues) {
        AudioCacheMap map = findMap(filename);

        if (null == map) {
            cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
            cache.statusChangeListener = internalListener;

            registerMap(filename, cache);

            startLoading(filename);
        } else {
            map.deleteListener = removalListener;
            map.statusChangeListener = internalListener;
            if (inheritOldValues && null != cache && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        currentFilename = filename;
    }

    /**
     * The filename must be non-null, and switching to the current name does nothing. A named
     * current file is registered and saved before the switch. An unnamed one has its entries
     * carried into the target map, provided a map is already registered for that name.
     */
    final public void changeCache(String filename) {
        if (filename.length() <= 0) return;

        if (null != cache) {

            if (filename.equals(currentFilename)) {
                return;
            }

            boolean inheritOldValues = false;

            if (null != currentFilename && currentFilename.length() > 0) {
                // save it in our in-memory cache map immediately
                registerMap(currentFilename, cache);
                // and start this other process to save that to disk in the background, too
                saveCache(currentFilename);
            } else {
                inheritOldValues = true;
            }

            switchToCache(filename, inheritOldValues);
        } else {
            switchToCache(filename, false);
        }

    }

    /**
     * True while the last change happened after the start of the last successful save. Both start
     * at 0, so a new instance reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    private void addPendingUrl(String url) {
        // Created on first use. ArraySet ignores a URI that is already present.
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(final String url) {
        // False for a null URI or when nothing is pending.
        if (null == pendingUrls || null == url) return false;
        return pendingUrls.contains(url);
    }

    /**
     * Same result as enqueueDownload with no overwrite, no autoplay and no autoplay intent.
     */
    final public boolean download(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Content text and progress set by earlier callers remain on the shared
     * builder until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already pending, without counting it a second time. Otherwise the
     * foreground notification is shown before any checks, so each early exit calls
     * finishEarlyRequest to undo that count. It returns false for a missing cache or URI or when
     * no network is available, and true when a cached file already exists or the download has
     * started.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        Notification downloading = getNotificationBuilder()
                .setContentText("")
                .build();


        showForegroundNotification(downloading);

        if (null == cache || null == fromUri || fromUri.length() <= 0) {
            finishEarlyRequest();
            return false;
        }

        // Unless overwrite is set, a cached entry whose file still exists is reported as READY and
        // ALREADY_IN_CACHE without downloading. If the file is gone, the download goes ahead.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            File f = new File(path);
            if (f.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);

                broadcastAlreadyCached(fromUri, path);

                finishEarlyRequest();
                return true;
            }
        }

        if (!NetworkChecker.isAvailable()) {
            finishEarlyRequest();
            return false;
        }

        // QUEUED is set before the temp path is assigned, and both happen before the downloader
        // starts, so cancelDownload can act on the item straight away.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        File dir = new File(cache.getDirectory());
        // An existing directory is fine here; the result of mkdirs is not checked.
        dir.mkdirs();

        String tempPath = cache.createTempPath(fromUri);
        cache.setPath(fromUri, tempPath);

        Intent intent = new Intent(this, com.LorroNia.baibuli.FileDownloader.class);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorroNia.baibuli.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.LorroNia.baibuli.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.LorroNia.baibuli.extra.AUTOPLAY", autoplay);
        // The downloader's results carry this filename, which FileDownloaderReceiver compares with
        // currentFilename to decide whose download it is.
        intent.putExtra("com.LorroNia.baibuli.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.LorroNia.baibuli.extra.TIMESTAMP", (new Date()).getTime());

        if (null != autoplayIntent) {
            intent.putExtra("com.LorroNia.baibuli.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.LorroNia.baibuli.extra.OVERWRITE", false);

        ArrayList<String> badMimeTypes = new ArrayList<>();
        // put in a list of known unacceptable MIME types so we can fail quickly
        badMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.LorroNia.baibuli.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        startService(intent);

        // Marking the URI as pending lets its result count down downloadCount even if the cache
        // has switched to another file by then.
        addPendingUrl(fromUri);

        return true;
    }

    /**
     * Counts down a request that ended before any download was asked for, as a completion would.
     */
    private void finishEarlyRequest() {
        downloadCount--;
        // The clamp keeps extra decrements from going negative. For example, a count of 1 becomes
        // 0, which saves changes and leaves foreground mode, and a count of 0 becomes -1 and is
        // reset to 0.
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a CANCELLED
     * broadcast, which FileDownloaderReceiver handles.
     */
    final public void cancelDownload(String fromUri) {
        if (null == cache || null == fromUri || fromUri.length() <= 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.LorroNia.baibuli.FileDownloader.action.CANCEL", null, getApplicationContext(), com.LorroNia.baibuli.FileDownloader.class);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorroNia.baibuli.extra.TIMESTAMP", (new Date()).getTime());
        intent.putExtra("com.LorroNia.baibuli.extra.AUDIO_CACHE_FILENAME", currentFilename);

        startService(intent);
    }

    /**
     * Returns false without a cache, without a key, when no network is available, or when the key
     * is not cached. It returns true once a cached key is handled, even if its path is empty.
     */
    final public boolean deleteCachedFile(final String key) {

        // Ensure the cache exists
        if (null == cache || null == key || key.length() <= 0) {
            return false;
        }

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        if (cache.isCached(key)) {
            final String path = cache.getPath(key);

            if (null != path && path.length() > 0) {
                File f = new File(path);

                if (f.exists()) {
                    // Deletion runs in the background. The callback reads the cache field when it
                    // runs, so it updates whichever map is current at that moment, and it
                    // broadcasts the result.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteComplete(boolean success) {
                                    if (success) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    // A file that is already gone is reset to READY at once, with no DELETED
                    // broadcast.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This accessor and the ones below return empty defaults, or do nothing, when cache is null,
     * which is the case after onDestroy.
     */
    final public String getCacheDirectory() {
        if (null != cache) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    final public CacheItem getCacheItem(String forKey) {
        if (null != cache) {
            return cache.getItem(forKey);
        } else {
            // Falls back to CacheItem.empty() instead of null when there is no map.
            return CacheItem.empty();
        }
    }

    final public boolean isDownloaded(String forKey) {
        if (null != cache) {
            return cache.isDownloaded(forKey);
        } else {
            return false;
        }
    }

    final public boolean isInCache(String forKey) {
        if (null != cache) {
            return cache.isCached(forKey);
        } else {
            return false;
        }
    }

    /**
     * The setters below change the current map only. Any status change among them passes through
     * internalListener, which stamps lastModifiedTime and broadcasts it.
     */
    public final void setItemFlag(String forKey, boolean value) {
        if (null != cache) {
            cache.setFlag(forKey, value);
        }
    }

    public final void setItemProgress(String forKey, int progress) {
        if (null != cache) {
            cache.setProgress(forKey, progress);
        }
    }

    public final void setItemStatus(String forKey, CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(forKey, status);
        }
    }

    public final void setItemStatusWithProgress(String forKey, int progress, CacheItem.Status status) {
        if (null != cache) {
            cache.setStatusWithProgress(forKey, progress, status);
        }
    }

    public final String getItemPath(String forKey) {
        if (null != cache) {
            return cache.getPath(forKey);
        } else {
            return "";
        }
    }

    public final String getItemTempPath(String forKey) {
        if (null != cache) {
            return cache.getTempPath(forKey);
        } else {
            return "";
        }
    }

    /**
     * Every AudioCache broadcast is sent locally with CATEGORY_DEFAULT and carries the URI in
     * FROM_URI and the path in TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorroNia.baibuli.extra.TO_PATH", toPath);


        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorroNia.baibuli.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when enqueueDownload finds an existing file, so listeners can
     * tell a reuse from a new download.
     */
    private void broadcastAlreadyCached(final String fromUri, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", fromUri);
        intent.putExtra("com.LorroNia.baibuli.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String forFilename) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FILENAME", forFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves as well as cancelled loads. The FILENAME extra is the only thing
     * that tells them apart.
     */
    final void broadcastLoadCancelled(String forFilename) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FILENAME", forFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.FROM_URI", key);
        intent.putExtra("com.LorroNia.baibuli.extra.TO_PATH", path);


        localBroadcastManager.sendBroadcast(intent);
    }

    // For cases where an error occurs without a filename, prefer this over making a dummy filename
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // An empty FILE extra is sent so listeners reading FILE get an empty string rather than
        // null.
        intent.putExtra("com.LorroNia.baibuli.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The callers shown here pass an item key as filename, and it goes into the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction("com.LorroNia.baibuli.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LorroNia.baibuli.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LorroNia.baibuli.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The size given to every map this service creates. It is static so the constructor can use it
     * before onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
