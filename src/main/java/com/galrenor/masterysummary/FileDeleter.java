/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes the first path and onPostExecute
 * passes the boolean on.
 */
package com.galrenor.masterysummary;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] counts; false when the file is absent or can't be deleted, such as a
        // non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleted(result);
        }
    }
}
