/*
 * Robolectric tests of AudioCacheService seen through a bound AudioCacheController and its local
 * broadcasts: the notification channel and the load error path on start, item setters and getters
 * with STATUS_CHANGE broadcasts, deletion of an item's file in its three outcomes, and trimming of
 * a registered two-file map in access order.
 */
package com.brisafen.terlengkap2020mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Host host = new Host(false);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Creates an empty file in the app cache directory; the assert fails if it already exists, so
     * each name is used once per test.
     */
    private String makeFile(String name) throws Exception {

        File file = new File(host.app.getCacheDir(), name);

        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    @Test
    public void startCreatesTheChannelAndListens() throws Exception {

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // audio_cache is the channel AudioCacheSaver and AudioCacheUpdater build their
        // notifications on.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        host.step();
        assertTrue(host.broadcasts.isEmpty());

        // A load of a file that isn't there comes back to the service's receiver, which reports ERROR.
        host.start(new Intent(host.app, AudioCacheService.class).setAction(Host.PKG + ".AudioCache.action.LOAD_CACHE")
                .putExtra(Host.PKG + ".extra.FILENAME", "absent"));
        host.await("AudioCache.broadcast.ERROR");
        // The loader's FILE_NOT_FOUND reply comes first and the service's ERROR follows it.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), host.actions());
    }

    @Test
    public void boundControllerKeepsItems() throws Exception {

        AudioCacheController controller = host.bind();

        controller.setItemValue("a", 5);
        controller.setItemFlag("a", true);
        controller.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        // Replaces 5 with 7 and sets the status; the flag set earlier stays true.
        controller.setItemValue("a", 7, CacheItem.CacheStatus.ERROR);
        // Creates b with empty defaults, so it is contained but has no file.
        controller.setItemValue("b", 1);

        CacheItem item = controller.getItem("a");

        assertEquals(7, item.value);
        assertTrue(item.flag);
        assertEquals(CacheItem.CacheStatus.ERROR, item.status);
        assertTrue(controller.containsItem("b"));
        assertFalse(controller.hasFile("b"));
        assertFalse(controller.containsItem("c"));
        // An unknown key reads as an empty READY item without being added, so c stays uncontained.
        assertEquals(CacheItem.CacheStatus.READY, controller.getItem("c").status);
        // Two broadcasts in all, QUEUED then ERROR, with the key in FILE; the value-only setters
        // send none.
        assertEquals(Host.PKG + ".AudioCache.broadcast.STATUS_CHANGE", host.await("AudioCache.broadcast.STATUS_CHANGE", 2).getAction());
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(Host.PKG + ".extra.STATUS"));
        assertEquals("ERROR", host.broadcasts.get(1).getStringExtra(Host.PKG + ".extra.STATUS"));
        assertEquals("a", host.broadcasts.get(1).getStringExtra(Host.PKG + ".extra.FILE"));
        assertTrue(new File(controller.getCacheDirectory()).getParentFile().isDirectory());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {

        AudioCacheController controller = host.bind();
        String path = makeFile("a.mp3");

        controller.setItemValue("a", 1, CacheItem.CacheStatus.DOWNLOADED);
        // Points the item at a real file through the map, as the controller has no path setter.
        host.service().cacheMap.setItemPath("a", path);
        controller.setItemFlag("a", true);
        assertEquals(path, controller.getFilePath("a"));

        host.start(new Intent(host.app, AudioCacheService.class).setAction(Host.PKG + ".AudioCache.action.DELETE")
                .putExtra(Host.PKG + ".extra.FROM_URI", "a"));
        Intent deleted = host.await("AudioCache.broadcast.DELETED");

        // DELETED reports the path of the file it removed in TO_PATH.
        assertEquals(path, deleted.getStringExtra(Host.PKG + ".extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.hasFile("a"));
        assertEquals(CacheItem.CacheStatus.READY, controller.getItem("a").status);

        // A file already gone resets the item at once.
        controller.setItemFlag("a", true);
        controller.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(controller.delete("a"));
        assertFalse(controller.hasFile("a"));
        assertEquals(CacheItem.CacheStatus.READY, controller.getItem("a").status);

        assertFalse(controller.delete(""));
        assertFalse(controller.delete("unknown"));
        // With no active network, delete of an item with a file returns false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.setItemFlag("a", true);
        assertFalse(controller.delete("a"));
    }

    @Test
    public void mapPastItsSizeDeletesTheFileUsedLongestAgo() throws Exception {

        AudioCacheMap small = new AudioCacheMap(2, null);

        // Registered before activateCacheFile, and the assertSame checks show the service adopts
        // this map rather than making its own.
        AudioCacheService.registerCacheMap("small", small);
        host.bind().activateCacheFile("small", false);
        assertSame(small, AudioCacheService.getCacheMap("small"));
        assertSame(small, host.service().cacheMap);

        AudioCacheController controller = host.bind();

        for (String key : new String[]{"a", "b", "c"}) {
            small.setItemPath(key, makeFile(key));

            // Reading a moves it last in access order: after a, b and c got paths the order is b,
            // c, a, and setting c's flag makes it b, a, c, so trim finds b as the eldest item with
            // a file once three files exceed the size of 2.
            if (key.equals("c"))
                controller.getItem("a");

            controller.setItemFlag(key, true);
        }

        Intent deleted = host.await("AudioCache.broadcast.DELETED");

        assertEquals("b", deleted.getStringExtra(Host.PKG + ".extra.FROM_URI"));
        assertFalse(new File(small.getFilePath("b")).exists());
        assertTrue(controller.hasFile("a") && controller.hasFile("c") && !controller.hasFile("b"));
        AudioCacheService.registerCacheMap("small", null);
        assertNull(AudioCacheService.getCacheMap("small"));
    }
}
