/*
 * Saves one cache map to storage. onHandleIntent looks up the map that AudioCacheService holds
 * under the FILENAME extra, writes it with save as UTF-8 JSON, and reports the outcome by local
 * broadcast. The service enters the foreground in onCreate, before any request is handled. save
 * and startForeground are static, so AudioCacheUpdater reuses them for its own writes.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME with AudioCacheService to that file of the
 * app's files and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service start, ahead of the first onHandleIntent, so the foreground notice
        // comes before any write.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // The result starts as ERROR, so both a name with no registered map and a failed write
        // broadcast ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename goes back to receivers, not the other extras of the request.
        resultIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the file as it
        // was.
        byte[] text = map.toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces the file's whole content rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    /**
     * A service started with startForegroundService enters the foreground on AudioCacheService's
     * channel, as Android 8 and newer require
     */
    static void startForeground(Service service) {
        // Below Android 8 nothing is done, and the service runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }
}
