/*
 * Wraps File.delete in an AsyncTask; the listener gets its boolean, which is false when the file
 * is missing or is a non-empty directory.
 */
package com.ixreto.musicdjlagubarat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread and hands the outcome to its listener
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
