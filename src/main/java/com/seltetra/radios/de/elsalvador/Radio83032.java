/*
 * Hosts a playlist-driven radio screen that shows a Playlist in a RecyclerView through
 * AudioListAdapter and drives playback by binding to AudioService and sending it action intents.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes each of these, so the two callbacks must stay paired. Playlists either come
 * straight from resource arrays or arrive asynchronously from Radio83032_PlaylistManager: LOAD and
 * EXPAND service intents are answered by broadcasts that PlaylistManagerReceiver handles by
 * adopting the manager's static current playlist and syncing it into the service. Around this sit
 * a track-info dialog fed by background lookups, ringtone setting behind a write-settings and
 * storage-permission round trip, share text, repeat and shuffle modes kept in shared preferences,
 * and a CacheSyncTask that reconciles cache records with files on disk and with playback.
 */
package com.seltetra.radios.de.elsalvador;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * row-click and context-menu listener, so taps and long presses on AudioListAdapter rows arrive in
 * onItemClick and onCreateItemContextMenu of this class.
 */
public class Radio83032 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable is its only user in this
     * class.
     */
    private static AndromoActivity.ActivityChecker activityChecker =
            new AndromoActivity.ActivityChecker();
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share paths use it
     * to name the station when an item yields no share text.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true when the framework asks to retain state for a configuration change and put back
     * to false in each onPause.
     */
    private boolean configRetained;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet, so
     * onSaveInstanceState can store it and onCreate can put it back; the Stopped handler also
     * compares it with the no_track string.
     */
    private String statusText;
    private static boolean enabled = true;

    /**
     * A ringtone request waiting on a permission or settings grant: the code is 1 for ringtone, 2
     * for notification sound and 3 for alarm sound, the index is the playlist row, and -1 in
     * either means nothing is pending. Dialog cancels, a refused settings grant and
     * onRequestPermissionsResult put both back to -1.
     */
    private int permissionRequestCode = -1, pendingItemIndex = -1;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks that bindService was
     * already called, so onStart does not bind a second time and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false, bindRequested = false;
    private Playlist playlist;
    private CacheSession activeTask;
    /**
     * Gate both the long-press menu entries and their handlers. As initialised, only the share
     * entry is offered, and the ringtone, notification and alarm groups do nothing when selected.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable says the resource track list needs expanding; then the
     * playlist comes from Radio83032_PlaylistManager, is saved in onStop and reloaded in
     * onRestart. It is saved and restored with instance state so a recreated activity keeps the
     * same mode.
     */
    private boolean playlistExpandable;
    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra on first creation; -1 means none. Whichever of onServiceConnected
     * or refreshList sees it first with a service present plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for row 0 to be played in the same way as autoPlayTrack; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * The toolbar refresh action, kept only when needRefreshAction is true; updateRefreshItem and
     * hideRefreshProgress expand and collapse its action view to show and hide progress.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
     * and is saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * The running reconciliation task; updateCacheState cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService in onStart, so a bind that was refused leaves it false and
     * onStop does not unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Next visibility the blink runnable will apply to the time label; it starts false, so the
     * first tick hides the label.
     */
    private boolean labelVisible = false;
    /**
     * Last toolbar swatch colour other than white, painted onto the music control strip.
     */
    private int toolbarSwatchColor;

    /**
     * Each run applies labelVisible to the time label and flips it, so repeated runs make the
     * label blink. Pause starts it; Preparing, Playing, Stopped and onStop stop it and force the
     * label visible so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * These views are looked up lazily because they come from the control layout inflated into a
     * ViewStub in onCreate; onStop clears trackTitleView and seekBar so the next lookup finds the
     * current views.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState captures it from the live
     * dialog, and onPrepareDialog scrolls back to it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Text that onPrepareDialog copies into the track-info dialog; an empty or null field hides
     * its section. They are saved and restored with instance state so the dialog reappears with
     * the same content after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; onPrepareDialog for
     * the progress dialog reads it to start the lookup, and onSaveInstanceState stores it as
     * GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no info; hasNewHtml compares against it so
     * a second request for the same stream shows the empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one of each is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu starts the progress when it finds this set.
     */
    private boolean progressStartPending;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted from lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast so a new message replaces the text of the shown one rather
     * than queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarColors, which onCreate calls, replaces both and tints the
     * controls with iconColor.
     */
    private int iconColor = -536870913, activeColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel put it back to
     * false, and onCreate restores it from saved state.
     */
    boolean showingTrackInfo;

    /**
     * Null or empty messages are ignored; the Toast is built once with empty text and later calls
     * only swap the text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the permission
     * counts as held; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the request from the
     * stored fields; cancel or back clears them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open for this app's own
                        // toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        // Request code 50 is the one onActivityResult matches to recheck the
                        // setting.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * the separate cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second gate after write settings: storage permission. Without it, the user either sees a
     * rationale dialog first or the system prompt at once, and onRequestPermissionsResult finishes
     * the job with the stored index. With it, codes 1, 2 and 3 map to the ringtone, notification
     * and alarm types and are applied now. For example, code 2 with permission held calls
     * setRingtoneOfType with TYPE_NOTIFICATION and then clears the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String requiredPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch reuses the stored permissionRequestCode as the request code, so
            // the permission answer arrives under the same 1, 2 or 3 code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83032.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Starting value only; the switch sets the type it uses, and a code other than 1, 2 or
            // 3 sets nothing.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(itemIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(itemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(itemIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, then the ringtone device check. Only when all pass are the item, playlist
     * folder and type handed to SetRingtoneService; each failure shows a long toast naming the
     * reason.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it is refused for every sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isNonCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The outcome comes back as a RINGTONE_SET or ERROR local broadcast to
                        // SetRingtoneReceiver.
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect it takes the service through ServiceBinder's reference, refreshes the controls
     * and restarts the blink if this playlist is paused. It then reconciles playlists: a service
     * with no or an empty playlist gets ours, a service holding the same list makes us adopt its
     * instance, and a service playing another list is left alone. Last it fires any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Adopting the service's instance makes activity and service share one
                    // Playlist object, so the current index and state the service moves are what
                    // the list shows.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // The requested row plays only when the service is stopped, or paused on a
                // different playlist; a track playing or paused on this playlist is not restarted.
                // The request is cleared either way so it fires once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the service first merges audio_cache.dat, then is pointed at this screen's own
     * cache file, and a fresh reconciliation runs so the rows show current cache state. On
     * disconnect the service reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83032_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            activeTask = null;
        }
    };

    /**
     * Called by the lookup callbacks when info is ready, or with TrackInfo2.empty() when none will
     * come. It clears the lookup state at once, then posts the UI work to the handler: remove the
     * progress dialog, fill the track-info fields, and show the info dialog, whose onPrepareDialog
     * copies the fields into views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by identity and serves as the marker for no
                    // info, so it takes the plain-title branch like null.
                    if (info != null && info != TrackInfo2.empty()) {
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            // A song title is appended after a blank line; item title "T" and song
                            // "S" give "T", two line separators, then "S".
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online string, zero the offline one.
                        String isLiveText = getString((info.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines in order: online state, current and unique listeners, peak
                        // listeners, maximum listeners, bitrate.
                        trackInfoShoutcast = (isLiveText + line) +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + line +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live-stream info has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembers a live stream whose lookup gave nothing, so the next info request
                    // for the same URI skips the network through hasNewHtml.
                    if (hasNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml; true for any other.
     */
    private boolean hasNewHtml(String html) {
        return html != null && (!html.equals(lastBadHtml));
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services from this back reference inside
        // doInBackground, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        infoTask = null;
    }

    /**
     * With pendingItem null, onSaveInstanceState stops storing GettingTrackInfo, so a recreated
     * activity no longer counts a lookup as in progress.
     */
    void refreshTrackInfoState() {
        // No lookup is pending any more
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Share text for one item. Title "T" with artist "B" and year "2001" but no album gives "T (B,
     * 2001)". A web link adds " " plus its URI. With no title the URI alone is used, or nothing.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String inText;
        inText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String each;
                // Parentheses are added only when some detail exists; album "A" and year "1999"
                // with no artist give "T (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    each = title + " (";
                    // Artist and year follow the album in that order, each after a comma; without
                    // an album the list starts at the artist or, failing that, the year.
                    if (hasAlbum) {
                        each += album;
                        if (hasArtist) {
                            each += ", " + artist;
                        }
                        if (hasYear) {
                            each += ", " + year;
                        }
                    } else if (hasArtist) {
                        each += artist;
                        if (hasYear) {
                            each += ", " + year;
                        }
                    } else if (hasYear) {
                        each += year;
                    }
                    title = each + ")";
                }
                // The title is non-empty here, so a shareable URI is always joined to it with a
                // space.
                if (item.hasShareableUri()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                inText = title;
            } else {
                // With no title the URI is used whether or not hasShareableUri would allow it; a
                // null item, or one with neither title nor URI, gives an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    inText = item.uri;
                }
            }
        }
        // An empty result stays empty rather than becoming "listening to" with nothing, letting
        // callers substitute the station name.
        return inText.length() > 0 ? getString(R.string.listening_to, inText) : inText;
    }

    /**
     * The test that gates most UI updates and the whole AudioServiceReceiver: true only when the
     * service is connected and its playlist isSameAs ours, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be another
     * list, then stores PLAYLIST_MODE with a synchronous commit so getPlaylistMode reads it back
     * at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                svcPlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences store used for listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the local playlist, then the service,
     * then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

    /**
     * The service's repeat mode is set first, then the local playlist's; REPEAT_MODE is committed
     * so PlaylistManagerReceiver applies it to later loaded or expanded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Every playlist built here starts with repeat OFF, whatever REPEAT_MODE holds. A received
     * (loaded or expanded) one takes the stored REPEAT_MODE instead, OFF when none is stored.
     */
    private static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Pause shows only when playback is requested and the service holds this playlist; in every
     * other case play shows. If the service is playing another playlist, isPlaying is true but
     * play is shown.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE, and false only for a device reporting no phone radio. The ringtone menu
     * entry and ringtone setting both need true.
     */
    private boolean isNonCellular() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh action view shows progress. When the menu is not built yet the request
     * is remembered in progressStartPending, and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu built later does not start progress for a
     * finished expansion.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when
     * trackTitleView is null, meaning not yet found or cleared by onStop or playTrack. A position
     * of -1 shows "0:00". While playing, any queued progress tick is removed before a new one is
     * posted, so only one tick is pending at a time.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int currentPosnMillis = audioService.getPosition();
                if (currentPosnMillis != -1) {
                    String position = TimeFormatter.format(currentPosnMillis);
                    setTimeText(position);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Updates the seek bar and time label from the service position and posts itself again after
     * 1000 ms while the service is playing, so the ticking stops by itself once playback stops. It
     * posts on the seek bar when one is found and on the time label otherwise, and onStop removes
     * it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosnMillis = audioService.getPosition();
                    if (currentPosnMillis != -1) {
                        seekBar.setProgress(currentPosnMillis);
                        String position = TimeFormatter.format(currentPosnMillis);
                        setTimeText(position);
                    } else {
                        seekBar.setProgress(currentPosnMillis);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosnMillis = audioService.getPosition();
                    if (currentPosnMillis != -1) {
                        String position = TimeFormatter.format(currentPosnMillis);
                        setTimeText(position);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the label on first use, since it lives in the inflated control layout; with no label
     * the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Color.WHITE means take the colours from the toolbar theme: when the theme resolves, its text
     * colour becomes iconColor; when it does not, iconColor keeps its previous value. Any other
     * colour is used directly. activeColor is the theme accent, falling back to iconColor. The
     * play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its colour.
     */
    private void applyToolbarColors(int textColor) {
        int theme = R.attr.toolbar_theme;
        if (textColor == Color.WHITE) {
            int currentTheme = ThemeUtils.getThemeResId(this, theme);
            if (currentTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }
        activeColor = iconColor;
        int currentTheme = ThemeUtils.getThemeResId(this, theme);
        if (currentTheme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentTheme), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Overridden with an empty body and no call to super, so the superclass handling of this
     * callback does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called each time a managed dialog is about to show. For the track-info dialog it copies the
     * trackInfo fields into views; each of artist, album, year, listener stats and description
     * shows heading, divider and text when its field is non-empty and hides all three otherwise.
     * For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty title falls back to the track_has_no_title string instead of
                    // leaving the line blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling straight away would measure the old content. The offset is 0
                        // for fresh info or the saved value after recreation, and is applied only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup: a live stream whose URI is not lastBadHtml gets a
            // StreamInfoTask, a live stream equal to it shows empty info at once, a bundled asset
            // gets an AssetInfoTask on an opened file descriptor, and any other item gets a
            // RemoteInfoTask on its URI. Each task reports back to showTrackInfo through its
            // listener or callback.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String itemHtml = item.uri;
                    if (hasNewHtml(itemHtml)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio83032AudioLoadListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] { itemHtml });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    String path = item.uri;
                    TrackInfoCallback callback = new Radio83032TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when there is one; folder "f"
                            // and URI "a.mp3" open "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio83032ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { path });
                    }
                }
            } else {
                // Nothing to fetch. The progress dialog is removed by a posted runnable so the
                // removal happens after the framework finishes showing it, and the failure is
                // shown.
                if (handler != null) {
                    handler.post(new Radio83032ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each dialog is built once per id and reused by showDialog until removeDialog drops it. The
     * info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * children. OK and cancel both clear showingTrackInfo so a recreated activity does not reopen
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                };
                Dialog.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener);

                final AlertDialog dialog = dialogBuilder.create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next request builds a fresh one; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A white swatch leaves the control strip's background as it is, but the text colour is still
     * applied to icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Stores a playlist shell with name, source, shuffle mode and repeat OFF as the manager's
     * current playlist before starting the EXPAND intent, so it is in place when the service
     * handles the request. The resource array ids tell the manager which tracks to expand, and it
     * saves the result to Radio83032_playlist.json. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83032_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio83032/radio_playlist_416339_432666_83032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = repeatModeOff();
        expander.ownerClassName = getClass().getName();
        Radio83032_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83032_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83032_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83032_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83032_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83032_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, reruns cache
     * reconciliation, and scrolls back to the listIndex savePosition stored, 0 by default. With
     * the service connected it then fires auto-play under the same rule as onServiceConnected:
     * autoPlayTrack 2 with a stopped service plays row 2 and resets the field to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83032));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        int scrollPosition = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method ends here; autoPlayFirst is already false
                // in this case.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this same instance only its playback state needs
                // copying; a list that is not isSameAs is left out of the service entirely.
                if (svcPlaylist != newPlaylist) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old copy's current index is kept only when its item still matches the
                    // service's current item; otherwise the new copy is searched by item, then by
                    // URI. A stream playing from row 4 of the old copy that now sits in row 5 ends
                    // with current index 5. An index that is not valid leaves the new copy's index
                    // untouched.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's playback state so the list reflects playing or
                // paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws;
     * setRingtoneOfType, the only caller, receives nothing but those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Sets up the controls and list, restores saved fields, then obtains a playlist by one of
     * three routes: wait for a load the manager already has running, ask the manager to load
     * (expandable lists), or build it at once from resource arrays. Service binding and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int layoutResId = R.layout.radio_controls;
        int title = R.string.Radio83032_activity_title;
        setToolbarTitle(title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control layout is swapped into the stub; NO_ID lets the inflated root keep its
            // own id instead of taking the stub's.
            stub.setLayoutResource(layoutResId);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean haveInfo = false;
        // haveInfo becomes true when the info dialog was showing or a lookup was in progress, and
        // then the playlist load below uses max age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Auto-play is read only on first creation, so rotating the screen does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A load already running will answer by broadcast, so no new request is sent; the
        // expandable flags are computed only on first creation, and progress shows if the running
        // job is an expansion.
        if (Radio83032_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83032_track_types, R.array.Radio83032_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83032_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83032_track_types, R.array.Radio83032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                final boolean wantTrackInfo = showingTrackInfo;
                if (!wantTrackInfo && !haveInfo) {
                    // 86400000 ms is one day, the same age onRestart builds as 1000L * 60 * 60 *
                    // 24.
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown at once, with repeat OFF and the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio83032/radio_playlist_416339_432666_83032";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio83032_track_files,
                        R.array.Radio83032_track_titles,
                        R.array.Radio83032_track_descriptions, R.array.Radio83032_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = repeatModeOff();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        int volumeSource = android.media.AudioManager.STREAM_MUSIC;
        this.setVolumeControlStream(volumeSource);
        AdManager.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing Color.WHITE makes applyToolbarColors take its colours from the toolbar theme
        // until a swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.action.LOAD",
                null, this, Radio83032_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83032_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * Binds the audio service with a START intent carrying player type 3; BIND_AUTO_CREATE creates
     * the service when it is not running. The UI refresh at the end has an effect only if the
     * connection already exists; otherwise onServiceConnected refreshes when it arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Skipping the bind while one is pending keeps a second connection from being made before
        // the first callback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            String intentAction = "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED";
            IntentFilter intentFilter = new IntentFilter(intentAction);
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach these receivers.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            String intentAction = "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET";
            IntentFilter intentFilter = new IntentFilter(intentAction);
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            String intentAction = "com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter intentFilter = new IntentFilter(intentAction);
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex for refreshList to
     * scroll back to, together with the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int endPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (endPos == RecyclerView.NO_POSITION) {
                endPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            endPos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position is saved before the activity can be stopped
        // or killed.
        savePosition();

        configRetained = false;
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.action.SAVE",
                null, this, Radio83032_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83032_playlist.json");
        Radio83032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Releases in reverse what onStart took: saves an expandable playlist unless a save is already
     * running, cancels reconciliation, unbinds both services, unregisters the receivers, stops the
     * blink and ticker, and forgets the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio83032_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a request is pending matches the bindService call made in
        // onStart or playTrack.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling these makes the next lookup, after a restart, find the views again and lets
        // updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Re-syncs from the manager's last status: EXPANDED runs a fresh expansion, SAVED reloads with
     * a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio83032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = 1000L * 60 * 60 * 24;
                loadPlaylist(oneDay);
            }
        }
    }

    /**
     * The info lookup is cancelled so it does not report back to a destroyed activity; service
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Key names must match those read in onCreate. The scroll offset is captured from the live
     * dialog only while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the main layout holding the list and the control stub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        int layoutResId = R.layout.audio_main;
        setContentView(layoutResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        final boolean handleCustomWindowColor = false;
        return handleCustomWindowColor;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        final boolean toolbarEnabled = true;
        return toolbarEnabled;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, with "material" as the
     * second argument.
     */
    @Override
    protected boolean isParentReachable() {
        final boolean parentReachable =
                activityChecker.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int activityTitleResId = R.string.Radio83032_activity_title;
        String appName = getString(activityTitleResId);
        return appName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Loads the banner again into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned to the toolbar with its icon or removed, following showShareAction. Refresh
     * is kept only when needRefreshAction is true; refreshItem is captured so progress can be
     * shown on it, and a progress request made earlier is honoured now. Without the refresh action
     * refreshItem is nulled so updateRefreshItem only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuRes = R.menu.radio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuRes, menu);
        boolean showShare = showShareAction;
        if (showShare) {
            int itemId = R.id.share;
            MenuItem shareItem = menu.findItem(itemId);
            if (shareItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAsAction);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAsAction);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            int itemId = R.id.share;
            menu.removeItem(itemId);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Returns true for handled items; an item left unconsumed, including both shuffle options
     * after they take effect, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With playback active the text is the service's now-playing text, unless empty or
                // no_track, plus the current item's URI when shareable; now-playing "S" and URI
                // "u" give the listening_to text for "S" followed by " u". Otherwise the
                // playlist's current item is described, and an empty result falls back to the
                // station name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                String text = shareText;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                // Left unconsumed after changing the mode, so the superclass also receives this
                // item.
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.goto_current_track:
                consumed = true;
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service before sending the play action with the playlist's
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * holds this playlist; otherwise they just move the local current row and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            boolean playerAvailable = (audioService != null);
            Intent intent = null;
            if (id == R.id.play) {
                if (playerAvailable) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int intentTrack = 0;
                    if (playlist != null) {
                        intentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            intentTrack);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerAvailable) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerAvailable) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and says which one is now on.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item;
     * ringtone also needs isNonCellular to return true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNonCellular()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the row index and the group id picks the action. Ringtone groups 1 to 3
     * check write settings first and storage permission next; group 4 shares the row's
     * description; group 6 opens the progress dialog whose preparation starts the info lookup.
     * Groups 11 to 19 cover download, cache, play, pause, stop and delete actions for the row.
     * Every handled group returns true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // NO_POSITION means the menu was not raised for a row, so the framework handles it.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        String msg = null;
        AudioItem currentItem = null;
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            msg = describeItem(trackItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // The item must be in pendingItem before showDialog, because
                        // onPrepareDialog for the progress dialog reads it to choose the lookup.
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code so that intents
                        // differing only in extras are not merged into one existing PendingIntent.
                        int requestCode = IdGenerator.next();
                        String trackTitle = currentItem.title;

                        // Builds the play request the cache service will fire after the download:
                        // the track index, player type, playlist id, manager action prefix and
                        // title, plus a nested PendingIntent that loads Radio83032_playlist.json
                        // so the playlist can be loaded when the play request runs.
                        Intent playTrackIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                        playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                                index);
                        playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                                3);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83032_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent =
                                Radio83032_PlaylistManager.createLoadIntent(this,
                                        "Radio83032_playlist.json");
                        playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the download directly with the play
                            // intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries it to
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true, service);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", service);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    currentItem = playlist.getItem(index);
                    // Same checks as download-and-play, but the download request carries no play
                    // intent and AUTOPLAY is false.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null) {
                        // Marks the row's URI as not downloaded in the cache records; nothing
                        // happens without a bound cache service.
                        audioCacheService.setDownloaded(queueItem.uri, false);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current one, so another row's menu cannot stop the playing track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row playback stops first; either way the URI's count is set
                    // to 0 when the cache service is bound, and the list redraws only if something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the row's cached data, through the bound service or, without
                            // one, through a DELETE intent to AudioCacheService.
                            audioCacheService.delete(currentItem.uri);
                        } else {
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. resultCode is not consulted; the setting
     * is read again, and if granted the stored request resumes through setRingtoneWithPermission,
     * which then checks storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 match the ringtone, notification and alarm requests and use the stored
     * pendingItemIndex. An empty result array, as for an interrupted prompt, counts as refusal.
     * The pending fields are cleared after every result, whatever its code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] resultArray) {
        switch (requestCode) {
            case 1:
                if (resultArray.length > 0 && resultArray[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(pendingItemIndex, ringtoneType);
                }
                break;
            case 2:
                if (resultArray.length > 0 && resultArray[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(pendingItemIndex, ringtoneType);
                }
                break;
            case 3:
                if (resultArray.length > 0 && resultArray[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(pendingItemIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionArray, resultArray);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Moves the local current row first, then reads the item through the adapter, so nothing plays
     * when the adapter has no item at that index or the service is not connected. The play intent
     * carries the index; trackTitleView is nulled so updatePlaybackUi fetches the new title.
     * Without a live connection the same intent is used to bind, and onServiceConnected refreshes
     * the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem currentItem = null;
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, blink, seek bar and title for Preparing, Stopped, Playing and Paused, then redraws
     * the list and reruns cache reconciliation. POSITION_CHANGED moves the seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState constant name; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateId)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked, except that a no_track title is left
                        // showing.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // SEEK_POSITION is in milliseconds and defaults to 0; without a seek bar only
                    // the time label moves.
                    int newPos = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Answers from Radio83032_PlaylistManager. LOADED and EXPANDED both replace the local playlist
     * with the manager's static current playlist. They apply the stored repeat mode (OFF when none
     * is stored), keep the stored shuffle mode, sync the service and redraw the list. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * attachToService is worked out before the playlist field is replaced, so it compares the
         * service with the list shown until now. LOADED also sends the received list back for
         * saving and restarts the blink if this playlist is paused; EXPANDED hides refresh
         * progress even when no playlist was received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                // A stored name that matches no RepeatMode constant makes valueOf throw.
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : repeatModeOff();
                shuffleMode = getPlaylistMode();
                Playlist rcvdPlaylist = Radio83032_PlaylistManager.getCurrentPlaylist();
                if (rcvdPlaylist != null) {
                    playlist = rcvdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // The loaded list is handed straight back to the manager through savePlaylist.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : repeatModeOff();
                shuffleMode = getPlaylistMode();
                Playlist rcvdPlaylist = Radio83032_PlaylistManager.getCurrentPlaylist();
                if (rcvdPlaylist != null) {
                    playlist = rcvdPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio83032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the refresh progress; other error statuses
                // leave the toolbar as it is.
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    if (type == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache records with files on disk and with playback. A
     * cached entry stays cached only when its file exists; otherwise it is marked not cached.
     * A DOWNLOADED entry becomes cached under the same test, and
     * otherwise goes back to NONE. With the service present there are two more rules. QUEUED
     * entries start downloading on Wi-Fi if cacheable and not live. PLAYING or STREAMING entries
     * that are not the current item go to STOPPED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by updateCacheState before execute; doInBackground reads playlist and both services
         * through it once, at the start, on the background thread.
         */
        Radio83032 activity;
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && cache != null) {
                boolean wifiStatus = NetworkState.isWifi();
                AudioItem current = null;
                int count = 0;

                if (audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // playing. When false the comparison item is AudioItem.empty(), so no row
                    // counts as current.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item = null;
                    count = playlist.size();
                    int i = 0;
                    for (; i < count; i++) {
                        // Cancellation is checked before each row, so updateCacheState or onStop
                        // stop a long pass promptly.
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean matched = (cache != null);
                                    if (matched) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = cache.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            matched = cacheFile.exists();
                                        } else {
                                            matched = false;
                                        }
                                    }
                                    if (!matched) {
                                        cache.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean matched = (cache != null);
                                        if (matched) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String path = cache.getFilePath(cacheItem.fileName);
                                                File cacheFile = new File(path);
                                                matched = cacheFile.exists();
                                            } else {
                                                matched = false;
                                            }
                                        }
                                        if (matched) {
                                            cache.setDownloaded(uri, true);
                                        } else {
                                            cache.setState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                boolean queued = (state == CacheItem.CacheState.QUEUED);
                                // A QUEUED row starts downloading only on Wi-Fi and only when
                                // downloadable and not live; off Wi-Fi it falls to the else
                                // branch, where only PLAYING or STREAMING rows are changed.
                                if (wifiStatus && queued) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else {
                                    boolean playing = (state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING);
                                    if (playing) {
                                        if (!isPlaying || !isCurrent) {
                                            cache.setState(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current row's state is then rewritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // when stopped. A current row that is streaming ends as STREAMING even
                            // if the check above had set it to STOPPED.
                            if (isPlaying) {
                                if (isCurrent) {
                                    CacheItem.CacheState newState;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        cache.setState(uri, newState);
                                        result = true;
                                    } else {
                                        if (audioService.isPaused()) {
                                            newState =
                                                    CacheItem.CacheState.PAUSED;
                                            cache.setState(uri, newState);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; queued downloads and
                    // playing states are left alone.
                    int i = 0;
                    count = playlist.size();
                    for (; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                boolean isCached = cacheItem.cached;
                                if (isCached) {
                                    boolean matched = (cache != null);
                                    if (matched) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = cache.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            matched = cacheFile.exists();
                                        } else {
                                            matched = false;
                                        }
                                    }
                                    if (!matched) {
                                        cache.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean matched = (cache != null);
                                        if (matched) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String path = cache.getFilePath(cacheItem.fileName);
                                                File cacheFile = new File(path);
                                                matched = cacheFile.exists();
                                            } else {
                                                matched = false;
                                            }
                                        }
                                        if (matched) {
                                            cache.setDownloaded(uri, true);
                                        } else {
                                            cache.setState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // true when any record changed, which tells onPostExecute to redraw.
            final Object booleanVal = new Boolean(result);
            return booleanVal;
        }

        /**
         * Runs on the UI thread after doInBackground; the list is redrawn only when records
         * changed and the task was not cancelled, so a superseded pass does not redraw.
         */
        @Override
        protected final void onPostExecute(final Object booleanObj) {
            boolean result = (Boolean) booleanObj;
            boolean cancelled = isCancelled();
            if (!cancelled && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
