package com.brisafen.terlengkap2020mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the registered one, else the one in its file) and saves that file. Replies
 * SAVED or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Started with startForegroundService, so it enters foreground at once.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        if ("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.KEY");
            String action = "com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.ERROR";

            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                    if (getFileStreamPath(fileName).exists())
                        cacheMap.load(this, fileName);
                }

                cacheMap.setItemPath(key, intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.PATH"));
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cacheMap.save(this, fileName);
                action = "com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Replies ERROR
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(intent));
        }

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
