/*
 * Declares the per-URI item updates of the audio cache, and StatusListener, which AudioCacheMap
 * calls with a URI and its new state each time that state is set.
 */
package com.ixreto.musicdjlagubarat;

/**
 * The item calls of the audio cache, implemented by AudioCacheService.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }

    void setProgress2(String uri, int progress);

    void setProgressWithState(String uri, int progress, CacheItem.State state);

    void setItemState(String uri, CacheItem.State state);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean hasItem(String key);
}
