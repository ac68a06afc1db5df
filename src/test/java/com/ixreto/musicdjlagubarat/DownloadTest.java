/*
 * Runs downloads against a local HTTP server. For .mp3 paths it serves a fixed 100000-byte
 * pattern, and HTML for other paths. Paths under /missing get a 404, and /slow responses stop
 * after 1000 bytes until the release latch opens. Each test switches the service to a fresh cache
 * file, then requests downloads by intent or direct call. It checks per-item status broadcasts,
 * files on disk, notification progress, foreground state, autoplay broadcasts and the saved cache
 * file. Other cases cover downloads that finish after a switch to another cache file, a cache file
 * dropped mid-download and a downloader destroyed mid-transfer.
 */
package com.ixreto.musicdjlagubarat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] SONG = new byte[100_000];
    @Rule
    public final AndroidHost host = new AndroidHost();
    private final AudioCacheService service = host.startAndBind();
    /**
     * Counted through the broadcasts Robolectric records for the "play" action.
     */
    private final PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    static {
        // The byte cast wraps, so values cycle 0 to 255: index 300 holds 44. Any lost or shifted
        // range fails the array comparison.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/page.mp3.html" does not end in .mp3, so it gets HTML as text/html. "/missing.mp3"
            // gets the song bytes but a 404 status.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Sends only the first 1000 bytes, then blocks, so the download stays in
                    // DOWNLOADING until the latch opens.
                    out.write(body, 0, 1000);
                    out.flush();
                    release.await();
                }
                out.write(body);
            } catch (InterruptedException exception) {
                // A handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(exception);
            }
        });
        // A cached pool keeps a blocked slow response from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // Opens the latch first so a handler still blocked can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Collects one URI's STATUS values in broadcast order, matching on the FILE extra.
     */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (uri.equals(intent.getStringExtra(AndroidHost.EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(AndroidHost.EXTRA + "STATUS"));
            }
        }
        return states;
    }

    private long count(String action) {
        return host.broadcasts.stream().filter(intent -> intent.getAction().equals(AndroidHost.BROADCAST + action)).count();
    }

    private void switchTo(String name) {
        service.switchCache(name, false);
        // A fresh name fails to load and ends in ERROR, which is cleared so later waits for ERROR
        // start clean.
        host.await("ERROR");
        host.broadcasts.clear();
    }

    private long autoplays() {
        return shadowOf(host.context).getBroadcastIntents().stream().filter(intent -> "play".equals(intent.getAction())).count();
    }

    @Test
    public void downloadsFetchIntoTheCache() throws IOException {
        switchTo("downloads");
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // At each PROGRESS broadcast, records the progress value currently shown by the
                // download notification.
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        LocalBroadcastManager.getInstance(host.context).registerReceiver(progressReceiver, progressFilter);
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        host.send("DOWNLOAD", "FROM_URI", first, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        // One download comes by intent with autoplay, the other by direct call, whose true result
        // means it was accepted.
        assertTrue(service.download(second));
        // Both downloads finish and exactly one save follows.
        host.runUntil(() -> count("DOWNLOADED") == 2 && count("SAVED") == 1);
        LocalBroadcastManager.getInstance(host.context).unregisterReceiver(progressReceiver);

        for (String uri : new String[]{first, second}) {
            // Each item passes through these three states once, in this order, with nothing
            // between them.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
            assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        }
        // The second URI's download finishes last.
        assertEquals(service.getFilePath(second), host.last("DOWNLOADED").getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        // Progress is counted in bytes and reaches the full 100000.
        assertTrue(progress.contains(SONG.length));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(autoplays() > 0);
        AudioCacheMap saved = AudioCacheMap.read(host.context.getFileStreamPath("downloads"), 4);
        assertTrue(saved.isCached(first) && saved.isCached(second));
    }

    @Test
    public void cachedMissingAndHtmlAnswersAreReported() {
        switchTo("errors");
        String song = url("/song.mp3");
        service.download(song);
        host.await("DOWNLOADED");
        host.send("DOWNLOAD", "FROM_URI", song);
        // A repeat request for a cached URI is answered with ALREADY_IN_CACHE instead of a new
        // download.
        assertEquals(song, host.await("ALREADY_IN_CACHE").getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A 404 and an HTML answer both end in ERROR and leave no file behind.
        for (String uri : new String[]{url("/missing.mp3"), url("/page.mp3.html")}) {
            host.broadcasts.clear();
            service.download(uri);
            host.await("ERROR");
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        switchTo("a");
        String song = url("/song.mp3");
        service.enqueueDownload(song, false, true, autoplay);
        // The switch happens while the download is queued, yet its result is written to file a and
        // b never holds the item.
        switchTo("b");
        Intent downloaded = host.await("DOWNLOADED");
        assertEquals(song, downloaded.getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        AudioCacheMap a = AudioCacheMap.read(host.context.getFileStreamPath("a"), 4);
        assertTrue(a.isCached(song));
        assertEquals(CacheItem.State.DOWNLOADED, a.getItem(song).state);
        assertEquals(downloaded.getStringExtra(AndroidHost.EXTRA + "TO_PATH"), a.getFilePath(song));
        assertTrue(autoplays() > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(song));
    }

    @Test
    public void downloadForAnotherFileAlsoHeldHereIsReportedOnce() {
        switchTo("c");
        String song = url("/song.mp3");
        service.enqueueDownload(song, false, true, autoplay);
        // Switches without waiting, and the new file d also holds the same URI as QUEUED.
        service.switchCache("d", false);
        service.setItemState(song, CacheItem.State.QUEUED);
        boolean[] updated = {false};
        IntentFilter filter = new IntentFilter("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver updater = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(host.context).registerReceiver(updater, filter);
        // The updater's SAVED broadcast marks the end of recording the download.
        host.runUntil(() -> updated[0]);
        LocalBroadcastManager.getInstance(host.context).unregisterReceiver(updater);
        assertEquals(1, count("DOWNLOADED"));
        assertEquals(1, autoplays());
        // One DOWNLOADED and one autoplay, yet d's own item is also updated to DOWNLOADED.
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(song).state);
    }

    @Test
    public void failedUpdateReleasesTheForeground() {
        switchTo("gone");
        service.download(url("/song.mp3"));
        switchTo("other");
        // Drops the registration for "gone" while its download runs. Foreground must still stop,
        // with no DOWNLOADED and no file created.
        AudioCacheService.registerCache("gone", null);
        host.runUntil(() -> shadowOf(service).isForegroundStopped());
        assertNull(host.last("DOWNLOADED"));
        assertFalse(host.context.getFileStreamPath("gone").exists());
    }

    @Test
    public void destroyedDownloaderCancelsItsDownload() {
        switchTo("cancel");
        String slow = url("/slow.mp3");
        service.download(slow);
        host.await("DOWNLOADING");
        // Destroys the downloader while the server holds the response. The item turns CANCELLED,
        // and after release the partial file is removed.
        host.destroy(FileDownloader.class);
        host.runUntil(() -> service.getCacheItem(slow).state == CacheItem.State.CANCELLED);
        release.countDown();
        File file = new File(service.getFilePath(slow));
        host.runUntil(() -> !file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(host.last("DOWNLOADED"));
    }
}
