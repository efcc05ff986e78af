/*
 * Drives one radio station's playlist screen. It shows the tracks in a RecyclerView, plays them
 * through a bound AudioService and keeps their download state in step with a bound
 * AudioCacheService. The playlist is built from resource arrays, or, when it can be expanded,
 * loaded and expanded by Radio197102_PlaylistManager, which hands the result back through a static
 * field plus a local broadcast. onStart binds both services and registers three local receivers,
 * and onStop undoes every one of these steps. Broadcasts and service callbacks then update the
 * title, time, buttons and list, and the row context menus set sounds, share, show track info and
 * manage downloads.
 */
package com.seltetra.radios.de.elsalvador;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row and
 * context-menu listener for AudioListAdapter, so every user action comes back to methods in this
 * class. These methods then act on the shared playlist and audioService fields.
 */
public class Radio197102 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;

    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it after a load or expand, and
     * onServiceConnected replaces it with the service's own instance when the two are the same
     * list. After that, index changes made by the service are seen here directly.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Between onStop and
     * the next connection it can still point at the service from an earlier binding.
     */
    private AudioService audioService;
    /**
     * True once playerConnection has connected. onStop and onServiceDisconnected reset it, and
     * together with serviceBindPending it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Null until cacheConnection connects, and reset in onStop and onServiceDisconnected.
     * CacheSyncTask and the download menu entries check it and fall back to service intents when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService. When binding fails it stays false, so the next
     * onStart tries again and onStop does not unbind.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheHolder;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each tick of the blinker, so the time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * The blinker's runnable makes the current-time text flash. It is started when the service
     * reports Paused for this playlist. Every stop is followed by forcing the view back to
     * VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The one cache reconciliation that may be running. updateCacheState cancels it before
     * starting a new one, and onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * pendingAutoPlay asks for track 0 and autoPlayTrack asks for a given index, with -1 meaning
     * none. Both are used up once, by refreshPlaylistAdapter or onServiceConnected, whichever runs
     * first with a service and a playlist.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Set when the track list comes from a feed that the playlist manager loads and expands.
     * onRestart and onStop only reload or save through the manager when it is true, and it is kept
     * across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. Only expandable playlists get
     * it.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation that was asked for before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Pending ringtone request: permissionRequestCode holds 1 (ringtone), 2 (notification) or 3
     * (alarm), and permissionRingtoneType holds the playlist index of the chosen track. Both are
     * -1 when nothing is pending and are reset after each request finishes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track-info dialog state. All of these are written to the instance state so the dialog and a
     * running lookup survive recreation. trackInfoItem is non-null only while a lookup is wanted
     * or running.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The info lookup that is running, so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup gave no info. The dialog for that uri then opens at
     * once without a new lookup. It is volatile because it may be read off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    private int controlColor = 0xdfffffff;
    private int controlColorAlt = 0xdfffffff;

    /**
     * Station index. It defaults from StationNames in onCreate, and its name is the share text
     * when no track text can be built.
     */
    int stationId = -1;
    private int displayRotation = -1;

    /**
     * True from the bindService call until the connection is made or onStop unbinds. It keeps
     * onStart from binding a second time while a connection is still on its way.
     */
    private boolean serviceBindPending = false;

    /**
     * Gate the row context-menu entries and their handlers. As initialised here, only share is on,
     * along with the track-info entry, which has no gate.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Finds the time view lazily, because the reference can be missing before the controls stub is
     * inflated. Writes are silently dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Works out the tint for the controls. A white accent is taken to mean no usable accent, so
     * the text color of the toolbar theme is used instead. If no toolbar theme is set,
     * controlColor keeps its previous value. controlColorAlt is then derived from the theme's
     * accent, with controlColor as the fallback.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int tndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tndex != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tndex));
                controlColor = accentColor;
            }
        } else {
            controlColor = accentColor;
        }

        controlColorAlt = controlColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), controlColor);
        }

        // Tints play, pause, stop, title and time with controlColor. Each view is null-checked,
        // because the inflated controls layout may not contain all of them.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences shared by the repeat mode (REPEAT_MODE) and the shuffle mode
     * (PLAYLIST_MODE). They are separate from the per-activity getPreferences file that holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. The cancel
     * listener covers back presses and taps outside, so a caller can reset its pending state on
     * every way out.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns true when the device has a phone radio. A missing TelephonyManager also counts as a
     * phone, so only PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M) on, changing system sounds needs the user-granted write-settings permission.
     * Earlier versions have no runtime check, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and a ringtone needs a phone. Each failed check shows its
     * own toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int fileResId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(fileResId) ? playlist.getItem(fileResId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request and checks the storage permission. If it is granted, the sound is set at
     * once. If not, the request code (1 to 3) goes to requestPermissions, either directly or after
     * a rationale dialog, and onRequestPermissionsResult finishes the job with the stored track
     * index.
     */
    private void setAsSound(int type, int fileResId) {
        permissionRequestCode = type;
        permissionRingtoneType = fileResId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the permission prompt. The default label
                                // falls through into the negative case, so any other button clears
                                // the pending request just like Cancel does.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio197102.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Maps request code to sound type: 1 is ringtone, 2 notification, 3 alarm. Any other
            // value sets nothing. The pending fields are cleared afterwards in every case.
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult checks again and calls setAsSound with the stored values. Declining or
     * cancelling the dialog clears them instead.
     */
    private void requestWriteSettingsPermission(int type, int fileResId) {
        permissionRequestCode = type;
        permissionRingtoneType = fileResId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
    }

    /**
     * Turns a RingtoneManager type into its display label for the toasts. The callers only pass
     * the three RingtoneManager types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when the caller reports playing and the service's playlist is
     * this one. For example, if stateChange is true but the service is playing another station's
     * list, play stays visible and pause stays hidden.
     */
    private void updatePlayPauseButtons(boolean stateChange) {
        boolean successfulChange = stateChange && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (successfulChange) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (successfulChange) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a playlist with no tracks yet (path, AUTOMATIC source, stored shuffle mode, repeat
     * OFF, owner class) and publishes it through the manager's static current playlist. The EXPAND
     * intent then carries the resource array ids and asks for a save after expanding. The result
     * comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio197102_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio197102/radio_playlist_416339_432666_197102";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        Radio197102_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio197102_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio197102_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio197102_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio197102_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197102_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        setRefreshAnimating();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to a fresh expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.action.LOAD", null,
                this, Radio197102_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197102_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Only then is
     * the path built and checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Brings the cache entries of the playlist in line with the files on disk and with what the
     * service is playing. updateCacheState sets activity before execute. doInBackground reads the
     * activity's fields from a worker thread and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio197102 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                // When external storage is not mounted, fileIsPresent is always false below. Every
                // cached entry is then marked uncached, and every DOWNLOADED entry is reset to
                // NONE.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only when the network is available. Otherwise they stay
                // QUEUED until a later sync.
                boolean autoDownloadEnabled = NetworkState.isAvailable();

                // With a bound player the sync also fixes the playback states. Without one it only
                // checks that files are present.
                if (audioService != null) {
                    // The playing item only counts when the service holds this same list.
                    // Otherwise it is compared with AudioItem.empty().
                    boolean foundCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentAudioItem = foundCurrentPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

                            // Only tracks the cache already knows about are checked against disk.
                            // Unknown uris are left alone.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A track marked cached whose file is missing, or whose storage is
                                // unmounted, is marked not downloaded.
                                if (cacheItem.cached) {
                                    boolean fileIsPresent = storageMounted
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileIsPresent) {
                                        audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry without the cached flag becomes cached if
                                    // its file is there, and goes back to NONE if it is not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsPresent = storageMounted
                                                && activity.isCachedFilePresent(cacheItem.fileName);
                                        if (fileIsPresent) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Downloads queued entries only for downloadable tracks that are
                                // not live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!foundCurrentPlaylist || !isCurrentAudioItem) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the state as the earlier steps set it.
                            if (foundCurrentPlaylist && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileIsPresent = storageMounted
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileIsPresent) {
                                        audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsPresent = storageMounted
                                                && activity.isCachedFilePresent(cacheItem.fileName);
                                        if (fileIsPresent) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw the list.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Redraws the rows only for a sync that finished, changed something and still has a
            // list view.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then commits it synchronously under
     * REPEAT_MODE. PlaylistManagerReceiver reads it back whenever a list is loaded or expanded. An
     * empty or null message skips the toast, which the menu entries rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast once and only changes its text afterwards, so fast toggles show the newest
     * message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view, which shows it as busy, when the menu item exists.
     * Otherwise it sets startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void setRefreshAnimating() {
        boolean wantProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wantProgress = false;
        }
        startProgressWhenReady = wantProgress;
    }

    /**
     * Collapses the action view and also drops a pending start, so a menu created later does not
     * show a refresh that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText keeps the last title shown. It is saved in the instance state and compared with
     * R.string.no_track when playback stops.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * "This playlist" means the service's list isSameAs ours, which need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is playing this list. The title is rewritten only after
     * trackTitleView was cleared, by playTrack or onStop. In other states it is left to the
     * broadcasts.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int currentPosition = audioService.getPosition();
                // -1 from getPosition means the position is unknown and shows as "0:00".
                String currentTimeText = currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00";
                setCurrentTimeText(currentTimeText);

                // Starts the one-second progress loop, in place of one still pending.
                // progressUpdater keeps posting itself only while the service reports playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Buttons follow isPlaying, so a paused or stopped service shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with the playback
     * state and current index. NO_POSITION, for example on an empty list, is stored as 0, so
     * refreshPlaylistAdapter scrolls back to the top.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.action.SAVE", null,
                this, Radio197102_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197102_playlist.json");
        Radio197102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Returns without changes when the service holds another list, so a different station
        // keeps playing untouched. For the same list as a new object, the current index is copied
        // over. The playback state is always copied, and the service is switched to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 4 but its current item is another
                    // track. That track is searched in the new list by item, then by uri, and if
                    // found at 6, the new list's index becomes 6. An index that is not found, or
                    // that is out of range, leaves the new list's index alone.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            position = newPlaylist.indexOf(currentAudioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps the list afterwards, so the row layout
     * and listeners are set once. It then starts a cache sync, restores the saved scroll row and
     * uses up any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio197102));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        updateCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay request starts only when the service is stopped, or paused on another
            // list. A track that is playing, or paused on this list, is not interrupted. The flags
            // are cleared either way, so each request is tried once.
            if (autoPlayTrack >= 0) {
                Playlist thisPlaylist = audioService.getPlaylist();
                boolean foundCurrentPlaylist = playlist.isSameAs(thisPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !foundCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist thisPlaylist = audioService.getPlaylist();
                boolean foundCurrentPlaylist = playlist.isSameAs(thisPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !foundCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197102_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides whether the parent screen can be reached, with "material" as
        // its argument.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white toolbar color leaves the controls background alone. The accent color is always
     * passed on, and applyThemeColors treats white as a sign to fall back to the theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorArg, int accentColorArg) {
        if (toolbarColorArg != Color.WHITE) {
            toolbarColor = toolbarColorArg;
            final LinearLayout controlsFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsFrame != null) {
                controlsFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColorArg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play, pause and stop actions go to the service as intents whose action strings the
     * service supplies. Previous and next go to the service only while it plays this list.
     * Otherwise they just move this list's current index and redraw the rows, so the next play
     * starts there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The list is handed over before the play intent, so the service plays this
                // station from the list's current index. The index is 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode the way
                // getPlaylistMode does, with the stored preference first.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the mode counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps with a negative id are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        playTrack(id);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index, then goes on only if the adapter has an item there and a
     * service reference is held. The service gets this list with autoplay off and a play intent
     * for the index. Clearing trackTitleView makes the next updateNowPlayingUi write the title. If
     * the reference is held but not bound, it binds again and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(id) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Sets the mode on this list and also on the service's list, which may belong to another
     * screen. It then commits it under PLAYLIST_MODE, where getPlaylistMode finds it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist thisPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (thisPlaylist != null) {
            thisPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, then this list's mode, then the service's, then SEQUENTIAL. A
     * stored name that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub must be inflated before the buttons are looked up, since they live in
        // the inflated layout. The saved state is then restored before the playlist source is
        // chosen, because the track-info state changes how fresh the feed must be.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio197102_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls itself.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when rows change but the list size does
        // not.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean mustReloadDataFromRawFeed = false;

        // A saved trackInfoItem means a lookup was running when the activity was destroyed.
        // mustReloadDataFromRawFeed then forces a fresh feed load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                mustReloadDataFromRawFeed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not start the track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. pendingAutoPlay starts false, so only an explicit
            // track plays on its own, and a recreated activity does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent. The running
        // one answers through PlaylistManagerReceiver, and only the refresh state is set up here.
        boolean loadingTheFeed = Radio197102_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingTheFeed) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio197102_track_types,
                    R.array.Radio197102_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The feed may be up to a day old: 24 × 60 × 60 × 1000 = 86,400,000 ms. An age of
                // 0 forces a fresh copy while track info is shown or was being fetched.
                long maxFeedAge = showingTrackInfo || mustReloadDataFromRawFeed ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxFeedAge);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays,
                // with no round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio197102/radio_playlist_416339_432666_197102";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio197102_track_files,
                        R.array.Radio197102_track_titles,
                        R.array.Radio197102_track_descriptions,
                        R.array.Radio197102_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio197102_track_types,
                        R.array.Radio197102_track_files);
                // On a fresh start while the manager is busy, the refresh action follows whether
                // the list can be expanded. After recreation the saved values from above are kept.
                needRefreshAction = playlistExpandable;
            }

            boolean expandingTheFeed = Radio197102_PlaylistManager.isExpanding(this);
            if (expandingTheFeed) {
                setRefreshAnimating();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no toolbar swatch yet, so the theme's text color tints the controls until
        // onToolbarSwatchReady supplies real colors.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player binding sends START with player type 3. Binding is skipped while a binding
        // already exists or is on its way.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            // A false result leaves cacheServiceBound false, so onStop skips unbinding and the
            // next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they only hear broadcasts sent
        // inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is already held. onServiceConnected refreshes again once
        // the binding is live.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the open info dialog only while it is showing. Otherwise
        // the last stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return. An EXPANDED status expands again and
        // SAVED reloads a file up to a day old (86,400,000 ms). Any other status leaves the list
        // as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio197102_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxFeedAge = 1 * 24 * 60 * 60 * 1000L;
                loadPlaylist(maxFeedAge);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar when enabled and removed from the menu otherwise.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept for setRefreshAnimating. A pending start from before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                setRefreshAnimating();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle and repeat entries apply their mode without a toast and then leave handled
        // false. The superclass gets a turn, and its result decides the return value.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareSubjectText = "";
                // Share text comes from the service's now-playing text, unless it is the no-track
                // placeholder, followed by a space and the uri when the track's uri can be shared.
                // Without a track, the list's current item is used. If all of these are empty, the
                // text names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareSubjectText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        int shareMessageLength = shareSubjectText.length();
                        if (shareMessageLength > 0) {
                            shareSubjectText += " ";
                        }
                        shareSubjectText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        shareSubjectText = nowPlayingText;
                    }
                }

                if (shareSubjectText.length() == 0) {
                    shareSubjectText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubjectText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistAdapter can scroll
                // back to it when the new list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }

        return handled;
    }

    /**
     * Example: title "News", album "A", artist "B" and no shoutcast data give "News (A, B)". A net
     * stream then gets " " plus its uri. An item without a title uses its uri alone, and an item
     * with neither, or a null item, yields an empty text, so the caller's station-name fallback
     * applies.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackTitle = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                // The year field is used as the extra metadata shown after album and artist.
                String shoutcastMetadata = audioItem.year;
                boolean metadataPresent = false;

                boolean albumPresent = false;
                if (album != null && album.length() > 0) {
                    albumPresent = true;
                    metadataPresent = true;
                }

                boolean artistPresent = false;
                if (artist != null && artist.length() > 0) {
                    artistPresent = true;
                    metadataPresent = true;
                }

                boolean shoutcastMetadataPresent = false;
                if (shoutcastMetadata != null && shoutcastMetadata.length() > 0) {
                    shoutcastMetadataPresent = true;
                    metadataPresent = true;
                }

                // Joins what exists in album, artist, metadata order. For example, artist "B" and
                // metadata "X" with no album give "Title (B, X)".
                if (metadataPresent) {
                    trackTitle += " (";
                    if (albumPresent) {
                        trackTitle += album;
                        if (artistPresent) {
                            trackTitle += ", " + artist;
                        }
                        if (shoutcastMetadataPresent) {
                            trackTitle += ", " + shoutcastMetadata;
                        }
                    } else if (artistPresent) {
                        trackTitle += artist;
                        if (shoutcastMetadataPresent) {
                            trackTitle += ", " + shoutcastMetadata;
                        }
                    } else if (shoutcastMetadataPresent) {
                        trackTitle += shoutcastMetadata;
                    }
                    trackTitle += ")";
                }

                boolean trackIsNetStream = audioItem.hasShareableUri();
                if (trackIsNetStream) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                final String trackURI = audioItem.uri;
                if (trackURI != null && trackURI.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string, while empty text stays empty so
        // callers can tell it is missing.
        String nowPlayingText = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlayingText;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are saved on every pause, so they are current even if
        // the process is killed.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistExpandable && !Radio197102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only pending, because bindService was already called in onStart and
        // its connection must be released.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop and the blinking stop here; onStart and onServiceConnected start them
        // again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing these references makes updateNowPlayingUi and the Stopped handler look them up
        // again. The title is then rewritten on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also drops a pending refresh start, so a menu built after a restart does not animate for
        // a request this activity no longer hears about.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and the view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. Dialog 3 is the progress shown during a lookup. Cancelling it
        // cancels the task and removes the dialog, so the next showDialog(3) starts a new lookup.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, metadata, description) shows its heading,
                // rule and text only when the value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String tracktitletext = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(tracktitletext);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out. A restored offset then lands on the same spot.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts a lookup that fits the item. A live stream uses StreamInfoTask unless its uri
            // is lastBadHtml, which opens the dialog at once with empty info. An asset is opened
            // from the package, and anything else uses RemoteInfoTask. Each task reports back
            // through a listener or callback.
            case 3: {
                final AudioItem trackInfoItemFinal = trackInfoItem;
                if (trackInfoItemFinal != null) {
                    if (trackInfoItemFinal.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(trackInfoItemFinal.uri)) {
                            trackInfoItem = trackInfoItemFinal;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new ShowTrackInfoListener(this, trackInfoItemFinal));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackInfoItemFinal.uri });
                        } else {
                            showTrackInfo(trackInfoItemFinal, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = trackInfoItemFinal;
                        TrackInfoCallback trackInfoHandler = new ShowTrackInfoCallback(this, trackInfoItemFinal);
                        if (trackInfoItemFinal.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                            pendingTask = assetInfoTask;
                            try {
                                String uri = trackInfoItemFinal.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the uri. For example,
                                // folder "x" and uri "a.mp3" give "x/a.mp3", while a null or empty
                                // folder leaves the uri alone.
                                String path = prefix == null || "".equals(prefix) ? uri : prefix + '/' + uri;

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor fileDescriptor = assetManager.openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio197102ShowTrackInfoRunnable(this, trackInfoItemFinal));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { trackInfoItemFinal.uri });
                        }
                    }
                } else {
                    // With no item to look up, the dialog removes itself once it has been shown, and says so.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes a lookup. The posted runnable runs on the handler's thread, removes the progress
     * dialog, fills the fields and shows dialog 2. A live stream whose lookup returned no info is
     * remembered in lastBadHtml, so asking again skips the network.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String tracktitletext;
                    String shoutcastMetadata;
                    String newlineText = System.getProperty("line.separator");

                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        String streamTitle = trackInfo2.getSongTitle();
                        int trackTitleLength = streamTitle.length();
                        if (trackTitleLength > 0) {
                            // Example: title "Radio" and song "X" give "Radio", two line
                            // separators, then "X". The status, listener counts and bitrate go
                            // into the metadata section.
                            tracktitletext = item.title + newlineText + newlineText + trackInfo2.getSongTitle();
                        } else {
                            tracktitletext = item.title;
                        }

                        shoutcastMetadata = getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newlineText
                                + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newlineText
                                + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newlineText
                                + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newlineText
                                + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    } else {
                        tracktitletext = item.title;
                        shoutcastMetadata = "";
                    }

                    trackInfoTitle = tracktitletext;
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isDifferentFromLastHtml(item.uri) && item.type.isLiveStream()
                            && (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }

            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a lookup still running, so it does not call back into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // The track info helpers (ShowTrackInfoCallback, Radio197102ShowTrackInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        pendingTask = null;
    }

    void hideTrackInfoLoading() {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) also interrupts the worker. The old task stops at its next isCancelled
        // check, and its onPostExecute does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns false for a null uri. Otherwise it returns true unless the uri equals the last one
     * that gave no info, as in "a" vs "b", which is true.
     */
    private boolean isDifferentFromLastHtml(String htmlSource) {
        boolean isDifferent = htmlSource != null && !htmlSource.equals(lastBadHtml);
        return isDifferent;
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, so onContextItemSelected reads the track index
        // from getItemId. Rows outside the list get no menu.
        boolean positionInPlaylist = playlist != null && playlist.isValidIndex(position);
        if (!positionInPlaylist) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from onCreateItemContextMenu. An id of -1 goes to the
        // superclass.
        final int trackId = item.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set sounds, 4 shares and 6 shows info. Groups 11 to 19 start downloads,
        // cancel them, play, pause, stop, reset counts and delete cached files.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first. setAsSound then checks the
                    // storage permission, so either request can lead to a system prompt.
                    if (canWriteSettings()) {
                        setAsSound(1, trackId);
                    } else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackId);
                    } else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackId);
                    } else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        final AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A new request code from IdGenerator for each PendingIntent keeps it from
                        // matching, and so replacing, an earlier one with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent tempIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
                                this, AudioService.class);
                        tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackId);
                        tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio197102_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a pending LOAD intent for the playlist file, so
                        // the service can reload this list when the download's autoplay fires.
                        Intent loadIntent = Radio197102_PlaylistManager.createLoadIntent(this,
                                "Radio197102_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, tempIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // Once the download finishes, the cache service fires
                            // playPendingIntent. Without a binding, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                tempIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);

                                tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(tempIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent tempIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(tempIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent tempIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(tempIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent tempIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(tempIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean itemRemoved = false;
                    // For the current track playback is stopped first. In both cases the cache
                    // count for the uri is set to 0, and the rows are redrawn only when a count
                    // was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(trackId), 0);
                        }
                        itemRemoved = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(trackId), 0);
                        itemRemoved = true;
                    }

                    if (itemRemoved) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent tempIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            tempIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(tempIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If the permission is now granted, the stored
        // request runs through setAsSound. If not, it is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != (-1) && permissionRingtoneType != (-1)) {
                    setAsSound(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the request codes from setAsSound. A denied request sets nothing, and
        // the pending fields are cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * On connection it refreshes the now-playing UI and starts the blinker if this list is paused.
     * It then links playlists: if the service already holds a non-empty copy of this list, that
     * instance is adopted, and if it holds nothing the service gets ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                if (isPaused && blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist thisPlaylist = audioService.getPlaylist();
                if (thisPlaylist != null && thisPlaylist.size() != 0) {
                    boolean changePlaylist = playlist.isSameAs(thisPlaylist);
                    // After adoption both sides share one Playlist object, so the service's track
                    // changes show up in the rows at once.
                    if (changePlaylist) {
                        playlist = thisPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(thisPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    boolean previewMode = false;
                    audioService.setAutoPlay(previewMode);
                }

                // Like refreshPlaylistAdapter, this path plays the requested track only when the
                // service is stopped, or paused on another playlist. Clearing the flags stops the
                // adapter refresh from starting it a second time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Unlike the autoPlayTrack path, a pending autoplay here starts track 0
                    // without checking the service state.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // First merges entries from the shared audio_cache.dat, then makes this station's file
            // the service's cache file. The sync that follows reconciles the playlist against the
            // merged state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio197102_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheHolder = null;
        }
    };

    /**
     * Updates the seek bar and time about once a second. It reposts itself only while the service
     * is playing, through the seek bar or, without one, the time view. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so a second station playing does not
            // change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name. A name that matches no PlaybackState
                // constant makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // resets the progress to the start.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinker. Playing and the other states stop
                    // it and make the time view visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is cleared unless it is already empty or
                        // the no-track text.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and a cache sync marks which row is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. Any text that arrives while stopped,
                // with a real title still showing, clears the title instead.
                String notifySubtitle = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (notifySubtitle == null || notifySubtitle.length() == 0) {
                    notifySubtitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    notifySubtitle = "";
                }
                setTrackTitle(notifySubtitle);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list becomes this screen's
     * list, with the stored repeat and shuffle modes, and is synced with the service. A missing
     * saved list leads to an expand, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service is pointed at the new list
                // only if it had no list, or had the old version of this one.
                boolean needToRestartAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needToRestartAudioService = true;
                    }
                }

                SharedPreferences prefs = getPrefs();
                String repeatName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio197102_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded list restarts with the stored repeat mode (OFF when none is stored)
                    // and the current shuffle mode.
                    // refreshPlaylistAdapter also uses up any pending autoplay.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    // A loaded list is saved back at once, so the file matches the modes and the
                    // index just applied.
                    savePlaylist();
                    if (needToRestartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restarts the blinker if the service is paused on this list, because the
                    // title and buttons were just rebuilt.
                    boolean isPaused = audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means a full expand from the feed, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToRestartAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needToRestartAudioService = true;
                    }
                }

                SharedPreferences prefs = getPrefs();
                String repeatName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio197102_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Same handling as a load, but no save here, because the expand request
                    // already asked the manager to save.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    if (needToRestartAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no playlist came back, so it cannot keep
                // spinning.
                stopRefreshAnimation();
            } else if (!"com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio197102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (errorStatusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatusText);
                    // Only an expansion error affects this screen, by stopping the refresh
                    // animation. Load and save errors are ignored.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
