/*
 * Queues each start's request on one worker thread, so downloads run strictly one after another in
 * start order. A request skips straight to DOWNLOADED when its target exists and OVERWRITE is
 * unset; otherwise fetch streams the body into the .part file and download renames it into place.
 * The cancelled flag, set in onDestroy, is read by both methods between steps and between buffers,
 * and it decides the final reply over any error.
 */
package com.brisafen.terlengkap2020mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, off the main thread. The
 * body is written to the temp path and moved to TO_PATH when complete. Replies DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or, when the service is stopped first,
 * CANCELLED; each carries the request's extras.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Called on the worker after its download, so the service stops only once the
                // start with the latest id has been handled.
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * Ends the download in progress, at its next bytes, and those queued with CANCELLED.
     */
    @Override
    public void onDestroy() {

        // Set before shutdown: shutdown still lets queued tasks run, and each then finds the flag
        // set and replies CANCELLED without fetching.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    private void reply(String name, Intent request, Intent extras) {

        Intent intent = new Intent("com.brisafen.terlengkap2020mp3.FileDownloader.broadcast." + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so a key also present in extras is replaced by the extras
        // value.
        intent.putExtras(request);

        if (extras != null)
            intent.putExtras(extras);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {

        String toPath = request.getStringExtra("com.brisafen.terlengkap2020mp3.extra.TO_PATH");
        File file = new File(toPath);
        // For /x/a.mp3 this is /x/a.mp3.part, the same name AudioCacheMap.getTempPath reports.
        File tempFile = new File(AudioCacheMap.tempPath(toPath));
        String errorMessage = null;

        if (!cancelled) {
            reply("DOWNLOADING", request, null);

            // Without OVERWRITE an existing target is kept and the request ends DOWNLOADED with no
            // fetch.
            if (request.getBooleanExtra("com.brisafen.terlengkap2020mp3.extra.OVERWRITE", false) || !file.exists()) {

                try {
                    errorMessage = fetch(request, tempFile);
                } catch (IOException e) {
                    errorMessage = e.toString();
                }

                // Rename only after a full, uncancelled fetch; a failed rename becomes the error
                // message.
                if (errorMessage == null && !cancelled && !tempFile.renameTo(file))
                    errorMessage = "Unable to move " + tempFile + " to " + toPath;
            }
        }

        // Cancellation is checked first, since fetch returns null when its loop was stopped early;
        // the partial temp file is deleted for both failures.
        if (cancelled) {
            tempFile.delete();
            reply("CANCELLED", request, null);
        } else if (errorMessage != null) {
            tempFile.delete();
            reply("ERROR", request, new Intent()
                    .putExtra("com.brisafen.terlengkap2020mp3.extra.ERROR_MESSAGE", errorMessage));
        } else {
            reply("DOWNLOADED", request, null);
        }
    }

    /**
     * Fetches the body into tempFile. Returns an error message, or null when the body was fetched
     * or the download was cancelled.
     */
    private String fetch(Intent request, File tempFile) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(
                request.getStringExtra("com.brisafen.terlengkap2020mp3.extra.FROM_URI")).openConnection();

        try {
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.brisafen.terlengkap2020mp3.extra.ACCEPT_HEADER"));

            if (connection.getResponseCode() >= 400)
                return "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    request.getStringArrayListExtra("com.brisafen.terlengkap2020mp3.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type, without parameters and lowercased, is compared: Audio/MPEG;
            // charset=x becomes audio/mpeg.
            if (contentType != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                return "Unacceptable content type " + contentType;

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 then.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            long reportTime = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;

                // Cancellation is checked before each read; read returns -1 at the end of the
                // body.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;

                    // At most two reports a second, the first at the first bytes.
                    if (System.currentTimeMillis() - reportTime >= 500) {
                        reportTime = System.currentTimeMillis();
                        reply("PROGRESS", request, new Intent()
                                .putExtra("com.brisafen.terlengkap2020mp3.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.brisafen.terlengkap2020mp3.extra.TOTAL_BYTES", total));
                    }
                }
            }

            return null;
        } finally {
            // Runs on every exit, including the early error returns and thrown IOExceptions.
            connection.disconnect();
        }
    }
}
