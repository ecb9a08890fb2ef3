package com.LorroNia.baibuli;

/**
 * Something that reports status changes of cache items.
 */
public interface CacheStatusNotifier {
    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
