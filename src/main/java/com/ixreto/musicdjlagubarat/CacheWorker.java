/*
 * onStartCommand runs on the main thread and records each intent as pending; onHandleIntent runs
 * on the worker thread and calls work only for intents still pending. Every request ends in
 * exactly one answer: finish sends only if it can remove the intent, so whichever of work and
 * onDestroy comes first wins. The destroyed flag lets long work, such as a download, stop early.
 */
package com.ixreto.musicdjlagubarat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The loader's, saver's, updater's and downloader's common part: an IntentService that works one
 * intent at a time on its worker thread and stops itself when none is left. Its broadcasts go on
 * LocalBroadcastManager with category DEFAULT as com.ixreto.musicdjlagubarat.NAME.broadcast.ACTION,
 * each carrying the extras of the intent it answers. Work still queued or running when the
 * service is destroyed is answered CANCELLED. A foreground worker holds a notification on the
 * "audio_cache" channel while it works.
 */
abstract class CacheWorker extends IntentService {
    private final String name;
    private final boolean foreground;
    /**
     * Shared by the main and worker threads, hence synchronized; Intent keeps Object's equals, so
     * membership is by identity.
     */
    private final Set<Intent> pending = Collections.synchronizedSet(new HashSet<Intent>());
    volatile boolean destroyed;

    CacheWorker(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // The name's hash keeps the saver's and updater's notifications apart.
            startForeground(name.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        if (intent != null) {
            pending.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // An intent already answered CANCELLED by onDestroy is no longer pending and is skipped.
        if (intent != null && pending.contains(intent)) {
            work(intent);
        }
        if (foreground) {
            stopForeground(true);
        }
    }

    /**
     * Does the intent's work and answers it with finish.
     */
    abstract void work(Intent intent);

    final Intent broadcast(Intent intent, String action) {
        // Example: name FileDownloader and action ERROR give
        // com.ixreto.musicdjlagubarat.FileDownloader.broadcast.ERROR.
        Intent broadcast = new Intent("com.ixreto.musicdjlagubarat." + name + ".broadcast." + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra into the answer, so a receiver can tell which request it
        // answers.
        broadcast.putExtras(intent);
        return broadcast;
    }

    /**
     * Sends without ending the request, for interim broadcasts such as progress.
     */
    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Sends the answer, unless the intent was answered CANCELLED already.
     */
    final void finish(Intent intent, Intent answer) {
        if (pending.remove(intent)) {
            send(answer);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Iterates over a copy, because finish removes from the set being walked.
        for (Intent intent : new ArrayList<>(pending)) {
            finish(intent, broadcast(intent, "CANCELLED"));
        }
        super.onDestroy();
    }
}
