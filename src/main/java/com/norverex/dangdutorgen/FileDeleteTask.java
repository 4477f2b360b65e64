/*
 * Deletes the given paths on an AsyncTask worker thread and reports one combined result to an
 * optional callback on the main thread.
 */
package com.norverex.dangdutorgen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and calls back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean ok);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when it is deleted or is already absent. Because &= always
            // evaluates its right side, every path is still tried after a failure. Example: [gone,
            // locked] gives true, then false.
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onDeleted(ok);
    }
}
