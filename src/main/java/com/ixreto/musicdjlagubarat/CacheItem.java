/*
 * Plain mutable holder; copy duplicates all four fields, so a caller can keep an item without
 * sharing the map's instance.
 */
package com.ixreto.musicdjlagubarat;

/**
 * One URI's entry in an AudioCacheMap. The file name is relative to the map's directory.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty means no file yet; AudioCacheMap skips deletion for it.
     */
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public State state = State.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        item.state = state;
        return item;
    }
}
