/*
 * Runs one file deletion on a background thread and hands File.delete's result to the callback on
 * the main thread. Only the first path passed to execute is used, and a null callback drops the
 * result.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then tells the callback whether
 * the file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (null != callback) {
            callback.onDeleted(deleted);
        }
    }
}
