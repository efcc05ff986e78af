package com.seltetra.radios.de.elsalvador;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
