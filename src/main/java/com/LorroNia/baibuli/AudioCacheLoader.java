/*
 * Loads a saved cache map on request: readMap buffers the whole internal file, decodes it as UTF-8
 * and parses it with AudioCacheMap.fromJson, and onHandleIntent registers the result under its
 * filename and reports the outcome as a local broadcast. AudioCacheUpdater reuses readMap for
 * files that have no registered map.
 */
package com.LorroNia.baibuli;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the internal cache file FILENAME into a new map, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The request and the reply use the same extra names, so a receiver reads back exactly what
     * the sender put in.
     */
    private static final String EXTRA_FILENAME = "com.LorroNia.baibuli.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.LorroNia.baibuli.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, readMap(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.LorroNia.baibuli.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged, or false when it is absent; this service neither merges
        // nor deletes.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads a map that AudioCacheSaver wrote; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Example: a 10000-byte file is read as 4096, 4096 and 1808 bytes, and then read
            // returns -1.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding only after buffering keeps a multi-byte character that is split between two
            // chunks intact.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        }
    }
}
