/*
 * Each test gets its own started and bound service from AndroidHost, drives it through direct
 * calls and intents, then checks entries, files on disk and recorded broadcasts.
 */
package com.ixreto.musicdjlagubarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Rule
    public final AndroidHost host = new AndroidHost();
    private final AudioCacheService service = host.startAndBind();

    /**
     * Writes a one-byte file into the cache directory and records its name on an entry marked
     * downloaded, so the URI counts as cached.
     */
    private File cachedFile(String uri, String name) throws IOException {
        new File(service.getCacheDirectory()).mkdirs();
        File file = new File(service.getCacheDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        service.cacheMap.setFileName(uri, name);
        service.setItemDownloaded(uri, true);
        return file;
    }

    @Test
    public void startMakesTheChannel() {
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel that CacheWorker's foreground notifications use must exist once the service
        // has started.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundServiceKeepsAndBroadcastsItems() {
        service.setItemState("http://h/a.mp3", CacheItem.State.QUEUED);
        service.setProgressWithState("http://h/a.mp3", 40, CacheItem.State.DOWNLOADING);
        service.setProgress2("http://h/a.mp3", 50);
        service.setItemDownloaded("http://h/a.mp3", true);
        // Two broadcasts are expected, one for each state set (QUEUED, then DOWNLOADING); the
        // progress and downloaded updates add none.
        host.runUntil(() -> host.broadcasts.size() == 2);
        assertEquals("DOWNLOADING", host.last("STATUS_CHANGE").getStringExtra(AndroidHost.EXTRA + "STATUS"));
        CacheItem item = service.getCacheItem("http://h/a.mp3");
        // setProgress2 replaced 40 with 50 and left the state DOWNLOADING.
        assertEquals(50, item.progress);
        assertEquals(CacheItem.State.DOWNLOADING, item.state);
        assertTrue(service.hasItem("http://h/a.mp3") && service.isCached("http://h/a.mp3"));
        // b was never touched, and hasItem and isCached neither find nor create it.
        assertFalse(service.hasItem("http://h/b.mp3") || service.isCached("http://h/b.mp3"));
        service.cacheMap.setFileName("http://h/a.mp3", "a.mp3");
        assertEquals("a.mp3", service.getFileName("http://h/a.mp3"));
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getFilePath("http://h/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        File file = cachedFile("http://h/a.mp3", "a.mp3");
        host.send("DELETE", "FROM_URI", "http://h/a.mp3");
        // The DELETED answer carries the deleted file's path in TO_PATH; afterwards the entry is
        // back to READY and no longer cached.
        Intent deleted = host.await("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.State.READY, service.getCacheItem("http://h/a.mp3").state);
        File other = cachedFile("http://h/b.mp3", "b.mp3");
        // Cleared so the await below can't match the first DELETED.
        host.broadcasts.clear();
        assertTrue(service.deleteCache("http://h/b.mp3"));
        // The service is destroyed right after deleteCache, yet the deletion is still expected to
        // finish and broadcast DELETED for that URI.
        host.destroy(AudioCacheService.class);
        assertEquals("http://h/b.mp3", host.await("DELETED").getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        assertFalse(other.exists());
    }

    @Test
    public void failedDeleteBroadcastsItsMessage() throws IOException {
        File file = cachedFile("http://h/a.mp3", "a.mp3");
        file.delete();
        // A directory with a child in the file's place makes File.delete return false.
        new File(file, "inside").mkdirs();
        assertTrue(service.deleteCache("http://h/a.mp3"));
        Intent error = host.await("ERROR");
        assertEquals("Unable to delete file " + file.getPath(), error.getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE"));
        // A failed deletion leaves the entry cached.
        assertTrue(service.isCached("http://h/a.mp3"));
    }

    @Test
    public void uncachedOrOfflineIsNotDeletedOrDownloaded() throws IOException {
        File file = cachedFile("http://h/a.mp3", "a.mp3");
        service.setItemDownloaded("http://h/a.mp3", false);
        // An entry not marked downloaded is not deleted.
        assertFalse(service.deleteCache("http://h/a.mp3"));
        service.setItemDownloaded("http://h/a.mp3", true);
        // With no active network, ConnectivityUtil.isAvailable reports false, so deletion and
        // download are both refused, even for a cached entry.
        shadowOf((ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.deleteCache("http://h/a.mp3"));
        assertFalse(service.download("http://h/b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Runs anything that might have been started, so the checks below would catch a deletion
        // or an entry that slipped through.
        host.runUntil(() -> true);
        assertTrue(file.exists());
        assertFalse(service.hasItem("http://h/b.mp3"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws IOException {
        // The old entry goes in first and capacity more entries follow, so the last one makes size
        // capacity + 1 and evicts it as least recently used.
        File file = cachedFile("http://h/old.mp3", "old.mp3");
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemState("http://h/" + i, CacheItem.State.READY);
        }
        // The deletion runs in a FileDeleteTask, and the test expects its outcome as a DELETED
        // broadcast for the old URI.
        Intent deleted = host.await("DELETED");
        assertEquals("http://h/old.mp3", deleted.getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem("http://h/old.mp3"));
    }
}
