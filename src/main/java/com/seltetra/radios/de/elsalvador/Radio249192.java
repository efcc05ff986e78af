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

import com.seltetra.radios.de.elsalvador.AudioService.PlaybackState;
import com.seltetra.radios.de.elsalvador.CacheItem.CacheState;
import com.seltetra.radios.de.elsalvador.Playlist.AdvanceReason;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistSource;
import com.seltetra.radios.de.elsalvador.Playlist.RepeatMode;
import com.seltetra.radios.de.elsalvador.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio249192 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills or starts work
     * for each, and the track info flow always shows DIALOG_GETTING_TRACK_INFO first and
     * DIALOG_TRACK_INFO once the lookup is done.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Each receiver is non-null only from its registration in onStart until onStop unregisters it,
     * so null doubles as the not-registered flag that keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Expandable playlist
    private boolean playlistIsExpandable;

    // Track info
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup started by onPrepareDialog; it is cleared when its result arrives, when the
     * progress dialog is cancelled, when opening an asset fails, and in onDestroy, where it is
     * also cancelled.
     */
    TrackInfoTask trackInfoTask;

    // Text shown in the track title view
    private String statusText;

    /**
     * Vertical scroll of the info dialog's text; onSaveInstanceState captures it, onCreate
     * restores it, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text, written by onTrackInfoLoaded, read by onPrepareDialog and carried
     * across recreation through the saved Bundle under keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for expandable playlists and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu has been built with a refresh item, and null again when that item is
     * removed, which is why startRefreshAnimation falls back to the startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Either built here from resources or taken from the playlist manager or the bound service;
     * onServiceConnected may swap it for the service's own object when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected each clear it after one use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    // Audio service connection state
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as
     * bindService is called; onStart binds only when both are false and onStop unbinds when either
     * is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    private CacheSession ringtoneFieldHolder;

    // Show set-as-ringtone menu item
    private boolean ringtoneEnabled = false;

    // Show set-as-notification-sound menu item
    private boolean notificationSoundEnabled = false;

    // Show set-as-alarm-sound menu item
    private boolean alarmSoundEnabled = false;

    // Show share menu item
    private boolean shareEnabled = true;

    // Show or hide share action in the action bar
    private boolean showShareAction = true;

    // UI element references
    private View trackInfoView;
    /**
     * trackTitleView and seekBar are set to null in onStop and found again lazily, and a null
     * trackTitleView also tells refreshPlaybackUi to reload the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the info dialog is open; restored from the Bundle, and onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blink tick so currentTimeView alternates between visible and invisible while
     * playback is paused.
     */
    private boolean statusVisible = false;
    /**
     * At most one sync task is kept; updateCacheState cancels the running one before starting the
     * next, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The "AutoPlayTrack" extra of a fresh launch, -1 meaning none; refreshAdapter or
     * onServiceConnected plays it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Index of the station whose name goes into share text when no track description can be built;
     * filled once in onCreate from StationNames.
     */
    int defaultStationId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls and which runs again
     * whenever a toolbar swatch is ready.
     */
    private int customColorOverride = -536870913;
    private int themeBackgroundColor = -536870913;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * The ringtone request waiting on a dialog or a permission result; both are set together by
     * the request methods and both go back to -1 on every outcome, -1 meaning nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackId = -1;

    // Last bad7 page address
    volatile String lastBad7Html;

    /**
     * Makes a user-presentable string describing the associated audio track.
     */
    private String describeItem(final AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the non-empty parts in the brackets, then
        // adds the URI when the item has a shareable one; for example title "Song", no album,
        // artist "Band", year "1999" gives "Song (Band, 1999)".
        String description = "";
        if (item != null)
        {
            // With no title there are no brackets at all; the description falls back to the bare
            // URI, or stays empty when the URI is empty too.
            if ((item.title != null) && (item.title.length() > 0))
            {
                description = item.title;

                String parens = "";
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets are opened only when at least one of album, artist or year is
                // present, so a title alone gets no empty "()".
                if (hasAlbum || hasArtist || hasYear)
                {
                    parens = "(";
                    if (hasAlbum)
                    {
                        parens += album;

                        if (hasArtist)
                        {
                            parens += ", " + artist;
                        }

                        if (hasYear)
                        {
                            parens += ", " + year;
                        }
                    }

                    else if (hasArtist)
                    {
                        parens += artist;

                        if (hasYear)
                        {
                            parens += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        parens += year;
                    }

                    parens += ")";
                }

                if (parens.length() > 0)
                {
                    description += " " + parens;
                }

                // A space separates the URI from what came before; description is never empty here
                // because the title branch requires a title.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }

            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // A URI alone is used as the description when there is no title, even if it would
                // not count as shareable.
                description = item.uri;
            }
        }

        // An empty description gives an empty result, so the caller's station-name fallback
        // applies.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Receives the result broadcasts of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts of the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Provides a connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Attach interface object to activity object when connected
         * to a service.
         *
         * @param className Component name of the service not needed.
         * @param binder Service binder object.
         */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // it directly rather than through intents.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is merged in before this screen's own cache file is set, and
            // updateCacheState runs last so the sync task finds audioCacheService already
            // assigned.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio249192_cache.dat");
            updateCacheState();
        }

        /**
         * Disconnect interface object from activity object.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the references are dropped; cacheBound stays true so onStop still unbinds.
            audioCacheService = null;
            ringtoneFieldHolder = null;
        }
    };

    // The track info helpers (Radio249192TrackInfoCallback, Radio249192ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    /**
     * With the pending item cleared, onSaveInstanceState no longer stores it and a recreated
     * activity will not restart the lookup.
     */
    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        gettingTrackInfoItem = null;
    }

    /**
     * The reset takes effect the next time onPrepareDialog runs for DIALOG_TRACK_INFO.
     */
    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the old task's thread; its onPostExecute checks
            // isCancelled, so its outdated result never refreshes the list.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity has to be attached before execute, because doInBackground reads its
        // playlist and service fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isNewBadPage(final String newUrl)
    {
        // True for any non-null URI that differs from the last failed one; with lastBad7Html still
        // null, every non-null URI counts as new, and a null URI never does.
        return (newUrl != null) && !newUrl.equals(lastBad7Html);
    }

    // Timer for blinking while paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the time text and then flips the flag; statusVisible starts
            // false, so the first tick hides the text and the next shows it.
            if (null != currentTimeView)
            {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Asynchronous task that brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by updateCacheState before execute; the task reads the activity's fields directly.
         */
        Radio249192 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // The fields are copied once so the pass works on the same playlist and services even
            // if the activity replaces them meanwhile.
            Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                // Queued downloads are only started while the network is Wi-Fi; the file checks
                // below run regardless.
                final boolean canDownload = NetworkState.isWifi();

                if (audioService != null)
                {
                    // The service's current item only counts when the service is playing this very
                    // playlist; for another playlist AudioItem.empty() is compared against each
                    // row instead.
                    final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                    // The item the service is playing now, if it plays this playlist
                    final AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    // The loop checks isCancelled before each item, so a cancelled pass stops
                    // partway and its result is discarded in onPostExecute.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache already knows are reconciled; unknown URIs are
                            // left untouched.
                            if (audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // An item marked cached whose file name is empty or whose file no
                                // longer exists under getFilePath is marked as not downloaded.
                                if (cacheItem.cached)
                                {
                                    final boolean isExistingFile = ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!isExistingFile)
                                    {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the cached flag is settled either
                                    // way: an existing file makes it downloaded, a missing one
                                    // resets the state to NONE, and both count as a change.
                                    final boolean isExistingFile = ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (isExistingFile)
                                    {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    }

                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the same CacheItem fetched above, after
                                // the file checks.
                                final CacheState state = cacheItem.state;
                                // A queued item starts downloading only on Wi-Fi, only if it is
                                // downloadable and only if it is not a live stream.
                                if (canDownload && (state == CacheState.QUEUED))
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            audioCacheService.download(item.uri);
                                        }
                                    }
                                }

                                else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not playing from this playlist is set to STOPPED.
                                    if (!isCurrentList || !isCurrentItem)
                                    {
                                        audioCacheService.setState(fromUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the state of the item the service is playing
                            if (isCurrentList && isCurrentItem)
                            {
                                // The row the service is on copies the service state: STREAMING or
                                // PLAYING while playing, PAUSED while paused; other states leave
                                // the cache state as it is.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(fromUri, CacheState.STREAMING);
                                        changed = true;
                                    }

                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(fromUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // No service: only check the cached files
                else
                {
                    // Without the audio service only the file checks run, since there is no
                    // current item to mirror and no downloads are started.
                    final int itemCount = playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.uri;
                            if (audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    final boolean isExistingFile = ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!isExistingFile)
                                    {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    final boolean isExistingFile = ((audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (isExistingFile)
                                    {
                                        audioCacheService.setDownloaded(fromUri, true);
                                    }

                                    else
                                    {
                                        audioCacheService.setState(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask returns Object, so the flag goes back boxed and onPostExecute
            // casts it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // The whole list is redrawn only when this pass was not cancelled and changed at least
            // one cache entry.
            final Boolean changed = (Boolean)param;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter baseAdapter = activity.recyclerView.getAdapter();
                    if (baseAdapter != null)
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void requestStorageAndSetRingtone(final int requestCode, final int trackIndex)
    {
        // Stored first, because the rationale dialog and onRequestPermissionsResult run later and
        // read these fields rather than the parameters.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackId = trackIndex;

        // Any result other than PERMISSION_GRANTED means storage access still has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field at click time, so the code stored on entry is
                                // the one passed to the permission request.
                                ActivityCompat.requestPermissions(Radio249192.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining or cancelling the rationale drops the pending ringtone
                                // request.
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackId = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackId = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackId = -1;
                    }
                });
            }

            else
            {
                // The result arrives in onRequestPermissionsResult under the same request code,
                // with the track index still in pendingPermissionTrackId.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }

        else
        {
            // Storage access is already granted, so the sound is set at once; codes 1, 2 and 3 are
            // the context menu groups for ringtone, notification sound and alarm sound, mapped to
            // the RingtoneManager types, and any other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing waits on a result in this branch, so the pending request is cleared right
            // away.
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackId = -1;
        }
    }

    @Override
    public final void onItemClick(final int index)
    {
        // Negative indexes, such as a row no longer bound to a position, are ignored.
        if (index < 0)
        {
            return;
        }

        // Tapping a row starts playing the track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex)
    {
        // Without a playlist or for an index outside it, the menu gets no header and no entries.
        if ((null != playlist) && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // In each entry the group id picks the action and the item id carries the track
                // index; onContextItemSelected reads both back.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the enabled flag and a phone radio; the other sound
            // entries only need their own flag.
            if (ringtoneEnabled && hasGsmTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Only a grant lets the ringtone request continue, and it goes on to the storage
            // permission step with the stored code and index.
            if (canWriteSettings())
            {
                if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrackId != -1))
                {
                    requestStorageAndSetRingtone(pendingPermissionRequestCode, pendingPermissionTrackId);
                }
            }

            else
            {
                // Write access was not granted, so the pending request is dropped.
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackId = -1;
            }
        }

        // The superclass still gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        final String activityType = "Radio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     */
    @Override
    public void onClick(final View view)
    {
        // Clicks come from the play, pause and stop buttons and from the prev, next, shuffle and
        // repeat controls, and are told apart by view id.
        if (null == view)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (null != audioService)
            {
                // The service is handed this playlist before the play intent, so the track index
                // in the intent refers to this playlist; player type 3 goes both on the service
                // field and in the intent extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current index, or index 0 when there is no
                // playlist.
                startServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(startServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            // Pause and stop are sent as service intents and do nothing when the service is not
            // bound.
            if (null != audioService)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop)
        {
            if (null != audioService)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist())
            {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }

            else if (null != playlist)
            {
                playlist.previous();
                // recyclerView is set in onCreate, so it is there whenever a control can be
                // clicked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }

            else if (null != playlist)
            {
                // Advancing from the button counts as a manual advance in the playlist.
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and shows a
            // toast naming the new state.
            if (currentPlaylistMode() == ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // mode counts as OFF, so a tap selects ONE_TRACK.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // A context menu item was selected
        final int trackIndex = item.getItemId();
        // The item id holds the track index set by onCreateItemContextMenu; an id of -1 goes
        // straight to the superclass.
        if (trackIndex != -1)
        {
            final int groupId = item.getGroupId();

            // Track info
            if (groupId == 6)
            {
                if (null != playlist)
                {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // reads gettingTrackInfoItem and starts the lookup.
                        gettingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                // The info entry counts as handled even without a playlist, so the superclass does
                // not see it.
                return true;
            }

            // The same variable is reused below for the cache service's download and delete
            // intents.
            Intent shareIntent;
            switch (groupId)
            {
                // Set as ringtone
                case 1:
                {
                    // Ringtone, notification and alarm entries run the same way: without
                    // write-settings access the user is sent to the system screen first, and with
                    // it the storage permission step runs.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(1, trackIndex);
                            return true;
                        }

                        else
                        {
                            requestWriteSettingsAndSetRingtone(1, trackIndex);
                            return true;
                        }
                    }
                    break;
                }

                // Set as notification sound
                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(2, trackIndex);
                            return true;
                        }

                        else
                        {
                            requestWriteSettingsAndSetRingtone(2, trackIndex);
                            return true;
                        }
                    }

                    break;
                }

                // Set as alarm sound
                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(3, trackIndex);
                            return true;
                        }

                        else
                        {
                            requestWriteSettingsAndSetRingtone(3, trackIndex);
                            return true;
                        }
                    }

                    break;
                }

                // Share
                case 4:
                {
                    if (shareEnabled)
                    {
                        shareIntent = null;
                        if (null != playlist)
                        {
                            final AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null)
                            {
                                // An empty description falls back to "listening to" with the
                                // default station's name.
                                String shareText = describeItem(item2);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The chooser starts only when an intent was built; otherwise a toast has
                        // already explained why and the case ends with break.
                        if (null != shareIntent)
                        {
                            startActivity(shareIntent);

                            return true;
                        }
                    }
                    break;
                }

                // Download and play when done
                case 11:
                {
                    // Download-and-play applies only to a downloadable item that is not a live
                    // stream; anything else falls through to break.
                    if (null != playlist)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Intent that starts playback once the download has finished
                            final int requestCode = IdGenerator.next();
                            final Playlist tempPlaylist = playlist;
                            final String ownerLabel = audioItem.title;
                            // The play intent is aimed at AudioService with the track index,
                            // player type 3, playlist id, manager action prefix and, when present,
                            // the title, so playback can start once the download finishes.
                            final Intent receiverIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                            receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                            receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (tempPlaylist != null)
                            {
                                receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", tempPlaylist.id);
                            }

                            receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio249192_PlaylistManager.getActionPrefix());

                            if ((ownerLabel != null) && !ownerLabel.isEmpty())
                            {
                                receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", ownerLabel);
                            }

                            // The manager's load intent for this screen's playlist file travels
                            // inside the play intent as a second PendingIntent with its own
                            // request code.
                            final Intent loadIntent = Radio249192_PlaylistManager.createLoadIntent(this, "Radio249192_playlist.json");
                            receiverIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, receiverIntent, 0);
                            // A bound cache service gets the download request directly; otherwise
                            // the same request goes out as a DOWNLOAD intent that starts
                            // AudioCacheService.
                            if (autoplayIntent != null)
                            {
                                if (null != audioCacheService)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }

                                else
                                {
                                    final Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Without a PendingIntent the item is still reported handled after the
                            // error toast, so nothing else acts on it.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }

                // Download
                case 12:
                {
                    if (null != playlist)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A plain download calls the bound service directly, or otherwise
                            // sends a DOWNLOAD intent with AUTOPLAY false.
                            if (null != audioCacheService)
                            {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }

                            shareIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling a download needs the bound cache service; without it the case
                    // falls through to break.
                    if ((null != playlist) && (null != audioCacheService))
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Play
                case 14:
                // Groups 14 and 15 both play the track at the chosen index.
                case 15:
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause
                case 16:
                {
                    // Pause and stop only act on the track the service is playing from this
                    // playlist; autoplay is turned off first.
                    if ((null != audioService) && (null != playlist) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }

                // Stop
                case 17:
                {
                    if ((null != audioService) && (null != playlist) && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }

                case 18:
                {
                    if ((null != audioService) && (null != playlist))
                    {
                        // The track is stopped only when it is the one playing, but its cache
                        // count goes back to 0 either way while the cache service is bound, and
                        // the list is redrawn.
                        boolean changed = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (null != audioCacheService)
                            {
                                audioCacheService.setCount(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }

                        else if (null != audioCacheService)
                        {
                            audioCacheService.setCount(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            // Without an adapter the case falls through to break and still reports
                            // the item handled.
                            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                            if (baseAdapter != null)
                            {
                                baseAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Delete the cached file
                case 19:
                {
                    if (null != playlist)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem)
                        {
                            // Deleting the cached file calls the bound service directly, or
                            // otherwise sends a DELETE intent with the item's URI.
                            if (null != audioCacheService)
                            {
                                audioCacheService.delete(audioItem.uri);
                                return true;
                            }

                            shareIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups are left to the superclass.
                    return super.onContextItemSelected(item);
            }

            // Any known group that reached break counts as handled, whether or not it did
            // anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver below is registered with this local manager, so they only hear broadcasts
        // sent inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249192_activity_title);

        // The playback controls are inflated into the stub; -1 keeps the id the inflated layout's
        // root already has, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get references to controls
        if (playButton == null)
        {
            // Each button is looked up only if not yet known and then routed to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list's size is fixed and rows are laid out in a vertical linear list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The station index is looked up only once per instance.
        if (-1 == defaultStationId)
        {
            defaultStationId = StationNames.getDefaultIndex(this);
        }

        boolean shouldUsePlaylistCache = false;
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The cached playlist is preferred when the info dialog was open or a lookup was
            // pending, since both refer to items of the old list.
            shouldUsePlaylistCache = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                shouldUsePlaylistCache = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity does not start the launch track again
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh launch, so recreating after rotation does not replay the launch
            // track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle this screen decides how to get its playlist; when it is already
        // busy the result will come by broadcast.
        if (!Radio249192_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio249192_track_types, R.array.Radio249192_track_files);
            if (playlistIsExpandable)
            {
                // Expandable playlists keep the refresh action in the menu.
                needRefreshAction = true;

                // Accept a cached playlist up to a day old unless state was restored
                final long whenTooOldMs = (!showingTrackInfo && !shouldUsePlaylistCache) ? 86400000L : 0L;
                // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the
                // playlist and PLAYLIST_NOT_LOADED starts an expansion instead.
                loadPlaylist(whenTooOldMs);
            }

            else
            {
                // Build the playlist from the track arrays
                PlaylistExpander expander = new PlaylistExpander(this);
                // The fixed asset path of this screen's playlist, used again by expandPlaylist.
                expander.path = "Radio249192/radio_playlist_416339_432666_249192";

                expander = expander.fromResources(this, R.array.Radio249192_track_files, R.array.Radio249192_track_titles,
                        R.array.Radio249192_track_descriptions, R.array.Radio249192_track_types);

                // Set the source, playlist mode, and repeat mode
                expander.source = PlaylistSource.AUTOMATIC;
                // The stored shuffle mode is used, while repeat starts OFF.
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;

                expander.ownerClassName = (getClass()).getName();

                // A playlist built here is usable at once, so the adapter is created right after.
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Manager is loading a playlist or expanding one
        else
        {
            // Only a fresh start recomputes these; a recreated activity keeps the values read from
            // the Bundle.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio249192_track_types, R.array.Radio249192_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // The spinner shows while an expansion is underway; if the menu is not built yet it
            // starts once the menu is.
            if (Radio249192_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme, since no swatch
        // is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton)
                            {
                                // Closing the dialog by OK or by cancelling clears the flag, so a
                                // recreated activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon, or removed from the menu
        // when the share action is off.
        if (showShareAction)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists, and a spinner that was requested
        // before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any pending tasks
        if (trackInfoTask != null)
        {
            // Cancels the lookup so its result does not land after the activity is gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Items that leave processed false are also passed to the superclass.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Collect the current track name and optional URL
                String shareThis = "";
                // The share text prefers the service's now-playing text, skipping it when it is
                // empty or equals the no-track string, and adds the current item's shareable URI.
                if ((null != audioService) && audioService.hasTrack())
                {
                    final String trackName = audioService.getNowPlayingText();
                    if ((null != trackName) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareThis = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.hasShareableUri())
                    {
                        if (shareThis.length() > 0)
                        {
                            shareThis += ' ';
                        }
                        shareThis += item2.uri;
                    }
                }

                // Nothing playing? Use the selected track
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a loaded track the selected row is described instead; an empty
                    // result falls through to the station name.
                    shareThis = describeItem(playlist.getCurrentItem());
                }

                // If nothing detected yet, show the station
                if (shareThis.length() == 0)
                {
                    shareThis = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
            {
                if (null != audioService)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.goto_current_track:
            {
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh:
            {
                // Expand current playlist
                savePlaybackState();
                // The list position and playback state are saved before the expansion replaces the
                // playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_on:
            {
                // The shuffle items switch mode without a toast and are still passed to the
                // superclass because processed goes false.
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat items need a playlist; without one they go to the superclass.
                if (playlist != null)
                {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    processed = false;
                }
                break;
            }

            default:
            {
                processed = false;
                break;
            }
        }

        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving the foreground saves the first visible row and the playback state each time.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the trackInfo fields only while showingTrackInfo is true
        // and the dialog view exists.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleTextView)
                {
                    // A missing or empty title shows the string for a track without a title.
                    String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections each have a heading, a
                // divider and a text view that are shown together when the value is non-empty and
                // hidden with GONE together otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text; done at once, a scroll past the current content
                            // height would be cut short.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Start the task once the dialog is up
            final AudioItem item = gettingTrackInfoItem;
            // Without a pending item the lookup never starts and an error runnable is posted
            // instead.
            if (item != null)
            {
                // Live streams are looked up as streams, everything else through its file or URL.
                if (item.type.isLiveStream())
                {
                    // A stream whose last lookup gave nothing is not queried again;
                    // onTrackInfoLoaded gets the empty info at once and shows only the item's own
                    // title and description.
                    if (isNewBadPage(item.uri))
                    {
                        // Load the stream's metadata asynchronously
                        gettingTrackInfoItem = item;
                        // The stream listener reports back to this activity with the item.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249192AudioLoadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }

                    else
                    {
                        onTrackInfoLoaded(item, TrackInfo2.empty());
                    }
                }

                else
                {
                    gettingTrackInfoItem = item;
                    final TrackInfoCallback receiver = new Radio249192TrackInfoCallback(this, item);

                    // Bundled assets are read through a file descriptor; other items are fetched
                    // by URL.
                    if (item.isAsset())
                    {
                        // Local asset: read its meta-data
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // Prefix the asset folder of the playlist
                            String relativePath = item.uri;
                            // A non-empty playlist folder is prefixed, for example folder "music"
                            // and URI "a.mp3" give "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                relativePath = folder + "/" + relativePath;
                            }

                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, and the catch below handles that.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(relativePath) });
                        }

                        catch (final IOException e)
                        {
                            // On failure the task and pending item are cleared and the dialog is
                            // filled from the item's own fields by Radio249192ShowInfoRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio249192ShowInfoRunnable(this, item));
                            }
                        }
                    }

                    else
                    {
                        // Not a local asset, so it is an Internet URL
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                        // Any item that is not an asset is treated as a URL and fetched remotely.
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }

            // No item to get info for
            else
            {
                if (handler != null)
                {
                    // Radio249192ErrorRunnable handles the missing item on the main thread.
                    handler.post(new Radio249192ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Codes 1, 2 and 3 match the context menu groups; the track comes from
        // pendingPermissionTrackId because the request was made earlier.
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted, which is treated like a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingPermissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingPermissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingPermissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later denial cannot act on an
        // old track.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Update playlist if we use it and it's time it was updated
        if (playlistIsExpandable)
        {
            // AdManager state is reset before the playlist check.
            AdManager.reset();

            // A playlist left EXPANDED is expanded again at once; a SAVED one is reloaded, using
            // the saved file if it is under a day old.
            final PlaylistStatus status = Radio249192_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // Use cache if less than a day old
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the instance is being retained across a configuration change; onPause clears
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a lookup is pending, so onCreate restarts it only
        // in that case.
        if (gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is captured only while the dialog is shown; otherwise the key
        // is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The remaining values are read back in onCreate under the same keys.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind twice.
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3.
            final Intent startServiceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound)
        {
            // cacheConnection merges the cache files and starts the first sync when the service
            // connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to get messages from the audio service
        if (audioServiceReceiver == null)
        {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // from the audio service all go to AudioServiceReceiver.
            IntentFilter audioIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register to get messages when a ringtone has been set
        if (setRingtoneReceiver == null)
        {
            // The ringtone service's RINGTONE_SET and ERROR results go to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to get messages about the state of the playlist
        if (playlistManagerReceiver == null)
        {
            // The playlist manager's loaded, not loaded, saved, expanded and error broadcasts go
            // to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service was still bound from before, the controls are brought up to date at once;
        // otherwise onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is saving or expanding it
        if (playlistIsExpandable && !Radio249192_PlaylistManager.isSavingOrExpanding(this))
        {
            // Expandable playlists are written back when the screen stops, unless the manager is
            // already saving or expanding.
            savePlaylist();
        }

        // Cancel any running sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but not yet connected still has to be unbound.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            // audioCacheService is dropped here because cacheConnection's onServiceDisconnected is
            // not called for an unbind.
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress updates and the blinking stop here; onStart and onServiceConnected start
        // them again.
        if (currentTimeView != null)
        {
            // Removing the runnable ends the once-a-second update chain started by
            // refreshPlaybackUi.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if ((null != statusBlinker) && (null != currentTimeView))
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing trackTitleView makes the next refreshPlaybackUi reload the title from the
        // service; both views are found again when needed.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner still showing is collapsed.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor)
    {
        // -1 means no swatch; the controls keep their background and only the text colors are
        // applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controls)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's body text color, or -1, decides the control tint.
        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        int contentViewLayoutResId = R.layout.audio_main;
        // All views looked up in this activity live in the audio_main layout.
        setContentView(contentViewLayoutResId);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it has none or holds the one being replaced.
                final boolean needToUpdatePlaybackState = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // A loaded playlist starts with the stored repeat mode (OFF when none is stored)
                // and the current shuffle mode; whatever modes were saved in the file are replaced.
                String storedRepeat = getPlaybackPrefs().getString("REPEAT_MODE", null);
                // RepeatMode.valueOf throws for a stored name that is not a RepeatMode constant.
                RepeatMode trackRepeatMode = storedRepeat != null ? RepeatMode.valueOf(storedRepeat) : RepeatMode.OFF;
                ShuffleMode trackShuffleMode = currentPlaylistMode();

                // The manager hands over its result through a static field rather than in the
                // broadcast.
                final Playlist loadedPlaylist = Radio249192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = trackRepeatMode;
                    playlist.shuffleMode = trackShuffleMode;
                    // The service's current track and state are carried over into the loaded
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Save the loaded playlist back out
                    savePlaylist();

                    // Point the service to the new playlist
                    if (needToUpdatePlaybackState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are brought up to date, and a paused service playing this
                    // playlist restarts the blinking.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused))
                    {
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                    }
                }
            }

            else if ("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
            }

            else if ("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request already asked the manager to save, and the controls are not
                // refreshed.
                final boolean needToUpdatePlaybackState = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                String storedRepeat = getPlaybackPrefs().getString("REPEAT_MODE", null);
                RepeatMode trackRepeatMode = storedRepeat != null ? RepeatMode.valueOf(storedRepeat) : RepeatMode.OFF;
                ShuffleMode trackShuffleMode = currentPlaylistMode();

                final Playlist loadedPlaylist = Radio249192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = trackRepeatMode;
                    playlist.shuffleMode = trackShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Point the service to the new playlist
                    if (needToUpdatePlaybackState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }

            else if ("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error carries the failing step's PlaylistStatus name; only an expansion
                // error needs action, which is stopping the spinner.
                final String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /*
     * Updates the seek bar and the time text once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable posts itself again a second later only while the service is playing, so
            // the chain ends on its own once playback stops or pauses.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    // A position of -1 means the player is not ready yet, and the time shows
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }

                    // Not ready yet, show zero
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // No seek bar, only the time text
                else
                {
                    // Without a seek bar only the time text is updated, and the chain goes on
                    // through currentTimeView instead.
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }

                    // Not ready yet, show zero
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        /**
         * Attach interface object to activity object when connected
         * to a service.
         *
         * @param className Component name of the service not needed.
         * @param binder Service binder object.
         */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder carries the service object itself, which is used directly from here on.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // The controls show the service's state as soon as it is known.
            refreshPlaybackUi();

            // A service paused on this playlist starts the time text blinking.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused))
            {
                if (statusBlinker != null)
                {
                    statusBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; only when that is the same
                // playlist does the activity adopt the service's object, so both share one current
                // index and state.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Service has no playlist yet
                else
                {
                    // A service without a playlist is given this screen's playlist, with autoplay
                    // off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The launch track plays only if the service is stopped, or paused on another
                // playlist; for example with AutoPlayTrack 2 while this playlist is already
                // playing, nothing restarts and the value just goes back to -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending start, so a launch track always
                    // wins over track 0.
                    return;
                }

                if (autoPlayPending)
                {
                    final int trackIndex = 0;
                    playTrack(trackIndex);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Disconnect interface object from activity object.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private void setTimeText(final String timeText)
    {
        // The view is looked up lazily because it may not exist yet, or not any more.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String trackTitleText)
    {
        // The text is kept even when the view is missing, so it survives recreation and can later
        // be compared with the no-track string.
        statusText = trackTitleText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitleText);
        }
    }

    private void setRingtoneFromTrack(final int itemIndex, final int ringtoneType)
    {
        // Need working storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // An index outside the playlist leaves item null and leads to the error toast.
            AudioItem item = null;
            if (null != playlist)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if (null != item)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound; the
                    // toast names which one was asked for.
                    if (item.type.isLiveStream())
                    {
                        String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds still go ahead.
                        if (!hasGsmTelephony())
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // SetRingtoneService gets the item, the playlist's asset folder and the
                        // RingtoneManager type, and reports back with RINGTONE_SET or ERROR.
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            // No mounted external storage, so nothing is set and the toast names the type that was
            // asked for.
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(final int trackIndex)
    {
        // The selection moves even when playback cannot start, so the list still shows the chosen
        // row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The row item is checked through the adapter; without an adapter or a bound service
        // nothing plays.
        final AudioListAdapter iterationAdapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = (iterationAdapter != null) ? iterationAdapter.getItem(trackIndex) : null;
        if ((selectedItem != null) && (audioService != null))
        {
            // The service is handed this playlist first so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playback of the track at the selected position
            final Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(startServiceIntent);
            // Clearing the view makes refreshPlaybackUi reload the title for the new track.
            trackTitleView = null;

            // If the connection dropped, the play intent is used to bind again and
            // onServiceConnected updates the controls instead.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void requestWriteSettingsAndSetRingtone(final int requestCode, final int trackIndex)
    {
        // Stored so onActivityResult can continue the request after the system settings screen.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackId = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this app's package; the answer comes
                        // back in onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or cancelling the explanation drops the pending request.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackId = -1;
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackId = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackId = -1;
            }
        });
    }

    // Call this when the playlist changes
    private void refreshAdapter()
    {
        // Before onCreate has set up the list there is nothing to update.
        if (recyclerView == null)
        {
            return;
        }

        final RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        if (baseAdapter == null)
        {
            // The first call creates the adapter with this activity as both its click and its
            // context menu listener; later calls only swap in the new playlist.
            final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249192);
            recyclerView.setAdapter(adapter);
        }

        // Use the newer playlist
        else
        {
            final AudioListAdapter adapter = (AudioListAdapter)baseAdapter;
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Each new playlist is checked against the cache.
        updateCacheState();

        // Scroll back to where we left off
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            // listIndex is the first fully visible row stored by savePlaybackState, with 0 when
            // none is stored.
            final int firstIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Start playback now?
        if ((playlist != null) && (audioService != null))
        {
            // Start playback of the track requested on launch
            if (autoPlayTrack >= 0)
            {
                // Same rule as onServiceConnected: play the launch track only if the service is
                // stopped, or paused on another playlist; it is consumed either way.
                final boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                // Track 0 starts under the same condition when autoplay is pending.
                final boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying))
                {
                    final int trackIndex = 0;
                    playTrack(trackIndex);
                }
            }
            // The pending flag is cleared only once both the playlist and the service exist;
            // otherwise onServiceConnected still sees it.
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(final long maxAgeMillis)
    {
        // The manager loads the named file if it is younger than maxAgeMillis; 0 is passed when
        // onCreate restores state.
        final Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.action.LOAD", null, this, Radio249192_PlaylistManager.class);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249192_playlist.json");
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    private void expandPlaylist()
    {
        // The application context starts the request, so it does not depend on this activity's
        // lifetime.
        final Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249192_PlaylistManager.class);

        // The expander here gets no track arrays; its playlist is set as the manager's current
        // playlist before the request, and the track arrays go along as resource ids in the
        // intent.
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio249192/radio_playlist_416339_432666_249192";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;

        expander.ownerClassName = (getClass()).getName();
        Radio249192_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set up intent
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249192_track_files);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249192_track_titles);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249192_track_descriptions);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249192_track_types);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249192_playlist.json");
        // The manager is asked to save the expanded result to the same file that loadPlaylist
        // reads.
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        final Intent managerIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio249192.PlaylistManager.action.SAVE", null, this, Radio249192_PlaylistManager.class);
        managerIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249192_playlist.json");
        // The playlist is handed over through the manager's static field before the SAVE request,
        // so the manager saves this object.
        Radio249192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and 0 is stored instead.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
            {
                firstIndex = 0;
            }

            final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                final SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    // Save index of first visible item
                    spe.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        // The playback state is stored by name together with the current index.
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the call
                    // returns.
                    spe.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private String ringtoneTypeName(final int ringtoneType)
    {
        final int ringtoneTypeNameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used here have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeNameId);
    }

    private static String getEventName()
    {
        // Lower-cases "Radio" and adds the suffix, giving "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    private void applyToolbarTheme(final int bodyTextColor)
    {
        // -1 means: take the text color from the toolbar theme
        if (bodyTextColor == -1)
        {
            // The text color comes from the toolbar_theme attribute; when the attribute is not
            // set, 0 is returned and the previous color stays.
            int bodyThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (bodyThemeId != 0)
            {
                customColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, bodyThemeId));
            }
        }

        else
        {
            customColorOverride = bodyTextColor;
        }

        // The background color starts as the text color and becomes the theme's accent color when
        // a toolbar theme is set.
        themeBackgroundColor = customColorOverride;
        int bodyThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (bodyThemeId != 0)
        {
            themeBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, bodyThemeId), customColorOverride);
        }

        // Apply theme color to music control buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN paints the icon's shape in the chosen color; the same color goes on pause and
            // stop and on the title and time text.
            imageView.setColorFilter(customColorOverride, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(customColorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView = (TextView)findViewById(R.id.track_title);
        if (labelView != null)
        {
            labelView.setTextColor(customColorOverride);
        }

        labelView = (TextView)findViewById(R.id.time_current);
        if (labelView != null)
        {
            labelView.setTextColor(customColorOverride);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(customColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is checked from API 23 on; older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        else
        {
            return true;
        }
    }

    private void syncServicePlaylist(final Playlist activityPlaylist)
    {
        // Without a service or a playlist there is nothing to sync.
        if ((audioService != null) && (activityPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // When the service already holds this very object there is no index to carry over,
                // only the state.
                if (servicePlaylist != activityPlaylist)
                {
                    // Another object with the same identity means the service was playing an older
                    // copy of this same playlist. A different playlist is left alone, and the
                    // service is not handed this one.
                    if (!servicePlaylist.isSameAs(activityPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is playing in the new playlist
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports playing; otherwise the item is searched in the new playlist, first
                    // as an item and then by URI.
                    if ((currentItemIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentItemIndex = activityPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1)
                            {
                                currentItemIndex = activityPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }

                    // An index of -1 leaves the playlist's current index untouched.
                    if (activityPlaylist.isValidIndex(currentItemIndex))
                    {
                        activityPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }

                // The service's state is copied into this playlist.
                activityPlaylist.playbackState = audioService.getState();
            }

            // The service gets this playlist when it holds a copy of it or no playlist at all.
            audioService.setPlaylist(activityPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaybackUi()
    {
        // The controls are only updated while the service holds this playlist.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is reloaded from the service only when the view reference was cleared,
                // as done in onStop and playTrack.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current position from the media player
                final int current = audioService.getPosition();
                // -1 means the position is not known yet, shown as "0:00".
                setTimeText((current != -1) ? TimeFormatter.format(current) : "0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // One update chain at a time: one still pending is dropped first
                        currentTimeView.removeCallbacks(progressUpdater);
                        // A pending update is removed first, so only one once-a-second chain runs.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

            else
            {
                setTimeText("0:00");
            }

            // updatePlayPauseButtons repeats the playlist check and shows pause only while
            // playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setPlaylistMode(final ShuffleMode shuffleMode, final String message)
    {
        // Both the activity's and the service's playlist objects get the mode, since they may be
        // different objects.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Update preference
        SharedPreferences sp = getPlaybackPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                // The stored name is what currentPlaylistMode returns from then on.
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        // Show the user what we just did
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private SharedPreferences getPlaybackPrefs()
    {
        // PLAYLIST_MODE and REPEAT_MODE live in this preferences file.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode currentPlaylistMode()
    {
        // A stored mode wins; without one the playlist's mode is used, then the service's, then
        // SEQUENTIAL, and valueOf throws for a stored name that is not a ShuffleMode constant.
        String stored = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = stored != null ? ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setRepeatMode(final RepeatMode repeatMode, final String message)
    {
        // The service is told through its setter, the playlist through its field, and the name is
        // stored for PlaylistManagerReceiver to apply to the next loaded playlist.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getPlaybackPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        // Show the user what we just did
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // True unless the device reports no phone radio
    private boolean hasGsmTelephony()
    {
        boolean hasGsmTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Any phone type except NONE counts, and so does a missing TelephonyManager.
        hasGsmTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasGsmTelephony;
    }

    /**
     * Shows a toast message at the bottom of the screen.
     *
     * @param message Text to display in the toast.
     */
    private void showToast(final String message)
    {
        if ((null != message) && (message.length() > 0))
        {
            // The single Toast is created once with empty text and reused.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared at once, before the UI work runs on the main thread through the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss the "Getting Track Info" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Stream data is used only when present and not the shared empty instance,
                    // compared by reference.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String linefeed = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Radio X", an empty line, then "Track"; otherwise the item title
                        // alone is used.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + linefeed + linefeed + info.getSongTitle() : item.title;
                        // A non-zero status reads as online; then come current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so their sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Now show the track info
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no data is remembered, so the next request for the
                    // same URI skips the lookup in onPrepareDialog.
                    if (isNewBadPage(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty()))
                    {
                        lastBad7Html = item.uri;
                    }
                }
            });
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener handles both buttons; callers tell them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean shouldShowPause)
    {
        // Pause shows only when asked for and while the service holds this playlist; exactly one
        // of play and pause is visible.
        final boolean reallyShowPause = shouldShowPause && isPlayingThisPlaylist();

        // If controls are not available yet then dig them out now
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (reallyShowPause)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (reallyShowPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation()
    {
        // With the menu built, the refresh item's action view is expanded at once; otherwise the
        // flag makes onCreateOptionsMenu start it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when there is no menu item, so a spinner that was never shown
        // will not start later.
        startProgressWhenReady = false;
    }

    /**
     * Receives updates from the audio service and updates the play, pause
     * and stop buttons, the title and the time and seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // The action decides which update runs.
            final String action = intent.getAction();

            // Only react while the service plays this playlist
            if (!isPlayingThisPlaylist())
            {
                // Broadcasts while the service holds another playlist are ignored, so this
                // screen's controls only follow its own playlist.
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other value, including null.
                String stateNameText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateNameText))
                {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the position to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((null != statusBlinker) && (null != currentTimeView))
                        {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the position, shows the play button, stops the blinking and
                    // blanks the title unless it already shows the no-track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((null != statusBlinker) && (null != currentTimeView))
                        {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes the controls, which also restarts the once-a-second
                        // position updates, and ends the blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((null != statusBlinker) && (null != currentTimeView))
                        {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the list is redrawn and the cache states are synced
                // again, so the playing row's state follows the service.
                final RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (null != baseAdapter)
                {
                    baseAdapter.notifyDataSetChanged();
                }
                updateCacheState();
            }

            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is found lazily; without one only the time text follows the
                // position, which defaults to 0 when the extra is missing.
                if (seekBar == null)
                {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                // This updates the seek bar, if shown
                if (seekBar != null)
                {
                    final int current = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setTimeText(TimeFormatter.format(current));
                }

                // This updates just the time text if the seek bar is not shown
                else
                {
                    final int current = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(current));
                }
            }

            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no-track string; a real text is blanked while
                // the service is stopped and the title is not already the no-track text.
                String trackTitle = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }

            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing one changes nothing.
                final String errorText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
