/*
 * Checks the target file, opens the connection, and rejects a non-2xx status or an unacceptable
 * content type before touching the file. It then announces DOWNLOADING, streams the body into the
 * file in 8192-byte reads, and reports progress every PROGRESS_STEP bytes or more. Interim
 * broadcasts go out through send and the last one through finish, so a request that onDestroy
 * already answered CANCELLED gets no second answer.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, or ERROR with ERROR_MESSAGE, leaving no partial file. Without
 * OVERWRITE an existing file at TO_PATH is kept and the download ends in ERROR.
 */
public class FileDownloader extends CacheWorker {
    /**
     * 65536 bytes: with full 8192-byte reads, progress goes out every eighth read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void work(Intent intent) {
        final File file = new File(intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.OVERWRITE", false) && file.exists()) {
            finish(intent, error(intent, "File exists: " + file));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI")).openConnection();
            // Timeouts in milliseconds; running out throws SocketTimeoutException, an IOException,
            // which ends in ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Integer division keeps the status class: 206 gives 2 and passes, 404 gives 4, and
            // the -1 returned for an invalid response gives 0, so both of those fail.
            if (code / 100 != 2) {
                finish(intent, error(intent, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra("com.ixreto.musicdjlagubarat.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after a semicolon are dropped and only the response side is lower-cased:
            // "audio/MPEG; charset=x" becomes audio/mpeg, so the list must hold lower-case types.
            // A missing header skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                finish(intent, error(intent, "Unacceptable content type " + type));
                return;
            }
            // -1 when the server gives no usable length; it is passed on as TOTAL_BYTES unchanged.
            final long total = connection.getContentLength();
            send(broadcast(intent, "DOWNLOADING"));
            long bytes = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                // destroyed is checked before each read, so destroying the service stops the copy
                // at the next read.
                for (int n; !destroyed && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        sendProgress(intent, bytes, total);
                    }
                }
                // False when the loop stopped because of destroyed rather than at end of stream.
                complete = !destroyed;
            } finally {
                if (!complete) {
                    // Also reached when a read or write throws.
                    file.delete();
                }
            }
            if (complete) {
                // A final report with the full count, since the last bytes may fall short of a
                // step.
                sendProgress(intent, bytes, total);
                finish(intent, broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException exception) {
            // toString gives the exception's class name followed by its message.
            finish(intent, error(intent, exception.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent error(Intent intent, String message) {
        return broadcast(intent, "ERROR").putExtra("com.ixreto.musicdjlagubarat.extra.ERROR_MESSAGE", message);
    }

    private void sendProgress(Intent intent, long bytes, long total) {
        send(broadcast(intent, "PROGRESS")
                .putExtra("com.ixreto.musicdjlagubarat.extra.PROGRESS_BYTES", bytes)
                .putExtra("com.ixreto.musicdjlagubarat.extra.TOTAL_BYTES", total));
    }
}
