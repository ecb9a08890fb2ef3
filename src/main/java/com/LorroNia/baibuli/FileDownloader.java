/*
 * Runs HTTP downloads asked for by start intents, one at a time on a single worker thread, writing
 * each response body to the requested path and reporting through local broadcasts. onStartCommand
 * records each URI with its request time in requested and queues download; a cancel intent marks
 * the URI in cancelled only when that URI was requested at or before the cancel's timestamp.
 * download checks the mark before connecting, after each read and after the read loop, and its
 * finally block clears the mark so it affects only the current run. Every reply copies the
 * request's extras, so receivers can match it to their request.
 */
package com.LorroNia.baibuli;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It reports DOWNLOADING and
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each echoing the request's extras.
 * ACTION_CANCEL stops the queued or running download of FROM_URI requested at or before its
 * TIMESTAMP.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.LorroNia.baibuli.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.LorroNia.baibuli.FileDownloader.broadcast.";
    private static final String EXTRA = "com.LorroNia.baibuli.extra.";
    /**
     * A PROGRESS broadcast goes out once at least this many more bytes have been written since the
     * last one; with full 8192-byte reads of a 204800-byte body that is at 65536, 131072 and
     * 196608, and then once more for 204800 when the download ends.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * A single thread runs downloads in the order they arrive; a request queued behind a running
     * download waits for it to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Requests waiting or running: URI to the time it was requested. */
    private final Map<String, Long> requested = new ConcurrentHashMap<>();
    /** URIs whose queued or running download is cancelled. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent carries no request, so nothing is queued.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request or cancel without TIMESTAMP is stamped with the current time; for a cancel,
        // that covers every request already recorded for the URI.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel applies only while the URI is still recorded and its request is not newer
            // than the cancel: a request at 1000 is cancelled by a cancel at 1000 or later, but
            // not by one at 900.
            Long requestedAt = uri == null ? null : requested.get(uri);
            if (requestedAt != null && requestedAt <= timestamp) {
                cancelled.add(uri);
            }
            return START_NOT_STICKY;
        }
        if (uri != null) {
            // A new request replaces the recorded time and clears an earlier cancel mark, so a
            // cancel aimed at an older request does not stop this one.
            requested.put(uri, timestamp);
            cancelled.remove(uri);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                if (uri != null) {
                    // The two-argument remove drops the entry only if it still holds this
                    // request's time, so a newer request for the same URI that was queued
                    // meanwhile stays recorded and can still be cancelled.
                    requested.remove(uri, timestamp);
                }
                // stopSelf with a start id stops the service only when it is the most recent
                // start, so starts that are still queued keep it running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Missing or empty extras end as ERROR without touching the network or the file.
        if (uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty()) {
            reply("ERROR", request, "No URI or path to download");
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a download cancelled while it was queued sends
            // CANCELLED without making a request.
            if (isCancelled(uri)) {
                reply("CANCELLED", request, null);
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails, e.g. 404 / 100 is 4; the output file has not been
            // opened yet at this point.
            if (code / 100 != 2) {
                reply("ERROR", request, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "text/html; charset=utf-8" becomes "text/html". A missing Content-Type becomes "".
            String mediaType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mediaType)) {
                reply("ERROR", request, "Unacceptable type " + mediaType + " for " + uri);
                return;
            }
            reply("DOWNLOADING", request, null);
            // getContentLengthLong gives -1 when the length is unknown; it is clamped so
            // TOTAL_BYTES is then 0 rather than negative.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel stops the copy on
                    // the next block that arrives; breaking out lets the try-with-resources close
                    // both streams before the file is deleted.
                    if (isCancelled(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        progress(request, done, total);
                    }
                }
            }
            // Reached after a break or after the whole body was read; a cancel that came after the
            // last read still deletes the complete file and reports CANCELLED.
            if (isCancelled(uri)) {
                file.delete();
                reply("CANCELLED", request, null);
                return;
            }
            // The final report carries the exact byte count even when the last stretch was under
            // 64 KiB.
            progress(request, done, total);
            reply("DOWNLOADED", request, null);
        } catch (IOException | RuntimeException e) {
            // Any partly written file is removed; a non-HTTP URL fails the cast with a
            // RuntimeException and ends here too. When the exception has no message, its toString
            // is sent instead.
            file.delete();
            reply("ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs after the early returns inside the try as well, so the mark never outlives this
            // run.
            cancelled.remove(uri);
        }
    }

    private void progress(Intent request, long done, long total) {
        // A copy of the request carries the byte counts, so they are not added to the request that
        // later replies echo.
        reply("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total), null);
    }

    private boolean isCancelled(String uri) {
        return cancelled.contains(uri);
    }

    private void reply(String what, Intent request, String errorMessage) {
        // The action is BROADCAST plus the outcome, e.g. "...broadcast.DOWNLOADED"; since the
        // intent carries CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Echoing all extras is what puts FROM_URI and TO_PATH into every reply.
            reply.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker and drops queued requests, which then send no reply.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
