/*
 * Acts as the system around the app's services under Robolectric: it keeps one ServiceController
 * per service class, delivers each started intent with a new start id, and destroys a service once
 * its stopSelf names the latest id it got. As a local broadcast receiver it records each intent it
 * gets for the app's broadcast actions. step is the single pump, idling the main looper, starting
 * queued services and stopping finished ones; await and settle call it repeatedly, sleeping 5 ms
 * between calls. Construction starts AudioCacheService, so service and bind work right away.
 */
package com.brisafen.terlengkap2020mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start example: creates the cache service, runs each
 * service the app starts, stops those that stop themselves, and records every local broadcast.
 */
class Host extends BroadcastReceiver {

    static final String PKG = "com.brisafen.terlengkap2020mp3";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; await counts matches through it and settle watches its size.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final boolean print;
    /**
     * Keyed by class, so starting a running service again reuses its controller and calls
     * onStartCommand on the live instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A stopSelf naming an older id leaves the service running, as Android's stopSelf(int) does.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all classes, so ids rise across services; the START in the constructor
     * gets 1.
     */
    private int startId;

    Host(boolean print) {

        this.print = print;

        IntentFilter filter = new IntentFilter();

        // Five senders by eleven names gives 55 actions; other actions are never recorded.
        for (String sender : new String[]{"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"})
            for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "DELETED", "SAVED",
                    "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR", "STATUS_CHANGE"})
                filter.addAction(PKG + "." + sender + ".broadcast." + name);

        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
        start(new Intent(app, AudioCacheService.class).setAction(PKG + ".AudioCache.action.START"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        broadcasts.add(intent);

        if (print) {
            // Drops the package prefix from the action and from each extra key to keep lines
            // short.
            StringBuilder line = new StringBuilder(intent.getAction().substring(PKG.length() + 1));

            if (intent.getExtras() != null)
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.replace(PKG + ".extra.", "")).append('=').append(intent.getExtras().get(key));

            System.out.println(line);
        }
    }

    /**
     * Delivers the intent to its service, creating the service when it isn't running.
     */
    ServiceController<? extends Service> start(Intent intent) {

        try {
            // A class missing from the classpath fails the test through AssertionError.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);

            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }

            lastStartIds.put(type, ++startId);
            return controller.withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    AudioCacheService service() {
        return (AudioCacheService) running.get(AudioCacheService.class).get();
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // The returned binder is cast to LocalBinder, whose getService hands back the instance
        // itself.
        return ((LocalBinder<AudioCacheService>) service().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Runs what is due on the main thread, the services started meanwhile, and stops each service
     * whose stopSelf named its last start. Returns whether anything was started or stopped.
     */
    boolean step() {

        boolean busy = false;
        Intent intent;

        // Runs posted work first, since it may start services or call stopSelf.
        shadowOf(Looper.getMainLooper()).idle();

        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            busy = true;
        }

        // Iterates over a copy because matching services are removed inside the loop.
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            Service service = running.get(type).get();

            // For example, after starts with ids 3 and 5, stopSelf(3) keeps the service and
            // stopSelf(5) destroys it.
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(type)) {
                running.remove(type).destroy();
                busy = true;
            }
        }

        // Runs what the starts and destroys just posted, so callers see their broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /**
     * Steps until the count-th broadcast of the action (given without the package) arrives.
     */
    Intent await(String action, int count) throws InterruptedException {

        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            step();

            int seen = 0;

            // With count 2, the first match is skipped and the second returned; matches are
            // counted again from the start on each pass.
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(PKG + "." + action) && ++seen == count)
                    return intent;
        }

        throw new AssertionError("no " + action + " #" + count + " in " + actions());
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }

    /**
     * Steps until nothing has happened for the given time.
     */
    void settle(long quietMillis) throws InterruptedException {

        long quietSince = System.currentTimeMillis();

        // Any start, stop or new broadcast resets the quiet timer.
        for (int seen = broadcasts.size(); System.currentTimeMillis() - quietSince < quietMillis; Thread.sleep(5)) {

            if (step() || broadcasts.size() != seen) {
                seen = broadcasts.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    List<String> actions() {

        List<String> actions = new ArrayList<>();

        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PKG.length() + 1));

        return actions;
    }

    void stop(Class<? extends Service> type) {
        running.remove(type).destroy();
    }

    /**
     * Stops every service, then runs what they start on the way out.
     */
    void close() {

        // Destroying can start other services from onDestroy; the step loop below runs them until
        // step reports nothing started or stopped.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();

        running.clear();

        while (step())
            ;

        // Unregistered last so that broadcasts sent during shutdown are still recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
