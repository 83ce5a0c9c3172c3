package com.meldetec.teloletpoharyanto;

import android.os.AsyncTask;

import java.io.File;

/*
    Deletes files off the UI thread and tells its callback, on the UI thread, whether all of
    them are gone.
*/

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failure makes the result false, but the
            // remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no paths given the result is true.
        callback.onResult(success);
    }
}
