/*
 * onHandleIntent reads the item, folder and type extras and runs a chain of checks, where the
 * first one that fails sets the error message. Only when every check passes does openTrack supply
 * a stream, which addToMediaStore copies and turns into the content Uri that is made the default
 * sound. Whether it succeeds or fails, exactly one local broadcast goes out, carrying the type.
 * Failures are also shown as a toast posted to the main thread.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a downloaded track (or an asset track) as ringtone, notification sound or alarm sound: the
 * file is copied into the shared Ringtones, Notifications or Alarms folder through MediaStore and
 * handed to RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE after showing it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means ringtone; any value other than notification or alarm is also
        // labelled and filed as a ringtone below.
        int type = intent.getIntExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // typeName fills the placeholder in the per-type error strings.
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        // May be null; the ringtone check below is then skipped.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Stays null only if every check passes and the copy succeeds.
        String error = null;
        if (item == null) {
            error = getString(R.string.error_invalid_parameters);
        } else if (item.type.isLiveStream()) {
            error = getString(R.string.unable_to_set_live_stream, typeName);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            error = getString(R.string.unable_to_set_no_external_storage, typeName);
        } else if ((type == RingtoneManager.TYPE_RINGTONE) && (telephonyManager != null)
                && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            error = getString(R.string.unable_to_set_ringtone_on_wifi);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) {
            error = getString(R.string.write_settings_permission_request);
        } else {
            try {
                // A null stream means a non-asset track with no cached file.
                InputStream source = openTrack(item, folder);
                if (source == null) {
                    error = getString(R.string.unable_to_set_not_downloaded, typeName);
                } else {
                    // addToMediaStore closes the source itself, even when it throws.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(source, item, type));
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = getString(R.string.unable_to_set_file_error, typeName);
            }
        }
        // For example, success sends action "...SetRingtoneService.RINGTONE_SET" and failure sends
        // "...SetRingtoneService.ERROR".
        Intent result = new Intent("com.seltetra.radios.de.elsalvador.SetRingtoneService." + ((error == null) ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
        if (error != null) {
            result.putExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE", error);
            // A final copy is needed so the anonymous Runnable can capture it.
            final String message = error;
            // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset of the playlist's audio folder, or the track's file in the cache; null when the
     * track has not been downloaded
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        File file = new File(AudioCacheMap.createPath(item.uri));
        return file.exists() ? new FileInputStream(file) : null;
    }

    private Uri addToMediaStore(InputStream source, AudioItem item, int type) throws IOException {
        // The display name is the last path segment, taken from the cached file's path for
        // downloaded tracks.
        String name = new File(item.isAsset() ? item.uri : AudioCacheMap.createPath(item.uri)).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Any null or non-audio guess falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, ((mimeType != null) && mimeType.startsWith("audio/")) ? mimeType : "audio/mpeg");
        // At most one of these flags is true; a type outside the three known values sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out = null;
        try {
            // From Q the row is inserted first and written through the resolver. Before Q the file
            // is written straight into the public folder and registered by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = (uri != null) ? resolver.openOutputStream(uri) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is not checked; an unusable folder shows up as an IOException
                // from FileOutputStream.
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                values.put(MediaStore.MediaColumns.DATA, target.getPath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getPath()), values);
            }
            // Either null is turned into an IOException, so the caller reports a file error.
            if ((uri == null) || (out == null)) {
                throw new IOException("MediaStore refused " + name);
            }
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which stops the loop.
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Runs on every path, so the source is always closed here.
            source.close();
            if (out != null) {
                out.close();
            }
        }
        return uri;
    }
}
