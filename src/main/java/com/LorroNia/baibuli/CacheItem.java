package com.LorroNia.baibuli;

/**
 * One entry of an AudioCacheMap: the downloaded file of one URI, with its download status.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    String key;
    String path = "";
    String tempPath = "";
    /** True while the downloaded file is there. */
    boolean flag;
    int progress;
    Status status = Status.READY;

    CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem other) {
        key = other.key;
        path = other.path;
        tempPath = other.tempPath;
        flag = other.flag;
        progress = other.progress;
        status = other.status;
    }

    /**
     * A fresh item that stands for none.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
