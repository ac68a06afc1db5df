/*
 * Prefers the registered map, so a loaded copy stays in step with the file; otherwise it works on
 * a fresh map read from disk that nothing else holds. The three setters run before the write, so
 * the file receives all three changes together.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: KEY becomes downloaded,
 * in state DOWNLOADED with its file at PATH, in the map registered under AUDIO_CACHE_FILENAME or
 * else read from that file, and the file is written. SAVED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void work(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.KEY");
        final String path = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.PATH");
        final File file = getFileStreamPath(fileName);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing or unreadable file reaches the IOException handler and is answered
                // ERROR.
                cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
            }
            // Only the last name of PATH is kept, since entry file names are relative to the map's
            // directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.write(file);
            finish(intent, broadcast(intent, "SAVED"));
        } catch (IOException exception) {
            finish(intent, broadcast(intent, "ERROR"));
        }
    }
}
