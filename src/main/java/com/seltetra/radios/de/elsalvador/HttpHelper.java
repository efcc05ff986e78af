package com.seltetra.radios.de.elsalvador;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests and file downloads for FileDownloader.
 */
public class HttpHelper {

    /**
     * Told of the download's size and progress
     */
    public interface DownloadListener {
        /** Number of bytes between two progress reports */
        int getProgressInterval();
        /** Returns true to cancel the download */
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    /**
     * Connects to the URL; a response other than 2xx throws a FileNotFoundException naming it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int code = conn.getResponseCode();
        if ((code < 200) || (code >= 300)) {
            conn.disconnect();
            throw new FileNotFoundException("HTTP " + code + " " + url);
        }
        return conn;
    }

    /**
     * Whether the response's content type, without its parameters, is one of the given types
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to a partial file that becomes the file once complete. A cancel
     * through the listener, or an error, removes the partial file.
     */
    public static void download(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(conn.getContentLength());
        long interval = listener.getProgressInterval();
        long total = 0;
        long reported = 0;
        File partial = new File(file.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                if ((total - reported >= interval) && listener.onProgress(reported = total)) {
                    return;
                }
            }
            out.close();
            out = null;
            complete = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            conn.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
        if (!partial.renameTo(file)) {
            partial.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do with it
            }
        }
    }
}
