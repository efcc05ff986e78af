package com.seltetra.radios.de.elsalvador;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file among the app's assets; executed with its descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        InputStream in = null;
        try {
            in = files[0].createInputStream();
            return TrackInfo.read(in, files[0].getLength());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
