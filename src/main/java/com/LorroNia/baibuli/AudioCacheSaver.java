package com.LorroNia.baibuli;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the internal file of that
 * name, and answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.LorroNia.baibuli.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    /**
     * The notification a cache service shows while it runs in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the internal file: first to a temporary file, then renamed over it.
     */
    static synchronized void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), filename);
        File temp = new File(context.getFilesDir(), filename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
