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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Listens to its own control buttons and to the list adapter's row clicks and context menus; all
 * shared state lives in the fields below and is touched on the main thread, except where
 * CacheSyncTask reads it in the background.
 */
public class Radio83047 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist; the radio field must be set before execute, as
     * updateCacheState does. Its Boolean result tells onPostExecute whether any cache entry was
     * written and the rows need redrawing. A newer run or onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object,Void,Object> {
        /**
         * Owning activity; doInBackground reads its playlist, cache and service fields from the
         * worker thread without any locking.
         */
        Radio83047 radio;

        /**
         * Synchronizes the download state of the cache items that are in the playlist.
         *
         * @return TRUE if the state of any cache item was changed
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever a cache entry's state or downloaded flag is written, so unchanged
            // passes cause no redraw.
            boolean didSomething = false;
            final Playlist playlist = radio.playlist;
            final AudioCacheService cache = radio.audioCacheService;
            final AudioService audioService = radio.audioService;

            if (playlist != null && cache != null) {
                // Despite its name, this flag is true only while external storage is mounted; it
                // is combined with a file existence check before an entry counts as cached.
                final boolean wifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued entries only start downloading while the network is available.
                final boolean online = NetworkState.isAvailable();

                // With a bound service, play states are reconciled as well; without it, only the
                // download state is checked.
                if (audioService != null) {
                    AudioItem serviceItem;
                    // The service's current item is used only when the service holds this same
                    // list; otherwise AudioItem.empty() is the comparison target for the isSameAs
                    // check below.
                    final boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (isPlaylist) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    // Size is read once; the loop also stops as soon as cancel(true) has been
                    // called, and the partial result is still returned.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        // Empty slots in the playlist are skipped rather than failing the whole
                        // pass.
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;
                        final boolean isServiceItem = item.isSameAs(serviceItem);

                        // Update the download state
                        if (cache.contains(fromUri)) {
                            final CacheItem cacheItem = cache.getItem(fromUri);

                            // A downloaded but unstored entry is promoted to cached only while
                            // storage is mounted with its file present, and is otherwise reset to
                            // NONE. A stored entry loses its cached flag as soon as storage is not
                            // mounted or its file is gone.
                            if (!cacheItem.cached) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && radio.hasCachedFile(cacheItem.fileName)) {
                                        cache.setDownloaded(fromUri, true);
                                    } else {
                                        cache.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }
                            } else {
                                // file should be cached
                                if (!wifi || !radio.hasCachedFile(cacheItem.fileName)) {
                                    // cache file doesn't exist
                                    cache.setDownloaded(fromUri, false);

                                    didSomething = true;
                                }
                            }

                            // Queued entries move to downloading only when online, and only for
                            // downloadable items that are not live streams; other queued entries
                            // stay queued.
                            final CacheItem.CacheState state = cacheItem.state;

                            if (online && state == CacheItem.CacheState.QUEUED) {
                                // start downloading item
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // when the service is on another list or another item, so only the
                                // real current item keeps a play state.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isServiceItem)) {
                                    cache.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }
                        }

                        // For the service's current item the cache state mirrors the player:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
                        // when neither holds.
                        if (isPlaylist && isServiceItem) {
                            // Update the playback state
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }

                                cache.setState(fromUri, state);

                                didSomething = true;
                            } else if (audioService.isPaused()) {
                                cache.setState(fromUri, CacheItem.CacheState.PAUSED);

                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download state is reconciled; play states such as
                    // PLAYING are left as they are until a service connects.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        // Update the download state
                        final String fromUri = item.uri;

                        if (cache.contains(fromUri)) {
                            final CacheItem cacheItem = cache.getItem(fromUri);

                            // Same two rules as the service branch: a cached entry loses its flag
                            // when storage is unmounted or its file is gone, and a DOWNLOADED but
                            // uncached entry is promoted or reset to NONE.
                            if (cacheItem.cached) {
                                // file should be cached
                                if (!wifi || !radio.hasCachedFile(cacheItem.fileName)) {
                                    // cache file doesn't exist
                                    cache.setDownloaded(fromUri, false);

                                    didSomething = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && radio.hasCachedFile(cacheItem.fileName)) {
                                        cache.setDownloaded(fromUri, true);
                                    } else {
                                        cache.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = radio.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it; false means no entry was written.
            return new Boolean(didSomething);
        }

        /**
         * onPostExecute is not invoked for a cancelled AsyncTask, so a cancelled pass never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if any cache item was changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean didSomething = (Boolean)result;

            // The list is redrawn only for a pass that wrote something, was not cancelled, and has
            // a RecyclerView to update.
            if (!isCancelled() && didSomething && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static private boolean initialized = true;

    /**
     * Shared checker used by isParentReachable.
     */
    static private AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

    /**
     * Last toolbar color from onToolbarSwatchReady other than -1; it becomes the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Starting values kept until applyToolbarColor resolves a color from the theme or from the
     * swatch; the secondary one becomes the theme's accent color when a toolbar theme exists.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarSecondaryColor = -536870913;

    /**
     * Last text given to setTitleText, kept even when the title view is absent so it can be saved
     * in the bundle and compared with the no_track string.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is true while a bindService
     * call is outstanding. onStart checks both to avoid a second bind, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags gate both the context menu entries and their handling; while false,
     * onCreateItemContextMenu adds none of the three sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Gates the share entry of the row context menu and its handling.
     */
    private boolean shareAllowed = true;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * rationale dialog, the system permission prompt and the write settings screen; -1 means
     * nothing is pending, and each path resets both when done.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Holds the bindService result, so a bind that fails is tried again on the next onStart.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * One toast is reused so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Backing fields for the track info dialog (id 2); onPrepareDialog renders them and the bundle
     * keeps them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last live stream whose lookup gave no info; isNewHtml compares against it so a
     * second request for the same stream shows empty info at once instead of starting another
     * StreamInfoTask.
     */
    volatile String lastBadHtml;

    /**
     * Running lookup, cancelled from the progress dialog or in onDestroy; pendingAudioItem is the
     * item it is for and is saved as a parcelable so a recreated activity can restart the lookup.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingAudioItem;

    /**
     * Inflated once when dialog 2 is created and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    private CacheSyncTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingTask;

    /**
     * While true the share action is shown in the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shuffleIndicatorShown = true;

    /**
     * The refresh item exists only after onCreateOptionsMenu; progressWhenReady records a refresh
     * spinner requested earlier, and needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;

    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * autoPlayTrack comes from the AutoPlayTrack extra (-1 means none); both autoplay fields are
     * consumed in refreshList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Index into StationNames, chosen in onCreate when still -1; its name is the share text when
     * no track text can be built.
     */
    int stationId = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * Phase of the blinker; each tick applies it and then flips it.
     */
    private boolean timeVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeText;
    private TextView titleText;
    private SeekBar seekBar;

    /**
     * Created with the activity, so posted runnables run on the main thread; lookup results and
     * errors reach the UI through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" and year "1999" without artist give "Song (B, 1999)"; only
     * a year gives "Song (1999)". Remote items get a space and their uri appended; an item without
     * title falls back to its uri alone.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in the listening_to string, so callers can test for
        // length 0 and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets an item as a system sound once storage permission is held. With the permission, request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4 at once; without it, either a rationale
     * dialog asks first or the system prompt opens directly, and onRequestPermissionsResult
     * finishes the job using pendingAction.
     */
    private void requestFileSavePermission(final int requestCode, final int position) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can still see which
        // action and track were asked for.
        pendingRequestCode = requestCode;
        pendingAction = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int button) {
                                // showConfirmDialog passes the same listener to both buttons, so
                                // the button id decides: OK opens the system prompt, Cancel drops
                                // the pending action.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83047.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingAction = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingAction = -1;
                            }
                        });
                return;
            }

            // The request code is passed through unchanged so onRequestPermissionsResult can map
            // it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // The alarm request (3) passes sound type 4, matching the cases getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system settings screen for this
     * package with request code 50; onActivityResult then re-enters requestFileSavePermission with
     * the stored code and index if writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingAction = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                });
    }

    /**
     * Receives a finished lookup. The task and pending item are cleared at once so the progress
     * dialog's cancel handler no longer acts, then on the handler the progress dialog is removed,
     * the fields are filled, scrolling starts at the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;

        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no info (null or TrackInfo2.empty()) is remembered,
                    // so onPrepareDialog skips the network lookup next time it is asked about the
                    // same uri.
                    if (isNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With info, the song title follows the item title after a blank
     * line, e.g. "Station", blank line, "Artist - Song", and the stream text gets five lines:
     * status, listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
     * their sections are hidden in the dialog.
     */
    private void applyTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcastInfo;

        // Compared with == against TrackInfo2.empty(), so only that exact instance or null counts
        // as having no info.
        if (info != null && info != TrackInfo2.empty()) {
            final String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status is reported as online.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which must check the button id; the cancel listener
     * covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resolves the toolbar text color and tints the play, pause and stop icons and the title and
     * time text with it. -1 means the color is read from the toolbar theme; if no theme is set,
     * the previous toolbarThemeColor is kept. The secondary color defaults to the same value and
     * becomes the theme's accent when the theme exists.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarThemeColor = toolbarColor;
            }
        } else {
            this.toolbarThemeColor = toolbarColor;
        }

        this.toolbarSecondaryColor = this.toolbarThemeColor;

        final int toolbarBackgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarBackgroundTheme != 0) {
            this.toolbarSecondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarBackgroundTheme), this.toolbarThemeColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(this.toolbarThemeColor);
        }

        final TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }

        final ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83047_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A base list with
     * path and current shuffle mode is handed over through setLoadedPlaylist first, and the
     * manager is told to save after expanding. The answer is PLAYLIST_EXPANDED or an ERROR
     * broadcast, and either one stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio83047_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83047/radio_playlist_416339_432666_83047";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83047_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83047_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83047_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83047_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83047_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83047_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved list from the JSON file, passing maxAge in milliseconds;
     * it answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.action.LOAD", null,
                this, Radio83047_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83047_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so click and
     * context-menu wiring is not rebuilt.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // Cancelling with interrupt lets the old pass stop early; since a cancelled task skips
        // onPostExecute, only the newest pass can redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.execute();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as
     * row-click and context menu listener; later calls only swap its playlist. It then starts a
     * cache sync, scrolls to the index saved by savePlaybackPosition and handles any pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio83047));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();

        // Restore previous position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Without both a playlist and a service the autoplay request stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: the track plays if the service is active, or if it is
                // paused on a different list. autoPlayTrack is cleared even when nothing played.
                if (audioService.isActive() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isActive() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored here, in a named file separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Bridges to the playback service. On connect it takes the service from the binder, refreshes
     * the controls and restarts the blinker if this list is paused. A service with no or an empty
     * list receives ours; a service already on the same list has its instance adopted, so the
     * index and play state are shared. Any pending autoplay then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();

                // An empty service list is replaced without starting playback, since autoplay is
                // turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The service's instance replaces ours so both point at one object, and the
                    // adapter is pointed at it too.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike refreshList, autoplay here runs without checking whether the service is
                // active or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bridges to the cache service: entries from "audio_cache.dat" are merged in first, then this
     * activity's own cache file is set and a sync pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.mergeFrom("audio_cache.dat");

            audioCacheService.setCacheFile("Radio83047_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // With the reference null, sync passes and the context menu actions skip direct cache
            // calls or fall back to service intents.
            audioCacheService = null;
            pendingTask = null;
        }
    };

    // Toggles the visibility of the time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it, so the time text alternates
        // between visible and invisible.
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinker() {
        // Stopping also forces the time text visible, so a stop in the hidden phase does not leave
        // it blank.
        if (blinker != null && timeText != null) {
            blinker.stop();

            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Syncs the bar with the service, but only while the service plays this list. A null
     * titleText, set by playTrack and onStop, makes it re-read the now playing text. Position -1
     * shows "0:00". While playing, the ticker is removed before being posted again so repeated
     * calls do not start parallel tickers.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressRunnable);
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Play and pause take turns: pause is visible only while playing this list, play in every
     * other case.
     */
    private void updateControls(final boolean playing) {
        final boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a playlist exists and the service's list isSameAs
        // ours; receivers and controls use it to ignore other lists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file at the cache
     * service's path must exist.
     */
    private boolean hasCachedFile(final String fileName) {
        final AudioCacheService cache = audioCacheService;
        return (cache == null || fileName == null || fileName.length() == 0)
                ? false
                : (new File(cache.getFilePath(fileName))).exists();
    }

    private boolean isNewHtml(final String html) {
        // Any non-null uri other than lastBadHtml counts as new; null never does.
        return (html != null && !html.equals(lastBadHtml));
    }

    // The track info helpers (Radio83047TrackInfoCallback, Radio83047ShowInfoRunnable) call these while they fill the info dialog's fields
    void hideLoadingState() {
        // With the task cleared, cancelling the progress dialog no longer cancels or removes
        // anything.
        trackInfoTask = null;
    }

    void saveTrackInfoState() {
        // No lookup is pending any more
        pendingAudioItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Plays one row. The playlist's current index moves first, even if nothing can be played; the
     * item comes from the adapter at the same index. The service gets our list and a play intent
     * with TRACK_INDEX, titleText is cleared so the next UI update re-reads it, and if the service
     * is not bound yet it is bound with the same intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);

            titleText = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTitleText(final String text) {
        // Stored before the view lookup so the text survives in the bundle even when the view is
        // absent.
        statusText = text;

        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTimeText(final String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Ticker that updates the seek bar and time once a second from the service position. It posts
     * itself again only while the service plays, on the seek bar when one exists or else on the
     * time text; onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the position is unknown, so the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the player's local broadcasts while started. A state change updates the title,
     * buttons, blinker and progress, then redraws rows and resyncs cache states; position and text
     * broadcasts update the time and title; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore broadcasts that aren't meant for this activity's list.
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name and is turned back into the enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets progress to zero and already shows the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();

                        updateControls(false);

                        stopBlinker();

                        // The title is cleared on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);

                        stopBlinker();

                        break;

                    case Paused:
                        updateControls(false);

                        startBlinker();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn and cache states resynced after every state change, so the row
                // of the current item follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown on the seek bar and as
                    // formatted time.
                    int secs = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(secs);

                    setTimeText(TimeFormatter.format(secs));
                } else {
                    int secs = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(secs));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; while the player is stopped, a
                // non-empty text is replaced by "" unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the status empty when the playback is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces ours and is
     * handed to the service, a missing saved list starts an expansion, and expand errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or is on the list being replaced.
                final boolean setPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Stored modes override whatever the loaded list was saved with; getShuffleMode
                // falls back to the old playlist because it runs before the field changes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Radio83047_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    // Reconcile with the service, redraw, and save the list back in that order, so
                    // the saved copy carries the current index set by syncServicePlaylist.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, but without saving here, since the manager was
                // asked to save after expanding.
                final boolean setPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded;

                loaded = Radio83047_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded list was available.
                hideRefreshAction();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra is a PlaylistStatus name; only an expand error needs the
                    // spinner stopped.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu calls this again
     * once the refresh item is found.
     */
    private void showRefreshAction() {
        progressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Hands the current list to the manager through setLoadedPlaylist, not the intent, then asks
     * it to save to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.action.SAVE", null,
                this, Radio83047_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83047_playlist.json");

        Radio83047_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolves the shuffle mode: the stored preference first, then the current playlist's mode,
     * then the service's, and SEQUENTIAL when none of them exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Updates both this list and the service's list so playback follows immediately, and persists
     * the mode under PLAYLIST_MODE in the shared preferences file, which is separate from
     * getPreferences(Context.MODE_PRIVATE).
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu actions pass null and so show no toast; the shuffle indicator passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike the shuffle mode, there is no fallback to the playlist or service: with nothing
     * stored the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String stored = getPrefs().getString("REPEAT_MODE", null);
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the repeat mode to the service, this playlist and the preferences, so it holds for
     * current playback and for lists loaded later.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands one track to SetRingtoneService as sound type 1, 2 or 4. It needs mounted external
     * storage, a playlist, a valid index and an item that is not a live stream; a ringtone also
     * needs a phone radio. Each failed check shows a toast instead.
     */
    private void setAsSound(final int position, final int soundTypes) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundTypes)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundTypes == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", soundTypes);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundTypes)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int type) {
        // Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
        // callers must pass one of these.
        final int nameResourceId;

        switch (type) {
            case 1:
                nameResourceId = R.string.ringtone;
                break;

            case 2:
                nameResourceId = R.string.notification_sound;
                break;

            case 4:
                nameResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResourceId);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText( message);
                toast.show();
            }
        }
    }

    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager the phone is treated as available; otherwise a phone type of
        // NONE means no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 as toolbar color means no swatch, so the controls bar keeps its background; the text
     * color is always applied, and -1 there makes applyToolbarColor read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Needed before onStart registers the broadcast receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83047_activity_title);

        // The controls bar is a ViewStub replaced by the radio controls layout; if inflation gives
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated, since they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView; later code uses recyclerView without checking
        // for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean hasBeenShown = false;

        // Restores what onSaveInstanceState wrote, under the same keys; a saved pending item means
        // a track info lookup was under way.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");

            pendingAudioItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                hasBeenShown = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString( "StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = bundle.getBoolean( "StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // Autoplay is taken from the launch intent only on a fresh start, not on recreation.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, with max age
        // 0 if a track info dialog was open or loading and 86400000 otherwise; a fixed list is
        // built from the resource arrays at once. When the manager is busy, its broadcast will
        // bring the list, and the spinner is shown if it is expanding.
        if (!Radio83047_PlaylistManager.isLoading(this)) {
            // Do we need to expand the playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83047_track_types, R.array.Radio83047_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                final long refreshInterval;

                if (showingTrackInfo || hasBeenShown) {
                    refreshInterval = 0L;
                } else {
                    refreshInterval = 86400000L; // 24 hours
                }

                loadPlaylist(refreshInterval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);

                expander.path = "Radio83047/radio_playlist_416339_432666_83047";

                expander = expander.fromResources(
                        this,
                        R.array.Radio83047_track_files,
                        R.array.Radio83047_track_titles,
                        R.array.Radio83047_track_descriptions,
                        R.array.Radio83047_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83047_track_types, R.array.Radio83047_track_files);
            }

            if (Radio83047_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        final int menuId = R.menu.radio_list_options_menu;

        inflater.inflate(menuId, menu);

        // shuffleIndicatorShown decides whether the share action stays in the toolbar with its
        // icon or is removed.
        if (shuffleIndicatorShown) {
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

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates dialog 2, the track info view whose OK and cancel both end the showing state, and
     * dialog 3, an indeterminate progress dialog whose cancel stops the lookup and discards the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialogInterface, int button) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Only acts while a lookup runs; removeDialog drops the cached
                                // dialog so the next showDialog(3) builds a new one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingAudioItem = null;

                                    removeDialog(3);
                                }
                            }
                        });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is refilled from the fields each time it is shown; dialog 3 starts the lookup for
     * pendingAudioItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }

                    View heading, line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when its field is
                    // non-empty; otherwise all three are hidden. Since applyTrackInfo clears
                    // artist, album and year, those sections appear only with values restored from
                    // a bundle.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before layout
                                // would have no content height to scroll in.
                                scrollView.post(new Runnable() { public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingAudioItem;

                if (item != null) {
                    // Live streams use StreamInfoTask unless the uri is the last one that gave no
                    // info, in which case empty info is shown at once without a network request.
                    if (item.type.isLiveStream()) {
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            pendingAudioItem = item;
                            final StreamInfoTask.AudioLoadListener streamListener = new Radio83047AudioLoadListener(this, item);

                            final StreamInfoTask streamTask = new StreamInfoTask(streamListener);

                            trackInfoTask = streamTask;

                            streamTask.execute(item.uri);
                        }
                    } else {
                        pendingAudioItem = item;

                        final TrackInfoCallback trackListener = new Radio83047TrackInfoCallback(this, item);

                        // Bundled assets are read through an asset file descriptor; other tracks
                        // use RemoteInfoTask on their uri.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask( trackListener);

                            trackInfoTask = assetTask;

                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String filePath;

                                // The playlist folder prefixes the asset path: folder "music" and
                                // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + uri;
                                } else {
                                    filePath = uri;
                                }

                                assetTask.execute(this.getAssets().openFd(filePath));
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Radio83047ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask( trackListener);

                            trackInfoTask = remoteTask;

                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after it was cleared,
                    // Radio83047ErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new Radio83047ErrorRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the rebuild so refreshList can scroll back to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the service's now playing text when it has a track, skipping
            // the no_track string and adding the uri for remote items; otherwise from the
            // playlist's current item; and when both give nothing, "listening to" plus the station
            // name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : text;

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here, and the shuffle items, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play always hands our playlist to the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent( audioService.getPlayAction(), null, this,
                    audioService.getClass());

                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                startService( intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService( intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local current index moves and rows are redrawn, and nothing starts playing.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());

                startService( intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent( audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Ignore clicks outside the item list.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry is the action code onContextItemSelected switches on, and the
     * item id carries the track index: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add( 6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add( 1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add( 4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set when the menu was built; -1 is not a track and goes
        // to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is stored and dialog 3 is shown, and its onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem track = playlist.getItem(trackIndex);

                if (track != null) {
                    track.type.isLiveStream();
                    pendingAudioItem = track;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // With settings writable, only the storage permission remains; otherwise the
                    // settings screen comes first and onActivityResult continues from there.
                    if (canWriteSettings()) {
                        requestFileSavePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then autoplay: a PLAY intent for AudioService with the track index,
            // playlist id, manager prefix, title and a pending reload of the playlist is wrapped
            // in a PendingIntent under a fresh IdGenerator code, so distinct requests do not share
            // one PendingIntent. The bound cache service gets it directly; without a binding a
            // DOWNLOAD intent carries it.
            case 11:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();

                        // Cache & Autoplay
                        final Playlist playlistRef = playlist;
                        final String title = track.title;

                        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                        if (playlistRef != null) {
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlistRef.id);
                        }

                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83047_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio83047_PlaylistManager.createLoadIntent( this, "Radio83047_playlist.json");
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        track.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent download = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                download.putExtra(
                                        "com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                download.putExtra(
                                        "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                download.putExtra(
                                        "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
            {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            download.putExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                            download.putExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);

                            startService(download);
                        }
                    }
                }
            }
            break;
            case 13:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only while the service is on this list and the track is
                // playable.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            // Resets the track's cache count to 0; if the service plays this list, playback stops
            // first. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(trackIndex), 0);

                        reset = true;
                    }

                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent delete = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            delete.putExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);

                            startService(delete);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is stored on every pause, so it is there for the next refreshList.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code used when opening the write settings screen; if writing is now allowed
        // and an action is pending, the storage permission step follows, otherwise the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingAction != -1) {
                    requestFileSavePermission( pendingRequestCode, pendingAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored track; a denied request
        // does nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's last status decides: EXPANDED starts another
        // expansion, SAVED reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus playlistStatus = Radio83047_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with a START intent; serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, with the actions its onReceive handles and
        // the default category; onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");

            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83047.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // Refreshes the controls with whatever service state is already known; the connection
        // callback refreshes again once bound.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio83047_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also happens while a bind is still outstanding, so a late connection is not
        // left behind.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlinker();
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing the cached views makes the next start look them up again and re-read the now
        // playing text.
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view, but only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * play state name and current index, in the activity's own preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // Save current list position
        final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int position = firstVisible != -1 ? firstVisible : 0;
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", position);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with the one the playback service already
     * holds, then hands the loaded list to the service. Both callers pass the playlist field, which
     * already holds the loaded list, so the service's list is compared with it by identity below.
     */
    private void syncServicePlaylist(final Playlist loaded) {
        // Nothing happens without a service or a list; a service list that is a different list
        // entirely is left alone.
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                if (servicePlaylist != loaded) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // Find the service's current item in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOf(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's play state, even when it is the
                // service's own instance.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }
}
