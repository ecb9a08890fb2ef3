/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves 200 KiB bodies:
 * 404 for names ending in missing.wav, text/html for .html names, audio/wav otherwise, and for
 * names containing "slow" a pause after the first 100 KiB until slowRelease is counted down.
 * ServiceRunner hands out the services, and the tests search its recorded broadcasts and started
 * intents by action suffix and by FILE extra. The tests cover a download followed by a cache hit,
 * failures, cancelling and deleting, saving, loading and merging named cache files, and
 * least-recently-used eviction.
 */
package com.LorroNia.baibuli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Same prefix that FileDownloader puts on its extras keys.
     */
    private static final String X = "com.LorroNia.baibuli.extra.";

    private ServiceRunner runner;
    private HttpServer server;
    /**
     * A single count: the slow response holds back its second half until released; tearDown
     * releases it as well, so the handler thread is not left waiting when a test fails early.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        // Port 0 picks a free loopback port; uri() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[200 * 1024];
            int status = path.endsWith("missing.wav") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // 200 responses declare the full 204800 bytes; -1 sends the 404 with no body.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, 100 * 1024);
                    out.flush();
                    // The first half is flushed before the pause, so the client receives data and
                    // reports DOWNLOADING while the second half is held back.
                    if (path.contains("slow")) {
                        slowRelease.await();
                    }
                    out.write(body, 100 * 1024, 100 * 1024);
                } catch (Exception ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        cache = runner.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Released before the server stops; each name a test uses is registered to null so the
        // next test does not see this test's maps.
        slowRelease.countDown();
        server.stop(0);
        for (String name : new String[] {"a", "b", "c", "d"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    private String uri(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            // Only STATUS_CHANGE broadcasts for this key, in the order they arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(X + "FILE"))) {
                result.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return result;
    }

    @Test
    public void downloadsAServedFileOnceAndThenFindsItInTheCache() {
        // The autoplay intent is handed to the cache; after the download, an ACTION_PLAY start
        // request must show up among the started intents.
        PendingIntent autoplay = PendingIntent.getService(runner.app, 0,
                AudioService.createPlayIntent(runner.app, "autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String uri = uri("tone.wav");
        assertTrue(cache.enqueueDownload(uri, false, true, autoplay));

        Intent downloaded = runner.awaitBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertNotNull(runner.last("DOWNLOADING"));
        // The last PROGRESS carries all 204800 bytes, which the downloader sends once the body is
        // complete.
        assertEquals(200 * 1024, runner.last("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        String path = cache.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(200 * 1024, new File(path).length());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        // The status changes must come in exactly this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        runner.waitFor(() -> runner.started.stream().anyMatch(i -> AudioService.ACTION_PLAY.equals(i.getAction())));

        // A second request for a cached URI is answered with ALREADY_IN_CACHE and the same path,
        // and no foreground notification is recorded.
        assertTrue(cache.enqueueDownload(uri, false, false, null));
        runner.waitFor(() -> runner.last("ALREADY_IN_CACHE") != null);
        assertEquals(path, runner.last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void unacceptableAnswersFailCancelStopsAndDeleteRemovesTheFile() {
        // The .html answer is refused by its media type and missing.wav by its 404; the failed
        // download must leave no file behind.
        cache.enqueueDownload(uri("page.html"), false, false, null);
        runner.waitFor(() -> statuses(uri("page.html")).contains("ERROR"));
        cache.enqueueDownload(uri("missing.wav"), false, false, null);
        runner.waitFor(() -> statuses(uri("missing.wav")).contains("ERROR"));
        assertFalse(new File(cache.getItemPath(uri("missing.wav"))).exists());
        Intent error = runner.last("ERROR");
        assertEquals(uri("missing.wav"), error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));

        String slow = uri("slow.wav");
        cache.enqueueDownload(slow, false, false, null);
        runner.waitFor(() -> statuses(slow).contains("DOWNLOADING"));
        // The server is released only after the cancel, so the download is still in progress when
        // it is cancelled; the partial file must then be gone.
        cache.cancelDownload(slow);
        runner.deliver();
        slowRelease.countDown();
        runner.waitFor(() -> statuses(slow).contains("CANCELLED"));
        assertFalse(new File(cache.getItemPath(slow)).exists());

        String uri = uri("tone.wav");
        cache.enqueueDownload(uri, false, false, null);
        runner.awaitBroadcast("DOWNLOADED");
        String path = cache.getItemPath(uri);
        // A DELETE start intent is answered with DELETED carrying the removed path, and the item
        // stops counting as downloaded.
        runner.app.startService(new Intent("com.LorroNia.baibuli.AudioCache.action.DELETE", null, runner.app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        assertEquals(path, runner.awaitBroadcast("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cacheFilesAreSavedLoadedMergedAndUpdated() throws Exception {
        String uri = uri("tone.wav");
        cache.changeCache("a");
        // There is no file "a" yet: its load ends in an error.
        runner.awaitBroadcast("ERROR");
        cache.enqueueDownload(uri, false, false, null);
        // The download ends with "a" being saved, which the reload below depends on.
        runner.waitFor(() -> runner.last("SAVED") != null && "a".equals(runner.last("SAVED").getStringExtra(X + "FILENAME")));

        // A new process: the saved file is all that is left.
        AudioCacheService.registerMap("a", null);
        // A fresh runner and service that can only know of the download through the saved file
        // "a".
        runner = new ServiceRunner();
        cache = runner.get(AudioCacheService.class);
        cache.changeCache("a");
        runner.awaitBroadcast("LOADED");
        assertTrue(cache.isDownloaded(uri));

        // A separate map holding one READY item is written as file "b"; merging adds that item to
        // the current cache, keeps the earlier download, and ends with file "b" removed.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setStatus("http://elsewhere/b.wav", CacheItem.Status.READY);
        AudioCacheSaver.writeMap(runner.app, "b", other);
        runner.broadcasts.clear();
        cache.loadAndMerge("b");
        runner.waitFor(() -> runner.last("LOADED") != null && !runner.app.getFileStreamPath("b").exists());
        assertTrue(cache.isInCache("http://elsewhere/b.wav"));
        assertTrue(cache.isDownloaded(uri));

        // A download requested for "a" that ends after the switch to "c" is recorded in "a".
        String late = uri("late.wav");
        cache.enqueueDownload(late, false, false, null);
        cache.changeCache("c");
        // The result reaches map "a" although "c" is now current, and "c" must not hold it.
        runner.waitFor(() -> AudioCacheService.findMap("a").isDownloaded(late));
        runner.awaitBroadcast("DOWNLOADED");
        runner.waitFor(() -> {
            try {
                // File "a" is read back until the late download shows up in it; a failed read
                // counts as not yet.
                return AudioCacheLoader.readMap(runner.app, "a").isDownloaded(late);
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(cache.isInCache(late));

        // A file loaded while another is current can be loaded again once it is current.
        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the FILENAME of every LOADED broadcast from AudioCacheLoader; the filter
        // carries CATEGORY_DEFAULT like the test's other filters.
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getStringExtra(X + "FILENAME"));
            }
        }, filter);
        AudioCacheSaver.writeMap(runner.app, "d", other);
        // "d" is loaded while "c" is current; once "d" is current, a LOAD_CACHE without FILENAME
        // must still produce a LOADED for "d".
        runner.app.startService(loadCache().putExtra(X + "FILENAME", "d"));
        runner.waitFor(() -> loaded.contains("d"));
        cache.changeCache("d");
        runner.broadcasts.clear();
        runner.app.startService(loadCache());
        assertEquals("d", runner.awaitBroadcast("LOADED").getStringExtra(X + "FILENAME"));
    }

    private Intent loadCache() {
        return new Intent("com.LorroNia.baibuli.AudioCache.action.LOAD_CACHE", null, runner.app, AudioCacheService.class);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Room for 2 items; the callback records "key success" for each file it deletes.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        String[] keys = {"http://x/1.wav", "http://x/2.wav", "http://x/3.wav"};
        File[] files = new File[3];
        for (int i = 0; i < 2; i++) {
            files[i] = new File(map.createTempPath(keys[i]));
            assertTrue(files[i].createNewFile());
            map.setPath(keys[i], files[i].getPath());
        }
        // Using key 0 makes key 1 the least recently used.
        map.getItem(keys[0]);
        // A third key in a map full at 2 evicts key 1 and deletes its file; the deletion is waited
        // for because it completes asynchronously.
        map.setStatus(keys[2], CacheItem.Status.QUEUED);

        runner.waitFor(() -> !deleted.isEmpty());
        assertEquals(List.of(keys[1] + " true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists());
        assertTrue(map.isCached(keys[0]));
        assertFalse(map.isCached(keys[1]));
    }
}
