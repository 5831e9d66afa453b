/*
 * Deletes the given paths in a background task and passes one combined result to an optional
 * callback on the main thread.
 */
package com.pelridex.thirunallaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success; a failed path makes it false without
        // stopping the others.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onResult(result);
    }
}
