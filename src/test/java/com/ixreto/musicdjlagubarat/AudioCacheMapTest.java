/*
 * Runs AudioCacheMap alone under Robolectric to check file naming, against both disk and entries,
 * and eviction order.
 */
package com.ixreto.musicdjlagubarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Capacity 2, and a listener that fails the test on any deletion; these entries have no file,
     * so eviction must delete nothing.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> {
        throw new AssertionError("no file to delete");
    });

    @Test
    public void fileNamesAreNotTakenTwice() throws IOException {
        new File(map.getDirectory()).mkdirs();
        new File(map.getDirectory(), "song.mp3").createNewFile();
        // song.mp3 exists on disk and the query isn't part of the name, so -1 is added;
        // song-1.mp3, then held by an entry, forces -2.
        assertEquals("song-1.mp3", map.createFileName("http://h/song.mp3?x=1"));
        map.setFileName("http://h/song.mp3", "song-1.mp3");
        assertEquals("song-2.mp3", map.createFileName("http://other/song.mp3"));
        assertEquals("a_b.ogg", map.createFileName("http://h/a%20b.ogg"));
    }

    @Test
    public void readingAnEntryKeepsItPastCapacity() {
        map.setState("first", CacheItem.State.READY);
        map.setState("second", CacheItem.State.READY);
        map.getItem("first");
        map.setState("third", CacheItem.State.READY);
        assertTrue(map.hasItem("first"));
        assertFalse(map.hasItem("second"));
    }
}
