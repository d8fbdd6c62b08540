/*
 * Keeps an in-memory map of audio cache items, keyed by source URI, and coordinates the helper
 * services that download, save, load and update that map. Callers use the controller methods or
 * start the service with action intents. Work goes out to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater as service intents. Their results come back as local
 * broadcasts, which four inner receivers turn into item status changes and AudioCache.broadcast.*
 * broadcasts of this service's own. The current map and its file name, a static registry of maps
 * by file name, the in-flight save and load names, and a count of foreground downloads are shared
 * by all of these paths. onCreate must run first, because every notify method and receiver uses
 * localBroadcastManager.
 */
package com.brisafen.terlengkap2020mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheController method delegates to the current cacheMap. When cacheMap is null, which
 * it is after onDestroy, a method does nothing or returns a neutral default: an empty item, false,
 * or an empty string.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * A static registry of cache maps by file name, reachable through registerCacheMap and
     * getCacheMap without a service instance. It stays null until the first registration, so every
     * reader checks for null before using it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Given to every map this service creates or adopts. It turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast with a formatted message whose FILE extra
     * holds the source URI.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                notifyDeleted(fromUri, toPath);
            else
                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Built during field initialisation with the default size of 1024. No status listener is
     * attached here, because statusListener is declared further down and is still null at this
     * point; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Stays empty until activateCacheFile sets it. With an empty name, the save and load actions
     * that carry no FILENAME extra reach startSaver or loadCacheFile with an empty name, and both
     * ignore it.
     */
    String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSaver will not start a second save for the same name.
     * AudioCacheSaverReceiver accepts only outcomes for this name and then resets it to empty.
     */
    private String savingFileName;
    /**
     * A load waiting for the current save to report back. Each saver outcome (SAVED, CANCELLED or
     * ERROR) starts it and then clears it.
     */
    private String pendingLoadFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. loadCacheFile skips a repeat start for the same name, and the
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR outcomes against it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock time of the last item status change or completed load. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time at which a matching SAVED broadcast was received, not the time the saver started.
     */
    private long lastSaveTime;
    /**
     * Foreground reference count. Every download() call that is not already pending adds one. A
     * terminal downloader or updater broadcast for a current or pending item removes one. The
     * count is clamped at zero, and reaching zero triggers saveCacheIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Source URIs still waiting for a terminal broadcast. The set is created lazily and reset to
     * null when its last entry is removed, so isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * A single builder shared by the initial foreground notification and every progress update.
     * Text and progress set on it carry over into the next build unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The size argument passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Records a boolean "notfound_" + fileName = true in the private "AudioCacheService"
     * preferences. A null or empty name writes nothing, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, so the same call both registers and unregisters.
     * A null or empty name is ignored and does not create the registry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(fileName);

        return map;
    }

    /**
     * Increments activeDownloads together with each startForeground call, so the count matches the
     * foreground entries that download() later balances. The notification id is the same one used
     * for progress updates, so later notify calls replace this notification.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, so that
     * getCacheMap(fileName) returns it while the saver runs. A save for a name already being saved
     * is skipped, not queued. Example: startSaver("a", m) twice before SAVED starts only one
     * saver.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 && cacheMap != null) {

            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                AudioCacheService.registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Only saves the current map under currentFileName, and only when a status change happened
     * after the last recorded save.
     */
    private void saveCacheIfChanged() {

        if (hasUnsavedChanges())
            startSaver(currentFileName, cacheMap);
    }

    /**
     * Saves the current map under whatever name is given, even one that differs from
     * currentFileName, and without checking for changes.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Sent when download() finds the file already on disk, so listeners get a path without any
     * download starting.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, which lets listeners tell it apart from
     * notifyErrorMessage.
     */
    final void notifyError() {

        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds whatever the caller passes. The download and delete paths pass the source URI,
     * not a cache file name.
     */
    final void notifyErrorMessage(String fileName, String errorMessage) {

        Intent intent = new Intent();

        intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and lazily, on the "audio_cache" channel that onCreate creates on Android O and
     * later. It is ongoing and alerts only once, so repeated progress updates replace the
     * notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. A repeat request for
     * the name already loading is ignored. If the requested name was the deferred
     * pendingLoadFileName, that deferral is cleared because the load has now started.
     */
    final void loadCacheFile(String fileName) {

        if (fileName != null && fileName.length() > 0) {

            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Switches the current map to the one for fileName. With no registered map, a fresh empty map
     * becomes current and is registered, and a load is started to fill it; the previous current
     * map is not merged in that case. With a registered map, its listeners are rewired to this
     * service and, if mergeCurrent is set, the previous current map is merged into it. Example:
     * current A, registered B for "y", activateCacheFile("y", true) gives B.mergeFrom(A), current
     * B, currentFileName "y".
     */
    final void activateCacheFile(String fileName, boolean mergeCurrent) {

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            // The new map becomes current before the load starts, so status changes made while it
            // loads go to this map.
            this.cacheMap = cacheMap;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            loadCacheFile(fileName);
        } else {

            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if (mergeCurrent) {

                // Skips merging a map into itself and skips merging when no map is current.
                if (this.cacheMap != null && cacheMap != this.cacheMap)
                    cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Example: lastChangeTime 1000 and lastSaveTime 900 give true; after a SAVED received at 1200
     * it is false. Both start at 0, so a new service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. Adding a URI that is already tracked changes nothing.
     */
    private void trackPendingDownload(String fromUri) {

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPendingDownload(String fromUri) {

        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Every item status change stamps lastChangeTime, which marks the map as needing a save. It
     * then broadcasts STATUS_CHANGE with the status name and the key, and only after that forwards
     * the change to externalStatusListener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Set intent action
            Intent intent = new Intent();

            intent.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.STATUS", status.name());
            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };
    /**
     * Skipped when null. It receives the change after the local broadcast has gone out.
     */
    private AudioCacheController.StatusListener externalStatusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {

        // localBroadcastManager is obtained before any receiver is registered, because
        // registration and all notify methods depend on it.
        super.onCreate();

        // Broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Cache maps
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

        // Attached here because the field initialiser built the map while statusListener was still
        // null.
        cacheMap.statusListener = statusListener;

        // File downloader broadcast receiver
        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Cache saver service broadcast receiver
        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Resets the in-flight save name so that the first startSaver for any name proceeds.
            savingFileName = "";
        }

        // Cache loader service broadcast receiver
        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Resets the in-flight load name so that the first loadCacheFile for any name
            // proceeds.
            loadingFileName = "";
        }

        // Cache updater broadcast receiver
        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        // File downloader broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Cache saver service broadcast receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Cache loader service broadcast receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Cache updater broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Cache maps
        saveCacheIfChanged();

        // Detaches both listeners, because the map may stay reachable through the static registry
        // after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action. Every path returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.START")) {

            // Nothing to do
        } else if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.SAVE_CACHE")) {

            // Save the cache map, optionally only if it has changed
            String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

            // If none was specified use the current cache file
            if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED, the request returns early when no status change happened after
            // the last SAVED was received.
            if (intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.ONLY_IF_CHANGED", false))
                if (!hasUnsavedChanges())
                    return START_NOT_STICKY;

            saveCache(fileName);
        } else if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.LOAD_CACHE")) {

            // Load the cache map
            String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

            // If none was specified use the current cache file
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            // Uses the same fallback to currentFileName as saving. A name already loading is
            // ignored inside loadCacheFile.
            loadCacheFile(fileName);
        } else if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.DOWNLOAD")) {

            // Download file
            download(intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.SET_ITEM")) ;
        else if (action.equals("com.brisafen.terlengkap2020mp3.AudioCache.action.DELETE")) {

            // Delete file
            delete(intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI"));
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /*
        AudioCacheController
    */
    @Override
    public final void setItemValue(String key, int value) {

        // Like the other setters below, this is silently ignored once onDestroy has cleared
        // cacheMap.
        if (cacheMap != null)
            cacheMap.setItemValue(key, value);
    }

    @Override
    public final void setItemValue(String key, int value, CacheItem.CacheStatus status) {

        if (cacheMap != null)
            cacheMap.setItemValue(key, value, status);
    }

    @Override
    public final void setItemFlag(String key, boolean value) {

        if (cacheMap != null)
            cacheMap.setItemFlag(key, value);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus value) {

        if (cacheMap != null)
            cacheMap.setItemStatus(key, value);
    }

    @Override
    public final boolean download(String fromUri) {
        // Same as a download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when the
     * downloader was started. Returns false for no map, an empty URI, or no connectivity. Every
     * call that is not already pending enters foreground and increments activeDownloads first, and
     * leaves them again when it starts no download.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        boolean result = false;

        // An already pending URI returns true without touching the foreground count, so a second
        // request for the same URI adds no second count.
        if (isPendingDownload(fromUri)) {
            result = true;
        } else {

            // Clears the content text so a file name from an earlier progress update does not show
            // before the new download reports progress.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

            if (cacheMap != null) {

                if (fromUri != null && fromUri.length() > 0) {
                    // Check if there already is a file for this item
                    if ((!overwrite) && cacheMap.hasFile(fromUri)) {
                        String filePath = cacheMap.getFilePath(fromUri);
                        File file = new File(filePath);

                        if (file.exists()) {
                            // Marks the item READY, reports its existing path, and never contacts
                            // the network.
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                            notifyAlreadyInCache(fromUri, filePath);
                            result = true;
                        }
                    }

                    if (!result) {

                        // Only do this check if the item was not completed above
                        if (ConnectivityUtil.isConnected()) {
                            // Mark item as queued
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                            // Make sure the cache directory exists and any containing folders
                            File dir = new File(cacheMap.getDirectory());

                            // The result of mkdirs is not checked; it also returns false when the
                            // directory already exists.
                            dir.mkdirs();
                            // Allocate the path of the cached file
                            String toPath = cacheMap.allocatePath(fromUri);

                            cacheMap.setItemPath(fromUri, toPath);

                            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI", fromUri);
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY", autoPlay);
                            // Tags the download with the name of the current map at start time.
                            // FileDownloaderReceiver compares this tag with currentFileName to
                            // tell whether a reply belongs to the current map, even if the current
                            // map has changed since.
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.TIMESTAMP", System.currentTimeMillis());

                            if (autoPlayIntent != null)
                                intent.putExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            // The downloader is always sent false here. The overwrite argument
                            // only decides whether the existing-file check above is skipped.
                            intent.putExtra("com.brisafen.terlengkap2020mp3.extra.OVERWRITE", false);

                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                            unacceptableMimeTypes.add("text/html");
                            intent.putStringArrayListExtra("com.brisafen.terlengkap2020mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(intent);
                            // The URI is tracked only after the downloader has been started. The
                            // check below relies on this to tell whether a reply will come.
                            trackPendingDownload(fromUri);
                            result = true;
                        }
                    }
                }
            }

            // No reply will come for a call that started no download.
            if (!isPendingDownload(fromUri)) {
                // Example: with no other downloads, an offline call raises the count from 0 to 1
                // and then lowers it back to 0, removing the notification. With two downloads
                // running it goes 2 → 3 → 2 and the service stays in the foreground.
                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    @Override
    public final boolean delete(final String key) {

        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0) {

            if (ConnectivityUtil.isConnected()) {

                if (cacheMap.hasFile(key)) {
                    final String toPath = cacheMap.getFilePath(key);

                    if (toPath != null && toPath.length() > 0) {

                        File file = new File(toPath);

                        if (file.exists()) {
                            final String fromUri = key;
                            // The file is deleted asynchronously. The callback reads the cacheMap
                            // field when it runs, so it updates whichever map is current at that
                            // moment.
                            FileDeleteTask deleteTask =
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                            if (success) {
                                                // On success the has-file flag is cleared and the
                                                // item goes back to READY before DELETED is
                                                // broadcast.
                                                cacheMap.setItemFlag(fromUri, false);
                                                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                                notifyDeleted(fromUri, toPath);
                                            } else
                                                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    });

                            deleteTask.execute(toPath);
                        } else {
                            // A file that is recorded but missing on disk only has its flag and
                            // status reset; no DELETED broadcast is sent.
                            cacheMap.setItemFlag(key, false);
                            cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public final CacheItem getItem(String key) {

        // Returns CacheItem.empty() instead of null when there is no map.
        CacheItem item;

        if (cacheMap != null)
            item = cacheMap.getItem(key);
        else
            item = CacheItem.empty();

        return item;
    }

    @Override
    public final boolean containsItem(String key) {

        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.containsItem(key);

        return result;
    }

    @Override
    public final boolean hasFile(String key) {

        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.hasFile(key);

        return result;
    }

    @Override
    public final String getCacheDirectory() {

        // Like the path getters below, this returns an empty string instead of null when there is
        // no map.
        String result = "";

        if (cacheMap != null)
            result = cacheMap.getDirectory();

        return result;
    }

    @Override
    public final String getFilePath(String key) {

        String path = "";

        if (cacheMap != null)
            path = cacheMap.getFilePath(key);

        return path;
    }

    @Override
    public final String getTempPath(String key) {

        String path = "";

        if (cacheMap != null)
            path = cacheMap.getTempPath(key);

        return path;
    }

    // Aux
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Receipt time becomes the save time. A status change stamped before this
                    // moment therefore counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify others listeners which cache map save has completed
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // The in-flight name is cleared before the deferred load starts.
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save is reported with CANCELLED and the file name. The deferred
                    // load still runs.
                    notifyCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save is reported as a plain ERROR with no file name. The deferred
                    // load still runs here as well.
                    notifyError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes. In the merge-and-delete mode, a loaded file is folded
     * into the current map and then removed. In the normal mode, a load only counts when it is for
     * the current file, and the loaded map is adopted as current.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // Case 1: cache file is merged with current and then deleted
                    if (intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.MERGE_AND_DELETE", false)) {
                        boolean doNotify = false;

                        if (!fileName.equals(currentFileName)) {
                            // Get the file's cache map if it is in memory
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null)
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);

                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under the current name, not the
                                // loaded one, so the next save of the current file writes the
                                // merged contents.
                                AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                // The file is resolved in the app's private files directory
                                // through getFileStreamPath. The result of the delete is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });

                                    deleteTask.execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                // Remove from collection of monitored map files
                                if (AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);

                                doNotify = true;
                            }
                        }

                        if (doNotify) {
                            // Notify others listeners that cache map load has completed
                            lastChangeTime = System.currentTimeMillis();

                            notifyLoaded(fileName);
                        }

                    } else {

                        // Case 2: cache file is loaded for normal editing and saving
                        if (fileName.equals(currentFileName)) {
                            // Loads for any name other than currentFileName are ignored here.
                            // activateCacheFile adopts the map registered under this name and
                            // merges the previously current map into it when they differ.
                            activateCacheFile(fileName, true);

                            // A finished load also cancels a deferred load of the same name.
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";

                            // Notify others listeners which cache map load has completed
                            lastChangeTime = System.currentTimeMillis();

                            notifyLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");

                // Only the load in flight is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.MERGE_AND_DELETE", false);

                // For a merge-mode load, a missing file is only recorded as not found and no error
                // is broadcast. For a normal load of the in-flight name, a plain ERROR is
                // broadcast.
                if (doMerge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FILENAME");
                boolean doMerge = intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.MERGE_AND_DELETE", false);

                // Errors from merge-mode loads are ignored. Only the normal load in flight is
                // reported as an error.
                if (!doMerge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on
     * because they belonged to another map. KEY holds the source URI and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.PATH");

                    // The autoplay intent is fired before any bookkeeping. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Don't care
                            }
                        }
                    }

                    // For downloads that belong to the current cache map
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        notifyDownloaded(fromUri, toPath);
                        // Save cache maps after items are marked as downloaded!
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else { // For downloads of other cache maps
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.KEY");

                // A cancelled update releases a pending URI and lowers the count, but broadcasts
                // nothing.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Save cache maps after items are marked as cancelled!
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.KEY");

                // An update error releases a pending URI and lowers the count, but broadcasts
                // nothing.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Save cache maps after items are marked as error!
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and outcomes. A reply concerns this service when it is
     * tagged with the current map's name (forCurrent) or when the current map already contains the
     * URI. Replies meeting neither condition are ignored, except that DOWNLOADED replies for other
     * maps are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean forCurrent = false;
            String fileName = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.AUDIO_CACHE_FILENAME");

            // The name was attached by download() when the downloader was started. A reply without
            // it is never treated as for the current map.
            if (fileName != null && fileName.equals(currentFileName))
                forCurrent = true;

            // For both downloads of current and other cache maps
            if ("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH");

                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        trackPendingDownload(fromUri);

                        // Notify listeners of item status change
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.brisafen.terlengkap2020mp3.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // For both downloads of current and other cache maps
            if ("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH");

                        // The has-file flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the file recorded.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brisafen.terlengkap2020mp3.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Don't care
                                }
                            }
                        }

                        // For downloads that belong to the current cache map
                        boolean isPending = forCurrent || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast whether or not this service started the
                        // download.
                        notifyDownloaded(fromUri, toPath);

                        if (isPending) {
                            // Save cache maps after items are marked as downloaded!
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another map's name go to AudioCacheUpdater, carrying
                    // all the downloader's extras plus the AUDIO_CACHE_FILENAME, KEY and PATH that
                    // AudioCacheUpdaterReceiver reads back. If the current map also contains the
                    // URI, both this hand-off and the update above happen.
                    if (!forCurrent) {
                        // For downloads of other cache maps
                        String toPath = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH");

                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.brisafen.terlengkap2020mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.brisafen.terlengkap2020mp3.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.brisafen.terlengkap2020mp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brisafen.terlengkap2020mp3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cacheMap.containsItem(fromUri)) {
                        // Both byte counts default to 0 when missing and are cast to int for the
                        // notification progress bar.
                        long progress = intent.getLongExtra("com.brisafen.terlengkap2020mp3.extra.PROGRESS_BYTES", 0);
                        long progressMax = intent.getLongExtra("com.brisafen.terlengkap2020mp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH");
                        String contentText = "";

                        // Shows only the file name. Example: "/x/y/song.mp3" gives "song.mp3",
                        // "a\\b.mp3" gives "b.mp3", a path with no separator is shown whole, and a
                        // null path gives empty text.
                        if (toPath != null) {
                            int slashIndex = toPath.lastIndexOf('/');

                            if (slashIndex < 0)
                                slashIndex = toPath.lastIndexOf('\\');

                            if (slashIndex >= 0) {
                                slashIndex++;
                                contentText = toPath.substring(slashIndex);
                            } else {
                                contentText = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) progressMax, (int) progress, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cacheMap.containsItem(fromUri)) {

                        // The status changes for any relevant item, but the pending set and the
                        // foreground count change only for current or pending downloads.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (forCurrent || isPendingDownload(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Save cache maps after items are marked as cancelled!
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (forCurrent || cacheMap.containsItem(fromUri)) {
                        // The item is marked ERROR before the error broadcast. The downloader's
                        // message is forwarded with the source URI as FILE when present; otherwise
                        // a plain ERROR is sent.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.brisafen.terlengkap2020mp3.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Notify others of download error with a message
                            notifyErrorMessage(fromUri, errorMessage);
                        } else {
                            // Notify others of download error
                            notifyError();
                        }

                        // As with cancellation, only current or pending downloads are released
                        // from the pending set and lower the foreground count.
                        if (forCurrent || isPendingDownload(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Save cache maps after items are marked as error!
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
