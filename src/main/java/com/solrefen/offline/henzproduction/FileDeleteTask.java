/*
 * Deletes a set of files on an AsyncTask worker thread and passes one combined result to an
 * optional callback on the main thread.
 */
package com.solrefen.offline.henzproduction;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path that does not exist counts as deleted. Only a failed delete of an existing
            // file makes the result false, and the loop goes on, so every other path is still
            // tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // A null callback is allowed; the files are deleted all the same.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
