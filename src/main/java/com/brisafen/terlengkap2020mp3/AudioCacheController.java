/*
 * Declares what can be done with cached audio items by key: set an item's value, on-disk flag and
 * status, read it back, ask for its paths, and request a download or deletion of its file.
 */
package com.brisafen.terlengkap2020mp3;

import android.app.PendingIntent;

/**
 * What a bound component can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * Receives each status change with the key it was made on.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemValue(String key, int value);

    void setItemValue(String key, int value, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean value);

    void setItemStatus(String key, CacheItem.CacheStatus value);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean hasFile(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getTempPath(String key);
}
