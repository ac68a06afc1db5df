/*
 * Tests how the audio cache service keeps its items in named files: saving through the saver
 * service, loading, reloading, merging another file and saving on destroy. Each test starts with a
 * service bound through the host rule. Most tests first switch to a file that does not exist yet
 * and add two items. Intents sent through the host drive the service, and the tests wait for the
 * LOADED, SAVED or ERROR broadcasts it sends back. The recorded broadcasts are cleared before a
 * later wait so that an earlier broadcast of the same action cannot satisfy it.
 */
package com.ixreto.musicdjlagubarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private static final String A = "http://h/a.mp3";
    private static final String B = "http://h/b.mp3";
    @Rule
    public final AndroidHost host = new AndroidHost();
    /**
     * Field initializers run in declaration order, so the rule's host exists before startAndBind
     * runs. One test reassigns this field after destroying the service.
     */
    private AudioCacheService service = host.startAndBind();

    /**
     * Switches to a cache file that does not exist yet, which ends in ERROR, and adds two items.
     */
    private File switchAndFill(String name) {
        service.switchCache(name, false);
        host.await("ERROR");
        service.cacheMap.setFileName(A, "a.mp3");
        service.setItemDownloaded(A, true);
        service.setItemState(A, CacheItem.State.DOWNLOADED);
        service.setItemState(B, CacheItem.State.ERROR);
        // Drops the ERROR from the failed switch so that callers waiting for ERROR see only their
        // own.
        host.broadcasts.clear();
        // The returned path need not exist yet, because nothing has saved the cache.
        return host.context.getFileStreamPath(name);
    }

    private static AudioCacheMap read(File file) throws IOException {
        // Reads with the service's default capacity, so the file is parsed with the same limit the
        // service uses.
        return AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
    }

    @Test
    public void switchGetsTheSavedItemsBack() {
        switchAndFill("switch");
        host.send("SAVE_CACHE");
        host.await("SAVED");
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("switch", null);
        host.broadcasts.clear();
        service = host.startAndBind();
        service.switchCache("switch", false);
        // LOADED names its file in an extra whose key is built from the AndroidHost.EXTRA prefix.
        assertEquals("switch", host.await("LOADED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        CacheItem item = service.getCacheItem(A);
        assertTrue(item.downloaded);
        assertEquals("a.mp3", item.fileName);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(B).state);
    }

    @Test
    public void unreadableFileEndsInError() throws IOException {
        try (FileOutputStream out = host.context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // Two bytes that do not form a readable cache file, so the switch must end in ERROR
            // with no LOADED.
            out.write("[{".getBytes("UTF-8"));
        }
        service.switchCache("broken", false);
        host.await("ERROR");
        assertNull(host.last("LOADED"));
    }

    @Test
    public void loadReloadsTheCurrentFile() throws IOException {
        File file = switchAndFill("load");
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setState("http://h/c.mp3", CacheItem.State.CANCELLED);
        // Overwrites the service's current file. LOAD_CACHE without FILENAME then reloads that
        // current name.
        other.write(file);
        host.send("LOAD_CACHE");
        host.await("LOADED");
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem("http://h/c.mp3").state);
        // A is still cached although the file now holds only the c item, so reloading keeps items
        // already held.
        assertTrue(service.isCached(A));
        new AudioCacheMap(4, null).write(file);
        other.setState("http://h/d.mp3", CacheItem.State.QUEUED);
        other.write(file);
        host.broadcasts.clear();
        // Naming the current file explicitly reloads it the same way.
        host.send("LOAD_CACHE", "FILENAME", "load");
        host.await("LOADED");
        assertTrue(service.hasItem("http://h/d.mp3"));
    }

    @Test
    public void saveWritesTheFileOnlyIfChangedWhenAsked() throws IOException, InterruptedException {
        File file = switchAndFill("save");
        host.send("SAVE_CACHE", "FILENAME", "save");
        host.await("SAVED");
        AudioCacheMap saved = read(file);
        assertTrue(saved.isCached(A));
        assertEquals(CacheItem.State.ERROR, saved.getItem(B).state);
        host.startedServices.clear();
        // Nothing has changed since SAVED, so an ONLY_IF_CHANGED request must not start
        // AudioCacheSaver.
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        host.runUntil(() -> true);
        assertFalse(host.startedServices.contains(AudioCacheSaver.class.getName()));
        // a change made after the saver wrote the file, before its SAVED arrives, is saved next time
        file.delete();
        host.broadcasts.clear();
        host.send("SAVE_CACHE");
        // Polls up to 2000 times 5 ms, about 10 s, until the saver has written bytes.
        for (int i = 0; file.length() == 0 && i < 2000; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(2);
        // The sleeps on both sides place this change after the write but before SAVED arrives.
        service.setItemState(B, CacheItem.State.QUEUED);
        Thread.sleep(2);
        host.await("SAVED");
        host.broadcasts.clear();
        host.startedServices.clear();
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The late change still counts as unsaved, so the saver starts again.
        assertTrue(host.startedServices.contains(AudioCacheSaver.class.getName()));
        host.await("SAVED");
        assertEquals(CacheItem.State.QUEUED, read(file).getItem(B).state);
    }

    @Test
    public void failedSaveKeepsTheCacheUnsaved() {
        File file = switchAndFill("failed");
        // A directory at the file's path makes the write fail. The cache stays unsaved, so
        // ONLY_IF_CHANGED still starts the saver.
        file.mkdirs();
        host.send("SAVE_CACHE");
        host.await("ERROR");
        assertNull(host.last("SAVED"));
        host.startedServices.clear();
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(host.startedServices.contains(AudioCacheSaver.class.getName()));
    }

    @Test
    public void mergeFoldsAnotherFileIntoTheCurrentOne() throws IOException {
        switchAndFill("current");
        File otherFile = host.context.getFileStreamPath("other");
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setState("http://h/c.mp3", CacheItem.State.QUEUED);
        other.setState(A, CacheItem.State.CANCELLED);
        other.write(otherFile);
        // Starts the loader directly with MERGE_AND_DELETE. LOADED names the merged file, which is
        // deleted afterwards.
        host.context.startService(new Intent(host.context, AudioCacheLoader.class)
                .putExtra(AndroidHost.EXTRA + "FILENAME", "other")
                .putExtra(AndroidHost.EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other", host.await("LOADED").getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        host.runUntil(() -> !otherFile.exists());
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem("http://h/c.mp3").state);
        // A's CANCELLED state from the other file replaces its DOWNLOADED state, while B, absent
        // there, is kept.
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(A).state);
        assertTrue(service.hasItem(B));
        // After the merge the service's map stays registered under the current name, and nothing
        // is registered under the merged one.
        assertSame(service.cacheMap, AudioCacheService.getCache("current"));
        assertNull(AudioCacheService.getCache("other"));
        assertTrue(host.context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void destroyWithUnsavedChangesSaves() throws IOException {
        File file = switchAndFill("destroy");
        host.destroy(AudioCacheService.class);
        // The service is destroyed with unsaved changes when a DOWNLOADING broadcast for A is
        // sent. The test expects the file to be written and to contain A.
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(new Intent("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AndroidHost.EXTRA + "FROM_URI", A));
        host.runUntil(file::exists);
        // The file can exist before any bytes are written, so the read waits for content too.
        host.runUntil(() -> file.length() > 0);
        assertTrue(read(file).isCached(A));
    }
}
