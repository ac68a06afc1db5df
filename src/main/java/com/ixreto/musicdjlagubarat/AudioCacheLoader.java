/*
 * Runs on CacheWorker's worker thread. AudioCacheMap.read parses the file with the service's
 * default capacity, the map goes to AudioCacheService.registerCache, and each outcome answers the
 * intent once through finish.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files directory and registers the map under that name: LOADED,
 * FILE_NOT_FOUND, or ERROR when it can't be read. The broadcasts carry the MERGE_AND_DELETE that
 * it was started with.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        // False: no foreground notification is held while the file is read.
        super("AudioCacheLoader", false);
    }

    @Override
    void work(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
        try {
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCapacity());
            AudioCacheService.registerCache(fileName, cache);
            finish(intent, broadcast(intent, "LOADED"));
        } catch (FileNotFoundException exception) {
            finish(intent, broadcast(intent, "FILE_NOT_FOUND"));
        } catch (IOException exception) {
            finish(intent, broadcast(intent, "ERROR"));
        }
    }
}
