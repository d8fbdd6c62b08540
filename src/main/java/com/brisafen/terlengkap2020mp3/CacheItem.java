package com.brisafen.terlengkap2020mp3;

/**
 * One cached audio item: a value set by the app, a flag telling whether its file is on disk, its
 * status and the path of its file ("" until one is allocated).
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public int value;
    public boolean flag;
    public CacheStatus status;
    public String path;

    public CacheItem(int value, boolean flag, CacheStatus status, String path) {
        this.value = value;
        this.flag = flag;
        this.status = status;
        this.path = path;
    }

    public static CacheItem empty() {
        return new CacheItem(0, false, CacheStatus.READY, "");
    }
}
