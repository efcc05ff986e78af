package com.seltetra.radios.de.elsalvador;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status: the page "7.html" in place of the stream address's last
 * path segment, whose body reads "current listeners,status,peak,max,unique listeners,bitrate,song title".
 * Executed with the stream address. The listener gets the status; on failure it gets onError with the
 * reason, then TrackInfo2.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /** The page came, but it has no body: it is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be had. */
    static final int ERROR_UNREACHABLE = -2;
    /** The page's body is not a status line. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private static final int MAX_PAGE_LENGTH = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface AudioLoadListener {
        void onLoaded(TrackInfo2 info);

        /** html is the page that was read (null for ERROR_UNREACHABLE); reason is one of the ERROR_ codes. */
        void onError(String html, int reason);
    }

    private final AudioLoadListener listener;
    private String errorHtml;
    private int error;

    StreamInfoTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        String page;
        try {
            page = readPage(new URL(new URL(urls[0]), "7.html"));
        } catch (IOException e) {
            return fail(null, ERROR_UNREACHABLE);
        }
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return fail(page, ERROR_NOT_STATUS_PAGE);
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7)
            return fail(page, ERROR_BAD_STATUS_LINE);
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++)
                figures[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return fail(page, ERROR_BAD_STATUS_LINE);
        }
        return new TrackInfo2(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                Html.fromHtml(fields[6]).toString().trim());
    }

    private TrackInfo2 fail(String html, int reason) {
        errorHtml = html;
        error = reason;
        return TrackInfo2.empty();
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Stream servers give the status page to browsers only, and the stream to players.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) > 0)
                page.write(buffer, 0, count);
            return new String(page.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (error != 0)
            listener.onError(errorHtml, error);
        listener.onLoaded(info);
    }
}
