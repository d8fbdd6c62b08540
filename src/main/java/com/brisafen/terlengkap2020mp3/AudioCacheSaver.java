package com.brisafen.terlengkap2020mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. Replies
 * SAVED or ERROR, carrying the request's extras.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Started with startForegroundService, so it enters foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = "com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {

            try {
                cacheMap.save(this, fileName);
                action = "com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Replies ERROR
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
