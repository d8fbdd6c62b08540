/*
 * Runs one load per start: when the named private file exists it is read into a new map, which is
 * registered for other components to fetch by that name, and the outcome is broadcast locally with
 * the request's extras before the service stops.
 */
package com.brisafen.terlengkap2020mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a cache map and registers it under that name. Replies
 * LOADED, FILE_NOT_FOUND or ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");
        // The reply stays FILE_NOT_FOUND when no private file of that name exists.
        String action = "com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        if (getFileStreamPath(fileName).exists()) {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            try {
                cacheMap.load(this, fileName);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                action = "com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        // Stops only if no later start has arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
