/*
 * Drives the service as AudioCacheServiceTest does, but takes its input from system properties,
 * downloads over the real network, and prints instead of asserting.
 */
package com.ixreto.musicdjlagubarat;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The example: starts and binds AudioCacheService, switches to the cache file -Dcache, downloads
 * each URL of -Durls (comma-separated), saves the cache, and prints every AudioCache broadcast and
 * each URL's item. Not part of the test run:
 * mvn -q test -Dtest=AudioCacheExample -Dcache=NAME -Durls=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void run() {
        AudioCacheService service = host.startAndBind();
        // The name defaults to example when -Dcache is not given.
        service.switchCache(System.getProperty("cache", "example"), false);
        host.runUntil(() -> host.last("LOADED") != null || host.last("ERROR") != null);
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            host.send("DOWNLOAD", "FROM_URI", url);
        }
        // Waits until isDownloading is false for every URL.
        host.runUntil(() -> Arrays.stream(urls).noneMatch(service::isDownloading));
        // Marks where the save's broadcasts begin, so an earlier ERROR doesn't end the wait.
        int sent = host.broadcasts.size();
        host.send("SAVE_CACHE");
        host.runUntil(() -> host.broadcasts.subList(sent, host.broadcasts.size()).stream().anyMatch(intent ->
                intent.getAction().matches(".*\\.(SAVED|ERROR|CANCELLED)")));
        for (Intent intent : host.broadcasts) {
            // Each line is the action without the BROADCAST prefix, then each extra as name=value
            // without the EXTRA prefix.
            StringBuilder line = new StringBuilder(intent.getAction().substring(AndroidHost.BROADCAST.length()));
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.substring(AndroidHost.EXTRA.length())).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (String url : urls) {
            // Then one line per URL from the service's item and file path.
            CacheItem item = service.getCacheItem(url);
            System.out.println(url + ": " + item.state + ", downloaded " + item.downloaded + ", progress " + item.progress
                    + ", file " + service.getFilePath(url));
        }
    }
}
