/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage by
 * local broadcast: DOWNLOADING before the transfer, PROGRESS during it, and then DOWNLOADED, ERROR
 * or CANCELLED. onHandleIntent reads the request extras, and downloadFile resolves the destination
 * file and holds a Wi-Fi lock while HttpHelper writes it. The inner ProgressReporter turns
 * HttpHelper callbacks into PROGRESS broadcasts. Cancel requests arrive on the main thread through
 * onStartCommand, which sets volatile flags that the worker thread reads. Broadcasts copy the
 * request intent's extras when there is one, so receivers can match them to their own request.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate and used for every notification, so broadcasts stay inside the app's
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after downloadFile returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The reporter for the current transfer, replaced on each downloadFile call; keeping it here
     * lets a cancel set its flag while HttpHelper is still running.
     */
    volatile ProgressReporter progress;
    /**
     * sourceUri and timestamp hold the URI and TIMESTAMP extra of the request being handled, so
     * onStartCommand can decide whether a cancel request targets it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Receives HttpHelper's download callbacks; onProgress returns its cancelled flag to
     * HttpHelper.
     */
    private final class ProgressReporter implements HttpHelper.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives 5 MB steps, while a 10 MB total gives 512 KB,
            // which is raised to 2,097,152 bytes (2 MB); an unknown total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 0x200000);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());

                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", fromUri);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until HttpHelper calls this, totalBytes stays 0, which gives the 2 MB interval.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the destination file, or null when fromUri or toPath is null or the transfer throws
     * an IOException after an ERROR broadcast. When overwrite is false, an existing file is
     * returned without any network access.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String newFileName = URLUtil.guessFileName(fromUri, null, null);
            if (newFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, newFileName);
        }

        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs with the
        // screen off.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                intent.putExtras(requestIntent.getExtras());

            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", fromUri);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", absPath);
            broadcastManager.sendBroadcast(intent);

            // Copies the request intent, so the reporter's extras come from that copy.
            progress = new ProgressReporter(fromUri, new Intent(requestIntent));
            try {
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection conn = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

                if (conn != null) {
                    // A rejected content type is thrown as FileNotFoundException so it takes the
                    // same IOException path, which sends ERROR and returns null.
                    if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(conn, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    HttpHelper.download(conn, file, progress);
                }

                return file;
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(fromUri, e.getMessage(), requestIntent);
                return null;
            }
        } finally {
            // Checks isHeld, since the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Sends CANCELLED carrying the URI and the request's extras.
     */
    private void notifyCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR carrying the URI, the message and the request's extras.
     */
    private void notifyError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());

        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", fromUri);
        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, and both of them broadcast
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so a transfer still running on the worker thread stops reporting
        // progress and ends with CANCELLED.
        cancelled = true;
        if (progress != null)
            progress.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if ("com.seltetra.radios.de.elsalvador.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        sourceUri = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.seltetra.radios.de.elsalvador.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.seltetra.radios.de.elsalvador.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.extra.OVERWRITE", true);

        if (sourceUri == null || toPath == null) {
            notifyError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destination = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download sends CANCELLED even when a file
        // came back. A null result that is not cancelled has already sent ERROR.
        if (cancelled) {
            notifyCancelled(sourceUri, intent);
        } else if (destination != null) {
            String absPath = destination.getAbsolutePath();
            Intent completeIntent = new Intent();
            completeIntent.setAction("com.seltetra.radios.de.elsalvador.FileDownloader.broadcast.DOWNLOADED");
            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                completeIntent.putExtras(intent.getExtras());
            completeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", sourceUri);
            completeIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TO_PATH", absPath);
            broadcastManager.sendBroadcast(completeIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.seltetra.radios.de.elsalvador.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI");
                long millis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean matchesTime = true;
                // A zero on either side skips the time check; for example, a cancel stamped 1000
                // against a download stamped 2000 does not apply.
                if (millis != 0 && timestamp != 0 && millis < timestamp)
                    matchesTime = false;

                // A cancel without FROM_URI stops whatever is running, whatever its time.
                // Otherwise the URI must be non-empty, equal the current sourceUri, and pass the
                // time check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && matchesTime)) {
                    cancelled = true;
                    if (progress != null)
                        progress.cancelled = true;

                    notifyCancelled(sourceUri, intent);
                    // Asks the service to stop, which leads to onDestroy setting the flags again.
                    stopSelf();
                }
            }
        }

        // Every intent, including cancels, is still queued for onHandleIntent, which returns early
        // on a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
