package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into an AudioCacheMap, registers the map under the
 * file's name with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            if (map != null) {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Returns the map saved in the named file of the app's files, or null when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(text.toString("UTF-8"));
    }
}
