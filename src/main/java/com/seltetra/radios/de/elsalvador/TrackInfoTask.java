package com.seltetra.radios.de.elsalvador;

import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

/**
 * A track info lookup in the background. The screens keep the running one in trackInfoTask, so that
 * cancelling the progress dialog, or leaving the screen, cancels it and no late result shows.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
            // nothing was left to read
        }
    }
}
