/*
 * Entries sit in an access-ordered LinkedHashMap, so each get or put moves that URI to the newest
 * end. Setters create a missing entry through item, so setting any field adds the URI, while
 * readers never add one. State changes reach statusListener only after the lock is released.
 * Evicted files are deleted by a FileDeleteTask, whose outcome goes to deleteListener. read puts
 * entries back in file order, so a reloaded map keeps the eviction order it was saved with.
 */
package com.ixreto.musicdjlagubarat;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps URIs to their CacheItem, least recently used first. Every method locks the map, so it can
 * be read and written off the main thread. Past its capacity it drops the least recently used
 * entry and deletes that entry's file. Its file format, shared by the loader, saver and updater,
 * is a JSON array of the entries in that order.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Capacity 0 keeps it empty: any insertion makes size 1, which exceeds 0, so the new entry is
     * evicted at once, and since its file name is still empty nothing is deleted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The app's folder under the public Music directory.
     */
    private static final String DIRECTORY = "AudioCache";

    volatile AudioCache.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    /**
     * capacity bounds the entry count; with a null deleteListener files are still deleted, but no
     * one is told.
     */
    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, makes iteration follow access order rather than insertion
        // order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. Example with capacity 2: a third distinct URI makes size
                // 3, so the least recently used entry is removed and its file deleted.
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String uri, String fileName) {
        // An entry that never got a file has the empty name, and then there is nothing to delete.
        if (fileName.length() <= 0) return;
        final File file = new File(getDirectory(), fileName);
        if (!file.exists()) return;
        final String path = file.getAbsolutePath();
        // Deletion runs off the calling thread, and the listener is read only when the task
        // finishes, so a listener set in the meantime still hears of it.
        new FileDeleteTask(success -> {
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uri, path, success);
            }
        }).execute(path);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY).getAbsolutePath();
    }

    /**
     * Returns the live entry, creating and inserting an empty one when absent; that insertion can
     * evict another entry. Callers hold the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Called outside the lock, so other threads aren't blocked on the map while a listener runs.
     */
    private void notifyState(String uri, CacheItem.State state) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setState(String uri, CacheItem.State state) {
        synchronized (this) {
            item(uri).state = state;
        }
        notifyState(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Both fields change under one lock, so a reader never sees the new progress paired with the
     * old state.
     */
    public void setProgress(String uri, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyState(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a copy, or a fresh empty item, so callers can't change the stored entry; the get
        // still counts as a use for eviction order.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the empty name, and getFilePath then yields the directory followed
        // by a separator.
        return item != null ? item.fileName : "";
    }

    public String getFilePath(String uri) {
        return getDirectory() + File.separator + getFileName(uri);
    }

    /**
     * The URI's last path segment, made safe as a file name, with a number added before its
     * extension while a file or another entry has that name.
     */
    public synchronized String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" has no extension, so its numbered form
        // is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbers count up from 1: with song.mp3 taken and song-1.mp3 held by an entry, the result
        // is song-2.mp3.
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String fileName) {
        // Entry names are checked first, which covers names not yet on disk, then the directory
        // itself.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Takes copies of the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock and then inserted under this one, so
        // the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Entries already here are kept as they are; each added one becomes the newest and
                // can evict past capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock is held through the file write, so no entry changes between building the
            // array and writing it.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("file", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("state", item.state.name()));
            }
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException {
        StringBuilder text = new StringBuilder();
        // A missing file makes FileInputStream throw FileNotFoundException here, before any
        // parsing, which is the case the loader tells apart.
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        // The new map has neither a delete listener nor a status listener until the caller sets
        // them.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("file");
                item.downloaded = object.getBoolean("downloaded");
                item.progress = object.getInt("progress");
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // a missing key or malformed JSON, surfaces as IOException.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                // Entries go in in file order, which rebuilds the saved access order.
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException(exception);
        }
        return map;
    }
}
