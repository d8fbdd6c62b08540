/*
 * Tests the cache service's downloads against a local HTTP server that serves a seeded 100000-byte
 * body. setUp starts the server on a free loopback port and binds the service through Host. Each
 * test starts downloads by intent or by calling download, then waits for local broadcasts with
 * Host.await and checks item statuses, files on disk, the notification and the request count. The
 * release latch holds "stall" responses after their first 1000 bytes, so a test can observe a
 * download in progress.
 */
package com.brisafen.terlengkap2020mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from an HTTP server on 127.0.0.1 that serves the same body at every path: as HTML
 * for .html, 404 for paths with "missing", and, for paths with "stall", its first bytes at once
 * and the rest once released.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Records broadcasts without printing them; its constructor already starts the service with
     * the START action, so setUp can bind at once.
     */
    private final Host host = new Host(false);
    /**
     * Filled in setUp; downloaded files are compared byte for byte against it, and the
     * notification's progress maximum against its length.
     */
    private final byte[] body = new byte[100000];
    /**
     * Incremented on each request the handler receives. In the first test, second is passed to
     * download twice, yet the total stays at 2; a file already on disk leaves it at 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A count of 1 means a single countDown frees every stalled handler at once; each handler
     * waits at most 10 seconds otherwise.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's pool threads and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {

        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();

            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Chosen by suffix only: /page.html gets text/html, which the service turns into an
            // ERROR whose message mentions text/html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always body.length, even for a 404, so the progress maximum
            // in the notification is 100000.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                // Flushing the first 1000 bytes lets the client report PROGRESS before a stalled
                // handler waits.
                out.flush();

                if (path.contains("stall"))
                    release.await(10, TimeUnit.SECONDS);

                out.write(body, 1000, body.length - 1000);
            } catch (Exception e) {
                // The client went away
            }
        });
        // A cached pool gives each exchange its own thread, so a stalled response does not hold up
        // the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        service = host.bind();
    }

    @After
    public void tearDown() {
        // Opened before the host closes so that stalled handlers finish instead of waiting out
        // their 10 seconds.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void twoFilesDownloadOneAfterTheOther() throws Exception {

        String first = url("/a/stall/song.mp3");
        String second = url("/b/song.mp3");
        // Sent as the autoplay intent; its "play" action is checked among the app's broadcasts at
        // the end.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        service.activateCacheFile("downloads", false);
        host.start(new Intent(host.app, AudioCacheService.class).setAction(Host.PKG + ".AudioCache.action.DOWNLOAD")
                .putExtra(Host.PKG + ".extra.FROM_URI", first)
                .putExtra(Host.PKG + ".extra.AUTOPLAY", true)
                .putExtra(Host.PKG + ".extra.AUTOPLAY_INTENT", play));
        // Both calls return true even though second is already queued; the request count later
        // shows it was fetched once.
        assertTrue(service.download(second));
        assertTrue(service.download(second));

        // The notification shows the file name and the progress.
        host.await("FileDownloader.broadcast.PROGRESS");
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);

        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(body.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem(first).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(second).status);
        // The first download can now finish, after which the queued second one runs.
        release.countDown();

        // The count argument fixes the order: the first DOWNLOADED is for first, the second for
        // second.
        assertEquals(first, host.await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(Host.PKG + ".extra.FROM_URI"));
        assertEquals(second, host.await("AudioCache.broadcast.DOWNLOADED", 2).getStringExtra(Host.PKG + ".extra.FROM_URI"));
        assertNotEquals(service.getFilePath(first), service.getFilePath(second));

        for (String uri : new String[]{first, second}) {
            assertTrue(service.hasFile(uri));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
            assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
            assertFalse(new File(service.getTempPath(uri)).exists());
        }

        assertEquals(2, requests.get());
        assertEquals("audio/*", accept);
        // The first broadcast the app sent is the autoplay PendingIntent, fired after the first
        // download.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The last download saved the cache file and left the foreground.
        host.await("AudioCache.broadcast.SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileOnDiskIsAlreadyInCache() throws Exception {

        String uri = url("/song.mp3");
        File file = new File(host.app.getCacheDir(), "song.mp3");

        assertTrue(file.createNewFile());
        service.cacheMap.setItemPath(uri, file.getAbsolutePath());
        // With a path to an existing file and the flag set, download should find the file instead
        // of fetching it.
        service.setItemFlag(uri, true);
        assertTrue(service.download(uri));

        assertEquals(file.getAbsolutePath(), host.await("AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra(Host.PKG + ".extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Gives any stray request time to arrive before asserting that none was made.
        host.settle(50);
        assertEquals(0, requests.get());
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() throws Exception {

        String page = url("/page.html");

        assertTrue(service.download(page));
        assertTrue(host.await("AudioCache.broadcast.ERROR").getStringExtra(Host.PKG + ".extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        assertTrue(service.download(url("/missing.mp3")));
        assertTrue(host.await("AudioCache.broadcast.ERROR", 2).getStringExtra(Host.PKG + ".extra.ERROR_MESSAGE").contains("404"));

        // An empty URI and, after the active network is cleared, a valid one are both refused with
        // false.
        assertFalse(service.download(""));
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() throws Exception {

        String uri = url("/stall/song.mp3");

        assertTrue(service.download(uri));
        host.await("FileDownloader.broadcast.PROGRESS");
        // Destroys the downloader while its response is stalled; releasing afterwards lets the
        // handler finish writing.
        host.stop(FileDownloader.class);
        release.countDown();
        host.await("FileDownloader.broadcast.CANCELLED");
        // One more step runs what the CANCELLED broadcast set off on the main thread before the
        // status is read.
        host.step();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {

        String uri = url("/stall/song.mp3");

        service.activateCacheFile("first", false);
        assertTrue(service.download(uri));
        host.await("FileDownloader.broadcast.PROGRESS");
        // Switching the active cache file mid-download: the finished item is written into "first"
        // by AudioCacheUpdater, whose SAVED carries the URI as KEY, and is absent from the active
        // map.
        service.activateCacheFile("second", false);
        release.countDown();

        assertEquals(uri, host.await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(Host.PKG + ".extra.KEY"));
        host.await("AudioCache.broadcast.DOWNLOADED");
        assertFalse(service.containsItem(uri));

        // A separate map loaded from "first" shows the download recorded there with its file in
        // place.
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.load(host.app, "first");

        assertTrue(first.hasFile(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
        assertTrue(new File(first.getFilePath(uri)).exists());
    }
}
