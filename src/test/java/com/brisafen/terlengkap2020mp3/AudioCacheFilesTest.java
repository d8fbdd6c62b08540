/*
 * Robolectric tests of the cache file life cycle through a bound AudioCacheService: its active map
 * is saved on a SAVE_CACHE start and again on destroy, read back by a new service, and an older
 * file loaded through AudioCacheLoader with MERGE_AND_DELETE is merged into the active map and
 * then removed.
 */
package com.brisafen.terlengkap2020mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * Not final, since the first test replaces it; tearDown closes whichever host is current.
     */
    private Host host = new Host(false);

    @After
    public void tearDown() {
        host.close();
    }

    private Intent save(boolean onlyIfChanged) {
        return new Intent(host.app, AudioCacheService.class).setAction(Host.PKG + ".AudioCache.action.SAVE_CACHE")
                .putExtra(Host.PKG + ".extra.ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void savedItemsLoadBackInANewService() throws Exception {

        AudioCacheService service = host.bind();

        service.activateCacheFile("songs", false);
        service.setItemValue("a", 3, CacheItem.CacheStatus.DOWNLOADED);
        // The path is set on the map, since the controller has no path setter; the flag follows so
        // a counts as having a file.
        service.cacheMap.setItemPath("a", "/x/a.mp3");
        service.setItemFlag("a", true);
        host.start(save(true));
        assertEquals("songs", host.await("AudioCache.broadcast.SAVED").getStringExtra(Host.PKG + ".extra.FILENAME"));

        // Nothing changed since: no save starts.
        host.settle(20);
        host.start(save(true));
        assertFalse(host.step());

        // Changed again: onDestroy saves.
        service.setItemStatus("b", CacheItem.CacheStatus.ERROR);
        host.close();
        // Unregisters the map so the next service has to read songs from its file rather than
        // reuse the map in memory.
        AudioCacheService.registerCacheMap("songs", null);

        host = new Host(false);
        service = host.bind();
        service.activateCacheFile("songs", false);
        // Set before LOADED arrives; c still holding 9 afterwards shows the loaded items do not
        // replace it.
        service.setItemValue("c", 9);
        assertEquals("songs", host.await("AudioCache.broadcast.LOADED").getStringExtra(Host.PKG + ".extra.FILENAME"));

        CacheItem a = service.getItem("a");

        assertEquals(3, a.value);
        assertTrue(a.flag);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.status);
        assertEquals("/x/a.mp3", a.path);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem("b").status);
        assertEquals(9, service.getItem("c").value);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("songs"));
    }

    @Test
    public void mergingAnOldFileKeepsItsItemsAndDeletesIt() throws Exception {

        AudioCacheMap old = new AudioCacheMap(8, null);

        old.setItemValue("a", 1, CacheItem.CacheStatus.DOWNLOADED);
        old.setItemValue("b", 2);
        // Written straight through AudioCacheMap.save, with no service involved.
        old.save(host.app, "old");

        AudioCacheService service = host.bind();

        service.activateCacheFile("current", false);
        // b is in both maps; b still holding 5 after the merge shows the current map's value is
        // kept.
        service.setItemValue("b", 5);
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.PKG + ".extra.FILENAME", "old")
                .putExtra(Host.PKG + ".extra.MERGE_AND_DELETE", true));
        assertEquals("old", host.await("AudioCache.broadcast.LOADED").getStringExtra(Host.PKG + ".extra.FILENAME"));

        // The old file may still exist when LOADED arrives, so this waits up to 1000 times 10 ms.
        for (int i = 0; i < 1000 && host.app.getFileStreamPath("old").exists(); i++)
            Thread.sleep(10);

        assertFalse(host.app.getFileStreamPath("old").exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("a").status);
        assertEquals(5, service.getItem("b").value);
        assertNull(AudioCacheService.getCacheMap("old"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }
}
