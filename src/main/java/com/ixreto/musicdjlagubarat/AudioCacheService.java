/*
 * Keeps a map of cached audio items for one named cache file and turns requests into work for
 * helper services. FileDownloader fetches the files, while AudioCacheSaver and AudioCacheLoader
 * write and read the map, and AudioCacheUpdater records downloads that belong to another cache
 * file. Their results come back as local broadcasts to inner receivers. The receivers update
 * cacheMap, the set of URIs being downloaded and a counter for the foreground notification, then
 * re-broadcast the outcomes under AudioCache actions. Changes and saves are tracked by timestamps,
 * so the map is saved again only when it is dirty. onCreate must run before any broadcast helper,
 * because it sets broadcastManager and registers the receivers.
 */
package com.ixreto.musicdjlagubarat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCache. Each item accessor hands the call to cacheMap and falls back to
 * false, an empty string or an empty item once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Evaluates to 1024. It is the capacity passed to every AudioCacheMap this service creates,
     * and getDefaultCapacity returns it to callers.
     */
    private static final int DEFAULT_CAPACITY = 1 * 1024;
    /**
     * Static registry of maps keyed by cache file name, shared by every instance. It stays null
     * until the first registerCache call, which creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file that cacheMap belongs to. Each download intent is stamped with it, so
     * a result can later be checked against the map that is current when it arrives.
     */
    String currentFileName = "";
    /**
     * A cache file whose load waits until the save in flight ends. Every saver outcome starts
     * loading it and clears it. startLoading and a matching LOADED also clear it.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight. startSaving uses it to skip a second start for the same name,
     * and saver outcomes for other names are ignored. It is reset to an empty string when the save
     * ends.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used by startLoading to skip duplicate starts and by the loader
     * receiver to ignore stale results.
     */
    private String loadingFileName;
    /**
     * The map counts as dirty while lastChangeTime is later than lastSaveTime. For example, a
     * change at 100, a save started at 200 and another change at 250 give lastSaveTime 200 after
     * SAVED, which is still below 250, so the map stays dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the save in flight started. The saver receiver copies it into lastSaveTime on SAVED, so
     * changes made while the save ran are not marked as saved.
     */
    private long savingTime;
    /**
     * Created lazily by addDownloading and set back to null whenever it empties. isDownloading
     * therefore treats null as an empty set.
     */
    private Set<String> downloadingUris;
    /**
     * Built once and reused, so progress updates rebuild the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. showForeground increments it, and
     * each finished, cancelled, failed or not started download decrements it. The notification is
     * removed only when it reaches zero, and it is clamped so it never goes negative.
     */
    private int foregroundCount;
    /**
     * Given to each map created here and reattached to maps taken from the registry. A successful
     * delete becomes a DELETED broadcast, and a failed one becomes an ERROR broadcast with a
     * formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy. Null means it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Fires on every item status change in the map. It moves lastChangeTime so the map becomes
     * dirty, broadcasts STATUS_CHANGE with the state's enum name and the URI, and then notifies
     * listener when one is set. broadcastManager is read when the listener fires, not when the
     * field is initialised.
     */
    private AudioCache.StatusListener statusListener = (uri, state) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.STATUS", state.name());
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
        if (this.listener != null) {
            this.listener.onStatusChanged(uri, state);
        }
    };
    private AudioCache.StatusListener listener;
    /**
     * Field initialisers run in source order, so deleteListener is already set here. onCreate
     * attaches statusListener later, or replaces this map if it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
        // EMPTY
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Each call adds one hold and shows the notification under the same id that progress updates
     * post to. A later progress update therefore replaces this notification rather than adding a
     * second one.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes showForeground for a download that is not started.
     */
    private void hideForeground() {
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * An empty or null key is ignored. A null cache removes the entry for the key, so the same
     * method both registers and unregisters a map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(key, cache);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Records the given name as not found, under the key "notfound_" plus the name, in private
     * preferences named after this class. apply() commits the edit in memory and writes it to disk
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String uri) {
        if (uri == null || uri.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + uri, true);
        editor.apply();
    }

    /**
     * Returns early for an empty name, a null map or a save already running for the same name. The
     * map is registered under the name before the saver starts, because the saver intent carries
     * only the name. ContextCompat.startForegroundService uses startForegroundService on API 26
     * and later and startService before that.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cache == null) return;
        if (fileName.equals(savingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty key or before any map has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0) return null;
        return (cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    /**
     * Called from onDestroy and whenever the last foreground hold is released. It saves cacheMap
     * under currentFileName only while the timestamps show unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the URI is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dirty check by timestamps. lastChangeTime moves on status changes and loads. lastSaveTime
     * moves to the time the save in flight started when the saver reports SAVED for it.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and later.
     * setOngoing keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present has no effect, because this is a set.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * The map saved is always cacheMap, whatever name is passed. The name only chooses where the
     * saver writes it.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, this.cacheMap);
    }

    @Override
    public final void setProgress2(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressWithState(String uri, int progress, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress, state);
        }
    }

    @Override
    public final void setItemState(String uri, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(uri, state);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under newFileName, an empty map is created, registered and filled by
     * a load started here. Otherwise the registered map takes over both listeners. It first
     * absorbs the current map's items when deleteOldFiles is true and it is a different object,
     * for example when a LOADED arrives for a name whose map the loader registered.
     * currentFileName follows the switch in both cases.
     */
    final void switchCache(String newFileName, boolean deleteOldFiles) {
        AudioCacheMap newCache = AudioCacheService.getCache(newFileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(newFileName, cacheMap);
            startLoading(newFileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (deleteOldFiles && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = newFileName;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file on disk,
     * or a download was started. Returns false for a missing map, an empty URI or no connectivity.
     * The foreground notification is raised before those checks, and dropped again when no
     * download is started.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the notification is raised, so a repeated request for a running
        // download adds no hold that no outcome would release.
        if (isDownloading(uri)) {
            return true;
        }
        // The content text is cleared so a filename from an earlier progress update does not show
        // for the new request.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            hideForeground();
            return false;
        }
        // A cache entry counts only if its file is still on disk. When the file is gone, the
        // request falls through and the file is downloaded again.
        if (!overwrite) {
            if (cacheMap.isCached(uri)) {
                String fileName = cacheMap.getFilePath(uri);
                if (new File(fileName).exists()) {
                    cacheMap.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, fileName);
                    hideForeground();
                    return true;
                }
            }
        }
        // Without connectivity the hold raised above is released and false is returned. The item's
        // state is left as it was.
        if (ConnectivityUtil.isAvailable()) {
            // The state is set to QUEUED before the intent is built, so status listeners see the
            // request at once. The result of mkdirs is not checked.
            cacheMap.setState(uri, CacheItem.State.QUEUED);
            final File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // The local name is stored in the map before getFilePath is read for TO_PATH, so the
            // path passed to the downloader contains the new name.
            final String localName = cacheMap.createFileName(uri);
            cacheMap.setFileName(uri, localName);
            final Intent service = new Intent(this, FileDownloader.class);
            service.putExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI", uri);
            service.putExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH", cacheMap.getFilePath(uri));
            service.putExtra("com.ixreto.musicdjlagubarat.extra.ACCEPT_HEADER", "audio/*");
            service.putExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY", autoplay);
            // The downloader echoes this name back. If the service has switched to another cache
            // file by the time the result arrives, the downloader receiver hands the result to
            // AudioCacheUpdater instead of this map.
            service.putExtra("com.ixreto.musicdjlagubarat.extra.AUDIO_CACHE_FILENAME", currentFileName);
            service.putExtra("com.ixreto.musicdjlagubarat.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                service.putExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            service.putExtra("com.ixreto.musicdjlagubarat.extra.OVERWRITE", false);
            // Lists text/html as an unacceptable MIME type for the downloader.
            final ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            service.putStringArrayListExtra("com.ixreto.musicdjlagubarat.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            this.startService(service);
            // The URI is tracked after the downloader starts, and the foreground hold stays raised
            // until a DOWNLOADED, CANCELLED or ERROR result releases it.
            addDownloading(uri);
            return true;
        } else {
            hideForeground();
            return false;
        }
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Returns early for an empty name or a load already running for the same name. If the name was
     * the pending load, it is no longer pending once started here.
     */
    final void startLoading(String newFileName) {
        if (newFileName == null || newFileName.length() <= 0) return;
        if (newFileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILENAME", newFileName);
        loadingFileName = newFileName;
        startService(intent);
        if (newFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Carries an empty FILE extra and no message. It is used when no error text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloading(String fromUri) {
        return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }

    /**
     * Shortcut that never overwrites, never autoplays and passes no autoplay intent.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, connectivity is unavailable or the URI
     * is not cached. Otherwise it returns true at once, even though the file is deleted later on a
     * background task and even when the stored path is empty and nothing is done.
     */
    public final boolean deleteCache(String fromUri) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (!ConnectivityUtil.isAvailable()) return false;
        if (!cacheMap.isCached(fromUri)) return false;

        final String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The item is marked not downloaded and READY only after the delete succeeds, and
                // only then is DELETED broadcast. A failure sends an ERROR with the path instead.
                new FileDeleteTask(success -> {
                    if (success) {
                        setItemDownloaded(fromUri, false);
                        setItemState(fromUri, CacheItem.State.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // If the file is already gone, only the item's state is reset, and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * When the map is null, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return this.cacheMap != null ? this.cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    final void broadcastLoaded(String newFileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILENAME", newFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so the file name in the extra tells listeners
     * which operation was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixreto.musicdjlagubarat.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because the receivers below are registered with it and statusListener
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need a channel. This low-importance channel is kept
        // off the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY sentinel with a fresh map. The status
        // listener is attached in both cases, so map changes are broadcast from now on.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only if it is null, so a second onCreate on the same
        // instance would not register it twice. savingFileName and loadingFileName are reset so no
        // stale in-flight name blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged starts a save, so this instance does
        // not receive that save's SAVED result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this service is gone. Clearing its
        // listeners stops it from calling back into the destroyed service. Nulling cacheMap makes
        // the accessors return their fallback values.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here, and unknown actions are
     * ignored. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.START")) {
            // EMPTY
        } else if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, the save returns
            // early without doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless the timestamps show unsaved
            // changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
            // The same fallback to currentFileName applies to loads. startLoading ignores a name
            // that is still empty.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            startLoading(fileName);
        } else if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.SET_ITEM")) {
            // EMPTY
        } else if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI"), intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.OVERWRITE", false), intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixreto.musicdjlagubarat.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI"));
        } else {
            // EMPTY
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Handles FileDownloader results. The action is compared against each case in turn, but only
     * the one matching case acts on a broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            // EMPTY
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to this map when it was requested for the current cache file, or
            // when the map already has the URI as an item. Results that fit neither case are
            // ignored here.
            final boolean isFileActive = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if ("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI");
                // The URI is tracked here too, which covers downloads not started through
                // enqueueDownload. The state changes to DOWNLOADING before the event is
                // re-broadcast under the AudioCache action.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isFileActive || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    AudioCacheService.this.addDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean countForeground = false;
                    final String toPath = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH");
                    // A download for another cache file is handed to the updater below, which
                    // plays and reports it once it has recorded it there.
                    final boolean updaterReports = !isFileActive && fileName != null && !fileName.isEmpty() && toPath != null && !toPath.isEmpty();
                    // A download that is handed off is still marked downloaded here when this map
                    // also holds the item. Only autoplay and the DOWNLOADED broadcast are left to
                    // the updater.
                    if (isFileActive || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (!updaterReports && intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // EMPTY
                                }
                            }
                        }
                        // Worked out before the URI is removed from the set below, because
                        // isDownloading would be false afterwards and the hold would never be
                        // released.
                        countForeground = isFileActive || AudioCacheService.this.isDownloading(fromUri);
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(fromUri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        if (!updaterReports) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                        // When the last hold goes, a dirty map is saved and stopForeground(true)
                        // removes the notification. The counter is clamped at zero.
                        if (countForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (updaterReports) {
                        // An explicit intent to AudioCacheUpdater that copies all of the
                        // downloader's extras. The cache file name, the key and the path are then
                        // set under the names the updater reads.
                        Intent updaterIntent = new Intent("com.ixreto.musicdjlagubarat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.ixreto.musicdjlagubarat.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.ixreto.musicdjlagubarat.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ixreto.musicdjlagubarat.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFileActive || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.ixreto.musicdjlagubarat.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.ixreto.musicdjlagubarat.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.TO_PATH");
                        // Shows only the last path segment. For example, "/music/a.mp3" becomes
                        // "a.mp3". A backslash is tried only when there is no forward slash. A
                        // null path shows empty text.
                        int lastSlash = -1;
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            lastSlash = filename.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filename.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filename = filename.substring(lastSlash + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress. Notifying with the
                        // foreground notification's id updates that notification in place.
                        final Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFileActive || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // The item's state becomes CANCELLED whenever the map owns it. The hold is
                        // released only when the download was requested for the current file or is
                        // still tracked here.
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                        if (isFileActive || AudioCacheService.this.isDownloading(fromUri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(fromUri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFileActive || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // The downloader's message is forwarded when present, and otherwise the
                        // generic error is broadcast. The hold is released under the same
                        // condition as for a cancellation.
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.ERROR);
                        final String errorMessage = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isFileActive || AudioCacheService.this.isDownloading(fromUri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(fromUri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE fold another cache file
     * into the current map. Other loads install the map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            // EMPTY
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merging needs a name other than the current one and a map registered for it.
                    // The current map's items are merged into the loaded map, which then replaces
                    // cacheMap under currentFileName. The old file is deleted and marked not
                    // found, and its registry entry is removed. If any of these conditions fails,
                    // nothing happens.
                    if (intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap newCache = AudioCacheService.getCache(fileName);
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cacheMap && cacheMap != null) {
                                        newCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCache;
                                    AudioCacheService.registerCache(currentFileName, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The result of the delete is ignored.
                                    File cacheFile = getFileStreamPath(fileName);
                                    final String filePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(success -> {
                                            // EMPTY
                                        }).execute(filePath);
                                    }
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // The merge changed the map, so the change time is moved forward and
                            // the next save writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switchCache with true takes the map that the loader registered under
                        // this name, merges the current map's items into it and installs it.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                // A cancellation counts only if it is for the load in flight. The matching load
                // slot is freed.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                // During a merge, a missing file is recorded with markNotFound. No error is
                // broadcast in that case.
                if (intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                // Errors during a merge are silent. Only the load in flight reports an ERROR.
                if (!intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches saver results to the save in flight and ignores the rest. Each matching outcome
     * frees the save slot and then starts any pending load, so a pending load never overlaps a
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            // EMPTY
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED moves lastSaveTime; cancelled or failed saves leave the cache
                    // dirty, and so do changes made after the save started.
                    lastSaveTime = savingTime;
                    // Re-broadcasts the saver's SAVED under the AudioCache action with the same
                    // file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixreto.musicdjlagubarat.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixreto.musicdjlagubarat.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed off. Each branch returns,
     * so at most one is handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            // EMPTY
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                final String toPath = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.PATH");
                // Playback is started here because the downloader receiver sends the autoplay
                // intent only for downloads that it does not hand to the updater.
                if (intent.getBooleanExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixreto.musicdjlagubarat.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                            // EMPTY
                        }
                    }
                }
                // A URI is still tracked here only if the downloader receiver skipped it because
                // the current map had no such item. This is then where its hold is released.
                // Either way, listeners receive DOWNLOADED with the path the updater reports.
                if (AudioCacheService.this.isDownloading(fromUri)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(fromUri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update releases the hold only for a URI still tracked here. The
                    // map is not changed and nothing is broadcast.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(fromUri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ixreto.musicdjlagubarat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixreto.musicdjlagubarat.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is handled the same way as a cancellation. No error
                    // broadcast is sent.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(fromUri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
