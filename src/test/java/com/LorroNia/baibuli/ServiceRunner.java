package com.LorroNia.baibuli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services under Robolectric as Android would: each service is created once, each
 * started intent reaches its onStartCommand, a bound client gets the service's binder, and the
 * main looper runs while the services' own threads work. Also records the app's local broadcasts.
 */
final class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    ServiceRunner() {
        // Each test is a new process: no receiver of an earlier test's services stays registered.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String sender : new String[] {PlaylistManager.getActionPrefix() + "broadcast.",
                "com.LorroNia.baibuli.AudioCache.broadcast."}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                    "LOADED", "SAVED", "CANCELLED", "DELETED"}) {
                filter.addAction(sender + name);
            }
        }
        filter.addAction("com.LorroNia.baibuli.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The running instance of the service, created (and made bindable) on first use. */
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            IBinder binder = service.onBind(new Intent(app, type));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return type.cast(service);
    }

    /** Hands every started intent to its service. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            try {
                get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until the condition holds, for at most 20 seconds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; broadcasts: " + broadcasts + " started: " + started);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until a broadcast ending with the name has come, and returns the last one. */
    Intent awaitBroadcast(String name) {
        waitFor(() -> last(name) != null);
        return last(name);
    }

    Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Robolectric's media shadows stand in for the device's media framework: every file plays, and
     * a downloaded file's tags are those that stubs/audio/tags.properties gives for its name.
     */
    void useStubMedia() throws IOException {
        final Properties tags = new Properties();
        try (InputStream in = new FileInputStream(new File("stubs/audio/tags.properties"))) {
            tags.load(in);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        IntentFilter filter = new IntentFilter("com.LorroNia.baibuli.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.LorroNia.baibuli.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = Uri.parse(intent.getStringExtra("com.LorroNia.baibuli.extra.FROM_URI")).getLastPathSegment();
                String path = intent.getStringExtra("com.LorroNia.baibuli.extra.TO_PATH");
                String[] keys = {"artist", "album", "genre"};
                int[] codes = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        MediaMetadataRetriever.METADATA_KEY_GENRE};
                for (int i = 0; i < keys.length; i++) {
                    String value = tags.getProperty(name + "." + keys[i]);
                    if (value != null) {
                        ShadowMediaMetadataRetriever.addMetadata(path, codes[i], value);
                    }
                }
            }
        }, filter);
    }
}
