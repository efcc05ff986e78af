/*
 * Runs SetRingtoneService synchronously as an intent service and checks its effects. The fake
 * content provider registered at the MediaStore authority records inserted rows, and a byte stream
 * stands in for the file of the first row. One test puts a track at its cache path and expects the
 * bytes copied, a row marked as ringtone and the ringtone setting pointing at it. The other
 * expects a live stream and an uncached file to be refused with a toast, leaving settings and rows
 * untouched.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String URI = "http://localhost:8090/files/track2.mp3";
    /**
     * These bytes are written to the cache file and must reach the row's stream unchanged.
     */
    private static final byte[] TRACK = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44, 1, 2, 3};

    /** The device's media store as far as RingtoneManager reads it: rows with a MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps each inserted row URI to the values it was inserted with; nothing is ever removed
         * from it.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Row ids count up from 1 as size plus one, so the first insert yields the /1 URI
            // whose output stream setUp registers.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) {
            // This is the MIME type that was stored for the row, or null when the URI was never
            // inserted.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private MediaProvider media;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // Registering at MediaStore.AUTHORITY makes the resolver route MediaStore URIs to this
        // provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the file of the first row that the media store adds
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), written);
    }

    private void setAs(AudioItem item, int type) {
        // The item, an empty folder and the ringtone type go in as the service's extras, and
        // handleIntent runs the work on this thread.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent()
                .putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type)).create().handleIntent();
        // Idling the main looper runs whatever the service posted there, such as its toasts,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String setting(String name) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), name);
    }

    @Test
    public void cachedTrackBecomesRingtone() throws Exception {
        // Putting the file where AudioCacheMap.createPath places this URI makes the track count as
        // downloaded.
        File cached = new File(AudioCacheMap.createPath(URI));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), TRACK);

        setAs(new AudioItem(URI, "Track 2", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);

        // The setting holds the inserted row's URI, which the provider then resolves to
        // audio/mpeg.
        Uri ringtone = Uri.parse(setting(Settings.System.RINGTONE));
        assertEquals("audio/mpeg", media.getType(ringtone));
        assertArrayEquals(TRACK, written.toByteArray());
        assertEquals(Boolean.TRUE, media.rows.get(ringtone).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void liveStreamAndTrackNotDownloadedAreRefused() {
        Context app = RuntimeEnvironment.getApplication();
        // The refusal names the sound type, here alarm, through the string resource.
        setAs(new AudioItem("http://localhost:8090/83064/stream", "Live", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // No cache file is created here, so the track counts as not downloaded.
        setAs(new AudioItem(URI, "Track 2", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(app.getString(R.string.unable_to_set_not_downloaded, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A refused request leaves both settings unset and inserts no media row.
        assertNull(setting(Settings.System.ALARM_ALERT));
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertEquals(0, media.rows.size());
    }
}
