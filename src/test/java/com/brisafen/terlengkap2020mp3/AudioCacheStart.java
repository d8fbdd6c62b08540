package com.brisafen.terlengkap2020mp3;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, run by the README's start command: Robolectric plays Android. It creates the
 * service, then for each word of -Dstart
 * - activate:NAME binds and calls activateCacheFile(NAME, true),
 * - merge:NAME starts AudioCacheLoader with FILENAME=NAME and MERGE_AND_DELETE, as another component would,
 * - ACTION[:VALUE] sends the service AudioCache.action.ACTION, VALUE being FROM_URI for DOWNLOAD and
 *   DELETE, FILENAME otherwise,
 * runs the services the app starts until all is quiet, and prints every local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    @Test
    public void start() throws Exception {

        Host host = new Host(true);

        for (String word : System.getProperty("start", "").trim().split("\\s+")) {

            if (word.isEmpty())
                continue;

            System.out.println("> " + word);

            String[] parts = word.split(":", 2);
            String value = parts.length > 1 ? parts[1] : null;

            if (parts[0].equals("activate")) {
                host.bind().activateCacheFile(value, true);
            } else if (parts[0].equals("merge")) {
                host.start(new Intent(host.app, AudioCacheLoader.class)
                        .putExtra(Host.PKG + ".extra.FILENAME", value)
                        .putExtra(Host.PKG + ".extra.MERGE_AND_DELETE", true));
            } else {
                boolean uri = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");

                host.start(new Intent(host.app, AudioCacheService.class)
                        .setAction(Host.PKG + ".AudioCache.action." + parts[0])
                        .putExtra(Host.PKG + ".extra." + (uri ? "FROM_URI" : "FILENAME"), value));
            }

            host.settle(1000);
        }

        host.close();
    }
}
