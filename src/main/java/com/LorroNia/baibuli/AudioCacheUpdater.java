/*
 * Marks one key as downloaded and saves it. The map registered for the filename is edited in
 * place; without one, the file is read with AudioCacheLoader.readMap; without a file, a new map of
 * the default size is started. Path, flag and status are then set, and the whole map is written
 * with AudioCacheSaver.writeMap. Because a registered map is edited directly, its
 * statusChangeListener hears the DOWNLOADED status.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH,
 * in its registered map if there is one, and saves that file. Answers SAVED (with the request's
 * extras) or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.LorroNia.baibuli.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // An empty path passes this check; a failed check goes straight to the ERROR reply.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    try {
                        // Only a missing file falls back to a new map; any other read or parse
                        // error gives ERROR, and nothing is written.
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // setPath creates the item if the key is new; in a full map this drops the least
                // recently used item and deletes its file.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.LorroNia.baibuli.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the reply, on ERROR too, so the receiver can tell
        // which key the reply concerns.
        if (intent.getExtras() != null) {
            reply.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
