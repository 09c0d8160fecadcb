package com.belrazo.mp3dangdut.koplo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file paths in the background, then runs its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Void> {
    private final Runnable callback;

    public FileDeleteTask(final Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final String... filePaths) {
        for (String filePath : filePaths) {
            new File(filePath).delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        callback.run();
    }
}
