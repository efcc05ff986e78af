package com.seltetra.radios.de.elsalvador;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of an audio file at a URL, or at a file path; executed with that address. Over the
 * network only the tag at the file's start is read, not the whole file.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        InputStream in = null;
        try {
            URL url = uris[0].startsWith("/") ? new File(uris[0]).toURI().toURL() : new URL(uris[0]);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
            return TrackInfo.read(in, "file".equals(url.getProtocol()) ? connection.getContentLength() : -1);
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
