/*
 * Takes the map from AudioCacheService.getCache, writes it with AudioCacheMap.write and answers
 * the intent once through finish; the write replaces the file's previous content.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME into that file in the app's files directory:
 * SAVED, ERROR when the write fails, CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        // True: a notification is held while the file is written.
        super("AudioCacheSaver", true);
    }

    @Override
    void work(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Only a registered map is saved; the file on disk is left untouched.
        if (cache == null) {
            finish(intent, broadcast(intent, "CANCELLED"));
            return;
        }
        try {
            cache.write(getFileStreamPath(fileName));
            finish(intent, broadcast(intent, "SAVED"));
        } catch (IOException exception) {
            finish(intent, broadcast(intent, "ERROR"));
        }
    }
}
