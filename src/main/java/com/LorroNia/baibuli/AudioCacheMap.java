package com.LorroNia.baibuli;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items keyed by URI, in least recently used order. It holds at most size items;
 * the least recently used one is then dropped, its file deleted and the outcome told to
 * deleteListener. Every status set is told to statusChangeListener.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for no map: it keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheStatusNotifier.StatusChangeListener statusChangeListener;
    volatile DeleteResultListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.flag;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? null : item.status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        updateStatus(key, null, status);
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        updateStatus(key, progress, status);
    }

    public synchronized void setFlag(String key, boolean value) {
        CacheItem item = edit(key);
        if (item != null) {
            item.flag = value;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? "" : item.path;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = edit(key);
        if (item != null && path != null) {
            item.path = path;
        }
    }

    /**
     * A new path in getDirectory() for the key's file, keeping the URI's extension; it is also
     * recorded as the item's temporary path. Nothing is created.
     */
    public synchronized String createTempPath(String key) {
        String name = key == null ? "" : key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
        String path = new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
        CacheItem item = edit(key);
        if (item != null) {
            item.tempPath = path;
        }
        return path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? "" : item.tempPath;
    }

    /**
     * Where cached files are kept: the process's temporary directory, which Android sets to the
     * app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A copy of the key's item, or an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    /**
     * Copies every item of other into this map; other's items win.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                put(item);
            }
        }
    }

    /**
     * The items as JSON, for AudioCacheSaver and AudioCacheUpdater.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path)
                    .put("tempPath", item.tempPath).put("flag", item.flag)
                    .put("progress", item.progress).put("status", item.status.name()));
        }
        return array.toString();
    }

    /**
     * A map of the default size holding the items that toJson wrote.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.path = object.optString("path");
            item.tempPath = object.optString("tempPath");
            item.flag = object.optBoolean("flag");
            item.progress = object.optInt("progress");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            map.put(item);
        }
        return map;
    }

    /** The key's item, created if it is new; null for a null key or the EMPTY map. */
    private CacheItem edit(String key) {
        if (key == null || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            CacheItem dropped = eldest.next().getValue();
            eldest.remove();
            delete(dropped);
        }
    }

    private void delete(final CacheItem dropped) {
        if (dropped.path.length() == 0 || !new File(dropped.path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteComplete(boolean success) {
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(dropped.key, dropped.path, success);
                }
            }
        }).execute(dropped.path);
    }

    /** Sets the status, and the progress unless it is null, then tells statusChangeListener. */
    private void updateStatus(String key, Integer progress, CacheItem.Status status) {
        if (status == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = edit(key);
            if (item == null) {
                return;
            }
            if (progress != null) {
                item.progress = progress;
            }
            item.status = status;
        }
        CacheStatusNotifier.StatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
