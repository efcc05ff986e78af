/*
 * Shows one radio station's track list in a RecyclerView with play, pause and stop controls,
 * drives playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. The playlist is built at once from resource arrays, or, when those resources
 * make it expandable, loaded or expanded by Radio83043_PlaylistManager, whose results come back as
 * local broadcasts. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters, so service references and receivers are live only between those two
 * calls. mPlaylist is the shared state: the service connection, the receivers, CacheSyncTask and
 * the context menu all read it and may hand it to AudioService, always with player type 3. Track
 * info lookups run as tasks whose results come back through the handler into fields that
 * onPrepareDialog copies into the info dialog.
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
 * Listens to clicks on its own media buttons and acts as both item click and context menu listener
 * for the AudioListAdapter it creates in refreshList. Row taps and long presses therefore arrive
 * in onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio83043 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ActivityChecker sParentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Set in mAudioConnection and cleared only in onDestroy. Most callers check it for null
     * because it stays null until the first bind completes.
     */
    private AudioService mAudioService;
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop. CacheSyncTask
     * reads it from its worker thread.
     */
    private AudioCacheService mAudioCacheService;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * All three receivers register on it in onStart and unregister from it in onStop.
     */
    private LocalBroadcastManager mLocalBroadcastManager; // Sends and receives local broadcasts
    /**
     * At most one sync task is kept here; updateCacheState cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; only the share text
     * fallback reads it, through StationNames.getName.
     */
    int stationId = -1;
    /**
     * Replaced when PlaylistManager broadcasts a loaded or expanded list, or built directly in
     * onCreate. When the service connects with an equal list, it is swapped for the service's
     * instance.
     */
    private Playlist mPlaylist;

    /**
     * Holds the result of bindService in onStart, so onStop unbinds only a binding that was
     * actually made.
     */
    private boolean mCacheBound;
    private CacheSession mCacheCallback;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Worked out in onCreate from the track type and file arrays and kept across recreation. When
     * true, the list comes from PlaylistManager, onStop saves it, and onRestart reloads or expands
     * it again.
     */
    private boolean mPlaylistIsExpandable;
    // True if we should play the first track when the service connects
    private boolean mAutoPlayFirst;
    // Index of track we should play when service connects
    private int mAutoPlayTrack = -1;

    // True if the refresh action should be shown.
    private boolean mNeedRefreshAction;
    // True if the refresh animation should start once the refresh action item exists
    private boolean mStartProgressWhenReady;
    // Hold onto the refresh action item; we will need it to animate refresh if it is set
    // sometime after the activity is created and we are waiting for the download or expanding to
    // complete.
    private MenuItem mRefreshItem;

    private static boolean enabled = true;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onSaveInstanceState keeps it across recreation.
     */
    boolean mShowingTrackInfo;
    private View mTrackInfoView;
    /**
     * Address of the last live stream whose lookup returned no info. isNewBadHtml compares against
     * it so that address is not fetched again; it is saved under "LastBad7Html".
     */
    volatile String mLastBadHtml;

    /**
     * Vertical scroll of the description area. onSaveInstanceState reads it from the live view,
     * and a posted scrollTo in onPrepareDialog restores it.
     */
    int mTrackInfoScrollY;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so onCreate can
     * put it back after recreation.
     */
    private String mStatusText;
    /**
     * The track info fields below are written by showTrackInfo or restored from the saved bundle,
     * then copied into the dialog by onPrepareDialog. A null or empty value hides that section.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoDescription;
    String mTrackInfoShoutcast;
    /**
     * The running lookup task, if any. Cancelling the progress dialog and onDestroy both cancel
     * it; showTrackInfo and dismissLoading clear it.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it when dialog 3 opens.
     * onSaveInstanceState stores it as "GettingTrackInfo" so a recreated activity knows a lookup
     * was under way.
     */
    AudioItem mTrackInfoItem;

    /**
     * Toolbar background color last received in onToolbarSwatchReady, also applied to the music
     * controls' background.
     */
    private int mToolbarColor;

    // Current player type
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * The views below are looked up lazily and cached. onStop nulls mTrackTitleView and mSeekBar
     * so they are found again; a null title view is also what makes updateProgress rewrite the
     * title.
     */
    private TextView mTrackTitleView;
    private TextView mCurrentTimeView;

    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean mRetainingInstance;

    /**
     * Kept as the base color whenever applyToolbarColor gets -1 and finds no toolbar theme;
     * otherwise replaced by the theme or swatch color.
     */
    private int mBaseColor = -536870913;
    private int mAccentColor = -536870913;

    private boolean mServiceBound = false;       // indicates whether bound to service
    /**
     * Set before each bindService call so onStart does not bind again while the first bind is
     * pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean mServiceStarting = false;    // indicates that we're starting the service

    // Extra preference items
    private boolean mRingtoneEnabled = false;
    /**
     * Together with mRingtoneEnabled above, these flags decide which entries
     * onCreateItemContextMenu offers and whether onContextItemSelected acts on them.
     */
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share action in the toolbar; when false, it removes
     * the action.
     */
    private boolean mShareVisible = true;
    /**
     * Visibility the next blinker tick applies to the time view; each tick flips it.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted by showTrackInfo and onPrepareDialog therefore run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as read in onCreate.
     */
    private int mLastRotation = -1;

    /**
     * Connection for AudioService. onStart binds it, playTrack binds it when not yet bound, and
     * onStop unbinds it.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        /**
         * Callback for when the audio service has connected. We use this to tell immediately whether
         * we are playing and display state information.
         *
         * @param className The component name of the service that connected
         * @param service The service that connected
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference, so the bound service must return that binder type.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            mServiceBound = true;

            // Refreshes title, time and play or pause buttons from the service at once.
            // updateProgress does nothing unless the service is playing this playlist.
            updateProgress();

            // If paused, start blinking the time display.
            if ((mAudioService != null && isPlaylistActive() && mAudioService
                    .getState() == AudioService.PlaybackState.Paused)) {
                if (mBlinker != null) mBlinker.start();
            }

            // If service has no playlist, give it ours; if it has the same playlist, use the service's copy
            if (mPlaylist != null && mAudioService != null) {
                // Three cases follow. If the service has no list or an empty one, it takes ours.
                // If it has an equal list, we adopt its instance so the current index and playback
                // state match what it plays. Any other list is left alone.
                Playlist plist = mAudioService.getPlaylist();
                if (plist == null || plist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    // Player type 3 is the value this activity sends to AudioService everywhere,
                    // both here and in its intents.
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                } else if (mPlaylist.isSameAs(plist)) {
                    // Once the service's instance is adopted, later changes such as playTrack
                    // setting the current index act on the list the service plays. The adapter is
                    // pointed at the same instance so rows show its state.
                    mPlaylist = plist;
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(plist);
                    }
                }

                // A track index came in the launching intent. It is played only when the service
                // is stopped, or paused on a different list, so a list already playing or paused
                // here is not restarted. Both requests are cleared either way, so a later
                // reconnect does not play again.
                if (mAutoPlayTrack >= 0) {
                    if (mAudioService.isStopped() ||
                            (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()))) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayFirst = false;
                } else if (mAutoPlayFirst) {
                    // Unlike the indexed request, this path plays the first track without checking
                    // the service's state.
                    playTrack(0);
                    mAutoPlayFirst = false;
                }
            }
        }

        /**
         * Callback for when the audio service has disconnected and we aren't able to communicate
         * with it any more.
         *
         * @param className The component name of the service that disconnected
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mAudioService keeps its reference until onDestroy
            // nulls it.
            mServiceBound = false;
        }
    };

    // service connection for audio cache service
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as mAudioConnection: the service object is taken from the
            // ServiceBinder's serviceReference.
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            mCacheBound = true;
            // The shared cache data in "audio_cache.dat" is merged in first, and only then is the
            // service pointed at this activity's own cache file. updateCacheState then syncs every
            // row's cache state.
            mAudioCacheService.mergeFrom("audio_cache.dat");
            mAudioCacheService.setCacheFile("Radio83043_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // mCacheBound stays true here, so onStop still unbinds and clears it.
            mAudioCacheService = null;
            mCacheCallback = null;
        }
    };

    // Handles blinking the time display while the player is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies mBlinkVisible and then flips it, so the time shows and hides on
            // alternate ticks. A Paused state starts the blinker; Stopped, Preparing, Playing and
            // onStop stop it and make the time visible again.
            if (mCurrentTimeView != null) {
                mCurrentTimeView
                        .setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once per run and re-posts itself one second later while the
     * service is playing. When playback pauses or stops, the chain ends until updateProgress
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    // A position of -1 means the service has none, and the time falls back to
                    // "0:00".
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // The seek bar receives the raw -1 here, while the time text shows "0:00".
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next tick is queued on the seek bar when it exists, otherwise on the
                    // time view; onStop removes the callback from both.
                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar only the time text changes. setCurrentTime just before
                    // looks the time view up if it is not cached yet.
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying())
                        mCurrentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then any of artist, album and year in parentheses
     * separated by commas, then the address for remote items. Title "Song" with no artist, album
     * "Live" and year "1999" gives "Song (Live, 1999)". An item without a title uses its address
     * alone, and a null item or one with neither gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            if (audioItem.title != null
                    && audioItem.title.length() > 0) {

                // Add title to text (required)
                trackInfo += audioItem.title;

                // Include the available details in parentheses
                String artistInfo = audioItem.artist;
                String albumInfo = audioItem.album;
                String yearInfo = audioItem.year;
                boolean hasArtist = (artistInfo != null && artistInfo.length() > 0);
                boolean hasAlbum = (albumInfo != null && albumInfo.length() > 0);
                boolean hasYear = (yearInfo != null && yearInfo.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; with none, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artistInfo;
                        if (hasAlbum) {
                            trackInfo += ", " + albumInfo;
                        }
                        if (hasYear) {
                            trackInfo += ", " + yearInfo;
                        }
                    } else if (hasAlbum) {
                        trackInfo += albumInfo;
                        if (hasYear) {
                            trackInfo += ", " + yearInfo;
                        }
                    } else if (hasYear) {
                        trackInfo += yearInfo;
                    }
                    trackInfo += ")";
                }

                // Remote items also get their address after the title and details, separated by a
                // space.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No title; use the address instead
                trackInfo = audioItem.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to format; an empty trackInfo is
        // returned as it is.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;

    }

    /**
     * Saves which ringtone we are trying to set and requests permission if needed; sets the requested
     * ringtone if possible. We request permission here if it is not already granted.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound; also used
     *                    as the permission request code
     * @param index Index of the selected item
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Save the parameters we need when the permission result arrives.
        mPendingRingtoneType = requestCode;
        // The pair stays set until a permission answer, a dialog decline or cancel, or the reset
        // at the end clears it. A value of -1 in either field means nothing is pending.
        mPendingItemIndex = index;

        // Check if we have permission to write to external storage
        int result = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is checked here; both callers in this activity call this
        // method only after canWriteSettings returns true.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees an
            // explanation, and permission is requested only after OK. Either way the ringtone kind
            // is passed as the request code, which is how onRequestPermissionsResult tells the
            // three kinds apart.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, android.Manifest.permission
                            .WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // NOTE: This will result in a callback to
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Radio83043.this,
                                                new String[]{
                                                        android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                mPendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset flags when we decline
                                        mPendingRingtoneType = -1;
                                        mPendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset flags
                                mPendingRingtoneType = -1;
                                mPendingItemIndex = -1;
                            }
                        });
            } else {
                // NOTE: This will result in a callback to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted; set the ringtone
            switch (requestCode) {
                // Codes other than 1, 2 and 3 set nothing but still reset the pending pair.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset flags when done
            mPendingRingtoneType = -1;
            mPendingItemIndex = -1;
        }
    }

    /**
     * Starts PlaylistManager to load this list's saved playlist.
     *
     * @param maxAge The maximum age of a playlist that can be loaded, in milliseconds.
     */
    private void startPlaylistLoad(long maxAge) {
        // The manager gets the same file name that savePlaylist and expandPlaylist pass.
        // PlaylistManagerReceiver takes a loaded list from
        // Radio83043_PlaylistManager.getCurrentPlaylist, and on PLAYLIST_NOT_LOADED it starts an
        // expansion instead.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.action.LOAD",
                null, this, Radio83043_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83043_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished lookup and posts all view work through handler, so it runs on the main
     * thread whichever thread calls this. Both fields are cleared at once, so a new lookup may
     * start and onSaveInstanceState stops saving this item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss track info progress dialog
                    removeDialog(3);

                    String statusInfo = "";
                    // info is compared by reference with TrackInfo2.empty(). A null or that value
                    // means no stream status is available, and only the item title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String EOL = System.getProperty("line.separator");

                        // A known song title goes under the item title after a blank line, e.g.
                        // "Station X", an empty line, then "Some Song".
                        if (info.getSongTitle().length() > 0)
                            mTrackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        else
                            mTrackInfoTitle = item.title;

                        // The status text has one line each for online state (status 0 reads as
                        // offline), current and unique listeners, peak, maximum and bitrate,
                        // joined by the platform line separator.
                        statusInfo = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online)
                                + EOL;
                        statusInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + EOL;
                        statusInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + EOL;
                        statusInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + EOL;
                        statusInfo += getString(R.string.metadata_bitrate,
                                info.bitrate);


                    } else {
                        mTrackInfoTitle = item.title;
                    }

                    mTrackInfoShoutcast = statusInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for this result.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;

                    // Make sure we start at the top
                    mTrackInfoScrollY = 0;

                    // Setting this allows refreshing the display when orientation 
                    // is changed; it must be set to false when dismissed
                    mShowingTrackInfo = true;

                    // Display track info
                    showDialog(2);

                    // showDialog(2) above creates the dialog once and calls onPrepareDialog on
                    // every show, which copies these fields in. A live stream that gave no info is
                    // then remembered, so a later request for the same address skips the network
                    // and shows the empty result at once.
                    if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        mLastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);

        // Handle cancel action
        builder.setOnCancelListener(cancelListener);

        // Display the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service plays this playlist; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isMusicPlayer) {
        // Determine button visibility
        boolean showPause = isMusicPlayer && isPlaylistActive();
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cached file with the given name exists in the cache folder
    private boolean isCacheFilePresent(String filename) {
        // The field is read once into a local so the null check and the use see the same object.
        // CacheSyncTask calls this on its worker thread, while onStop or a disconnect can clear
        // the field on the main thread.
        AudioCacheService cacheService = mAudioCacheService;
        // A missing cache service, or a null or empty name, counts as no file.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) lets a running sync stop at its next isCancelled check. The new task gets
        // radio before execute because doInBackground reaches every field through it.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new CacheSyncTask();
        mCacheSyncTask.radio = this;
        mCacheSyncTask.execute();
    }

    /**
     * True only for a non-null address that differs from mLastBadHtml. A null address is never
     * new, so onPrepareDialog shows the empty result for it.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        if (htmlUrl != null && !htmlUrl.equals(mLastBadHtml)) {
            return true;
        }

        return false;
    }

    // The track info helpers (Radio83043TrackInfoCallback, Radio83043ShowInfoRunnable) call these while they fill the info dialog's fields
    void dismissLoading() {
        mTrackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        // No lookup is pending any more
        mTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        mTrackInfoScrollY = 0;
    }

    /**
     * Asks the user to allow writing system settings, which is needed to set a ringtone.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param index Index of the selected item
     */
    private void requestSettingsPermission(int requestCode, int index) {
        // Same pending pair as setRingtoneWithPermission uses; onActivityResult reads it when the
        // settings screen returns.
        mPendingRingtoneType = requestCode;
        mPendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system screen where this package may be allowed to
                            // change system settings. Request code 50 is matched in
                            // onActivityResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset flags when we decline
                                mPendingRingtoneType = -1;
                                mPendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset flags
                        mPendingRingtoneType = -1;
                        mPendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * if the service is playing the same playlist.
     *
     * @param playlist The newly loaded or expanded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a list. When the service holds no list, the
        // new one is handed over directly.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service is on another instance than the new one, it must be the same
                // list as the new one. Otherwise the method returns and the service keeps its own
                // playlist untouched.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service
                    // reports as current. Otherwise that item is searched in the new list, first
                    // with indexOf and then by address: if the service's index is 4 but its
                    // current item now sits at 2, index becomes 2. An index that is not valid in
                    // the new list leaves its current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                playlist.playbackState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Sets the current time text view to the specified text.
     * @param text
     */
    private void setCurrentTime(String text) {
        // The view is looked up on first use; when the layout has no such view, the text is
        // dropped.
        if (mCurrentTimeView == null)
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    // Cache reference to toast so we don't queue up a long wave of these if user repeatedly does
    // something that makes a toast.
    private Toast toast = null;

    /**
     * Shows the text in a single reused Toast, so repeated messages replace each other.
     *
     * @param newText   String containing text to display in Toast
     */
    private void showToast(String newText) {
        if (newText != null && newText.length() > 0) {
            // A single Toast is created once with empty text; afterwards only setText changes, so
            // a new message replaces the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(newText);
                toast.show();
            }
        }
    }
    /**
     * -1 in both fields means no ringtone request is pending. requestSettingsPermission and
     * setRingtoneWithPermission set them, onActivityResult and onRequestPermissionsResult read
     * them, and every decline, cancel and result resets them.
     */
    private int mPendingRingtoneType = -1;
    private int mPendingItemIndex = -1;

    /**
     * Applies the given color to the media control buttons and texts; -1 uses the toolbar theme's color.
     *
     * @param color Color to apply, or -1
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text color. If no toolbar theme attribute is found,
        // mBaseColor keeps its previous value.
        if (color == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                mBaseColor = color;
            }
        } else {
            mBaseColor = color;
        }
        // The accent starts as the base color and becomes the theme's accent for that base when a
        // toolbar theme exists.
        mAccentColor = mBaseColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            mAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), mBaseColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mBaseColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(mBaseColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the selected item as ringtone, notification or alarm sound.
     *
     * @param index      Index of the selected item
     * @param ringtoneType    Type of ringtone to set; should be RingtoneManager.TYPE_RINGTONE,
     *                   TYPE_NOTIFICATION, or TYPE_ALARM
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in this order: storage mounted, a playlist present, a valid index, not a live
        // stream, and, for the ringtone type only, a device with telephony. Notification and alarm
        // sounds skip the telephony check. Only when all pass is the item sent to
        // SetRingtoneService.
        String recordingStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(recordingStorageState)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else {
            // Get the audio item
            AudioItem audioItem = null;
            if (mPlaylist.isValidIndex(index)) {
                audioItem = mPlaylist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Unable to set ringtone
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Send intent to set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the ringtone type travel as extras under
                    // SetRingtoneService's key names.
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
                            mPlaylist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded before the view lookup, so it is kept even when the view does not
        // exist yet.
        mStatusText = trackTitle;
        if (mTrackTitleView == null)
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(trackTitle);
        }
    }

    /**
     * Plays the specified track, first assigning the active playlist.
     *
     * @param index The index in the playlist to play
     */
    private void playTrack(int index) {
        // Get the service's playlist and audio item
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);
        // The item comes from the adapter, so the index refers to the rows shown. Without an
        // adapter or item, nothing is sent.
        AudioItem audioItem;
        AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        // The service gets our list before the play intent, so TRACK_INDEX refers to that list.
        if (audioItem != null && mAudioService != null) {
            // Save playlist with service
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);

            // Start playing the item
            Intent intent = new Intent(mAudioService.getPlayAction(), null,
                    this, mAudioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            // startService makes the service run beyond the binding. Next, the cached title view
            // is nulled, because updateProgress rewrites the title only while that view is null;
            // this makes the next update show the new track.
            startService(intent);

            // Force updates to new track
            mTrackTitleView = null;

            // If service is not bound, connect to it
            if (!mServiceBound) {
                // The same play intent is used to bind; mServiceStarting keeps onStart from
                // binding a second time.
                mServiceStarting = true;
                bindService(intent, mAudioConnection, BIND_AUTO_CREATE);

            } else {
                // Make sure everything is properly set up; this is needed to
                // properly display current track information.
                updateProgress();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sends intent to start expanding the playlist. When it is done, we will load it.
     */
    private void expandPlaylist() {
        // Start expanding 
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio83043_PlaylistManager.class);
        // The manager receives a list that carries this list's path, the automatic source, the
        // current shuffle mode, repeat OFF and this class as owner. It is set as the manager's
        // current playlist before the intent is sent.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio83043/radio_playlist_416339_432666_83043";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio83043_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays give each track's file, title, description and type. The
        // expanded list is saved under the file name startPlaylistLoad reads, and
        // PlaylistManagerReceiver picks it up on PLAYLIST_EXPANDED. The animation started below
        // stops on that broadcast or on an ERROR_EXPANDING status.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83043_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83043_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83043_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83043_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83043_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the animation
        startRefreshAnimation();
    }

    // Populate the list's card views or request that they be populated from Playlist Manager
    private void refreshList() {
        // Bail out if widgets have been destroyed
        if (mRecyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context, click listener and context
        // menu listener. Later calls only hand it the current list.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    mPlaylist, R.layout.audio_list_row_radio83043));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }
        // Each refresh restarts the cache sync, so row cache states follow the new list.
        updateCacheState();

        // Scroll to appropriate position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the position savePlaybackState stored under "listIndex" in this activity's
        // own preferences, or 0 when none is stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Play the specified entry or the first one
        if (mPlaylist != null && mAudioService != null) {
            // Auto play needs both a list and a connected service; if the service is not connected
            // yet, mAudioConnection runs the same check later. As there, a track plays only when
            // the service is stopped, or paused on another list.
            if (mAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !samePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else if (mAutoPlayFirst) {
                boolean samePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // mAutoPlayFirst is cleared whatever happened above, while mAutoPlayTrack is cleared
            // only in its own branch.
            mAutoPlayFirst = false;
        }
    }

    //
    // Local utility methods
    //

    /** 
     * Returns handle to shared preferences for this activity.
     * 
     * @return SharedPreferences
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file rather than getPreferences, so any code opening this name
        // shares PLAYLIST_MODE and REPEAT_MODE. "listIndex" lives in this activity's own
        // preferences instead.
        return this.getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
        Context.MODE_PRIVATE);
    }

    /**
     * Returns the active or preferred playlist mode
     * @return
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority is the stored preference, then our list's mode, then the service's, then
        // SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode constant and never
        // returns null, so the fallbacks run only when nothing is stored.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                result = mAudioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to our list and to the service's list, then stores it. commit writes
     * synchronously, so the value is stored before the message shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * The service gets the mode through its setter and our list through its field. The stored name
     * is read back whenever PlaylistManagerReceiver installs a list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    // Saves the list position and the playlist's playback state
    private void savePlaybackState() {
        // Runs only once the layout manager exists. The first fully visible row is stored, or 0
        // when none is fully visible (-1). With a list, its playback state name and current index
        // are stored too.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if the audio service is using this activity's playlist
    private boolean isPlaylistActive() {
        // The service's list is compared with isSameAs, not identity, so an equal list in another
        // instance counts as active.
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime permission for changing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh animation, or remembers to start it once the refresh item exists
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation. If the menu is not built yet,
        // the flag makes onCreateOptionsMenu start it later.
        boolean startWhenReady;
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        mStartProgressWhenReady = startWhenReady;
    }

    /**
     * The deferred start is cleared too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mStartProgressWhenReady = false;
    }

    // Updates track title, time display and play/pause buttons from the audio service
    private void updateProgress() {
        // Acts only when the service plays this playlist; otherwise title, time and buttons keep
        // what they show.
        if (mAudioService != null && isPlaylistActive()) {
            if (mAudioService.hasTrack()) {
                // The title is set only when the view is not cached; playTrack and onStop arrange
                // that by nulling it, and broadcasts update it otherwise.
                if (mTrackTitleView == null) {
                    setTrackTitle(mAudioService.getNowPlayingText());
                }
                int position = mAudioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing before posting keeps a single pending progressUpdater on the time view,
                // so repeated calls do not speed up the ticks.
                if (mAudioService.isPlaying() && mCurrentTimeView != null) {
                    mCurrentTimeView.removeCallbacks(progressUpdater);
                    mCurrentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // The buttons follow isPlaying: pause while playing, play otherwise.
            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Our list is set as the manager's current playlist before the SAVE intent is sent, under
        // the same file name startPlaylistLoad reads.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.action.SAVE",
                null, this, Radio83043_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83043_playlist.json");
        Radio83043_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses its group ID for the action and its item ID for the row index, and
        // onContextItemSelected decodes both. Track info (group 6) is offered only when the item
        // exists, and ringtone only on a device with telephony.
        if (mPlaylist != null && mPlaylist.isValidIndex(itemIndex)) {
            AudioItem audioItem = mPlaylist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83043_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we've returned from requesting the write settings permission,
        // check the permission again before setting the ringtone.
        if (requestCode == 50) {
            // 50 is the request code requestSettingsPermission used. With the permission granted
            // and a request pending, the flow continues through setRingtoneWithPermission, which
            // may still ask for storage access; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (mPendingRingtoneType != -1 && mPendingItemIndex != -1) {
                    setRingtoneWithPermission(mPendingRingtoneType, mPendingItemIndex);
                }
            } else {
                // Reset flags
                mPendingRingtoneType = -1;
                mPendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the service our list and starts its current track, or track 0 without a
            // list. Unlike playTrack, it neither binds nor resets the title view.
            if (id == R.id.play) {
                // Start playing if the service is available.
                if (mAudioService != null) {
                    // Save playlist with service and start playing
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;

                    Intent intent = new Intent(mAudioService.getPlayAction(), null,
                            this, mAudioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever list it is playing.
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getPauseAction(), null,
                            this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null,
                            this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list or none is playing, previous and next only move our list's
                // cursor and redraw the rows; nothing plays.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(mAudioService.getPreviousAction(), null,
                            this, mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    // Simulate previous track
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(mAudioService.getNextAction(), null,
                            this, mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    // Simulate next track
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode,
                // so a stored preference counts even before a list exists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts from our
                // list's mode, or from OFF when there is no list.
                Playlist.RepeatMode rptMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rptMode) {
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
                }
            }
        }
    }
    /**
     * Handles the item context menu; the group ID selects the action and the item ID holds the
     * index of the playlist item.
     * @param item
     *
     * @return
     *  True if handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item index is stored in the item ID
        int index = item.getItemId();
        // An item ID of -1 goes to the superclass untouched.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The item is stored and the progress dialog shown; onPrepareDialog for dialog 3 then
            // starts the lookup from mTrackInfoItem.
            case 6: { // get track info
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        mTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // The three sound kinds share one flow: first the system-settings permission,
            // requested through requestSettingsPermission when missing, then storage through
            // setRingtoneWithPermission. The number passed is the sound kind, later reused as the
            // request code.
            case 1: // ringtone
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // notification sound
                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            // The share text is built from the item. When it comes out empty, the station name
            // fills the listening_to text instead.
            case 4: { // share
                if (mShareEnabled) {
                    int errorResId;
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildNowPlayingText(audioItem);
                            String extraText = (trackInfo.length() == 0 ?
                                    getString(R.string.listening_to,
                                            StationNames.getName(this, stationId)) :
                                    trackInfo);
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Downloads the item and has it played once it is cached, unless it is not
            // downloadable or is a live stream.
            case 11: { // download and play when cached
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Two service PendingIntents for the same component and action with equal
                        // request codes match each other, and flags 0 would hand back the existing
                        // one instead of a new one.
                        int requestCode = IdGenerator.next();
                        // The play intent names the track index, player type 3, the playlist id,
                        // the manager's prefix, the title when present, and a PendingIntent that
                        // loads this list's saved file.
                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83043_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio83043_PlaylistManager.newLoadIntent(this,
                                "Radio83043_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When no PendingIntent comes back, a toast reports it and the menu event
                        // still counts as handled.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly. Otherwise
                        // the service is started with a DOWNLOAD intent carrying the address,
                        // AUTOPLAY true and the pending play intent.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(audioItem.uri, false, true, pendingPlay);
                        } else {
                            // Start cache audio service
                            Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same two paths as above, without the autoplay intent and with AUTOPLAY false.
            case 12: { // download
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(audioItem.uri);
                        } else {
                            // Start cache audio service
                            Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play groups go through playTrack, which sets the current index and binds when
            // needed.
            case 14:
            case 15: // play
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the list the service plays.
            case 16: // pause
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null,
                            this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17: // stop
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null,
                            this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18: { // clear from cache
                // For the current item, playback is stopped first, then its count is reset to 0
                // when the cache service is bound. Other items are reset only with a bound cache
                // service. Rows are redrawn when either path ran.
                if (mAudioService != null && mPlaylist != null) {
                    boolean cleared = false;
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        // The item is the current one; release the player first
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        mAudioService.stopPlayback();
                        if (mAudioCacheService != null)
                            mAudioCacheService.setCount(mPlaylist.getUri(index), 0);
                        cleared = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setCount(mPlaylist.getUri(index), 0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // delete from cache
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            // Deletion uses the bound service or, when none is bound, a DELETE
                            // intent that starts it.
                            mAudioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognized group returns true, even when a guard skipped the action.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, because the receivers registered in onStart depend on it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83043_activity_title);

        // Inflate media controls box
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub. With NO_ID as the inflated ID, the inflated view
        // keeps the ID from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect buttons to listener
        mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        mStopButton = (ImageButton) findViewById(R.id.stop);
        if (mStopButton != null)
            mStopButton.setOnClickListener(this);

        // Initialize the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip some layout
        // work.
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // Store theme index for later use
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore state from a saved instance
        boolean gettingTrackInfo = false;
        // Restores the track info, status text and refresh flags. A saved "GettingTrackInfo" item
        // means a lookup was running, which changes the load age below.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // If we saved the track info item, we will continue getting track info
            if (mTrackInfoItem != null)
                gettingTrackInfo = true;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);
            mStartProgressWhenReady = 
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play passed in the intent
        Intent bundle = getIntent();
        // The launching intent is read only on a fresh start, so recreation does not repeat an
        // auto play request.
        if (bundle != null && savedInstanceState == null) {
            mAutoPlayTrack = bundle.getIntExtra("AutoPlayTrack", -1);
            bundle.getBooleanExtra("fromNotification", false);
        }

        // Get an updated list if one is not being loaded or expanded
        mAutoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list.
        if (!Radio83043_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio83043_track_types, R.array.Radio83043_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                long maxAge;
                // With the info dialog showing or a lookup pending, maxAge 0 is passed. Otherwise
                // a saved file up to 86400000 ms old (24 × 60 × 60 × 1000, one day) is accepted.
                if (mShowingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    // Accept a saved playlist up to one day old
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // A non-expandable list is built straight from the four resource arrays, with the
                // stored shuffle mode and repeat OFF, then shown at once.
                expander.path = "Radio83043/radio_playlist_416339_432666_83043";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio83043_track_files, R.array.Radio83043_track_titles,
                        R.array.Radio83043_track_descriptions, R.array.Radio83043_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                mPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here, while after recreation the
            // saved value stays. An expansion already running restarts the refresh animation,
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable =
                        Playlist.isExpandable(this, R.array.Radio83043_track_types,
                                R.array.Radio83043_track_files);
            }
            if (Radio83043_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // Apply the default base/tint colors
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                mTrackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear mShowingTrackInfo, so a recreated activity
                            // does not show the dialog again.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // No longer displaying track info
                                mShowingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // No longer displaying track info
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the running lookup and removes the dialog, so the next request
                // builds a fresh dialog and starts a new lookup.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // All of this happens only while a task exists; without one the
                                // dialog just closes.
                                if (mTrackInfoTask != null) {
                                    // Discard the call to get the information
                                    mTrackInfoTask.cancel(true);
                                    mTrackInfoTask = null;
                                    mTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With mShareVisible set, the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (mShareVisible) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action
        if (mNeedRefreshAction) {
            // The refresh item is kept so the animation can start and stop on it; a start
            // requested before the menu existed happens now.
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container after the superclass's delayed load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and the pending item dropped before the service
        // reference is cleared.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;

        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Unhandled items go to the superclass, including both shuffle items, which still change
        // the mode first. The superclass's result then decides the return value.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a toast is shown here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String trackInfo = "";
                // When the service has a track, its now playing text is used unless it is empty or
                // equals the no_track string, and remote items get their address appended. Without
                // a service track, our list's current item is described through
                // buildNowPlayingText.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    // Get title from service
                    String serviceTitle = mAudioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, serviceTitle);
                    }
                    // Add the item's address for remote items
                    AudioItem audioItem = mAudioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0)
                            trackInfo += " ";
                        trackInfo += audioItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                // An empty text falls back to the station name in the listening_to text.
                String extraText = (trackInfo.length() == 0 ?
                        getString(R.string.listening_to,
                                StationNames.getName(this, stationId)) :
                        trackInfo);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (mAudioService != null) {
                    Intent svcIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(svcIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Pass on event to parent activity class
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }
    @Override
    protected void onPause() {
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        super.onPause();

        // Save the current playback state
        savePlaybackState();

        mRetainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, so the fields reach the dialog on each
        // show, including after recreation.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        TextView item;
        View heading;
        View line;

        switch (id) {
            case 2: // track info
                // Five sections are filled in turn. Each section's heading, divider and text show
                // only when its field is non-empty and are hidden otherwise.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    // Set the title
                    textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title string.
                    if (textView != null)
                        textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0
                                ? mTrackInfoTitle : getString(R.string.track_has_no_title));

                    // Set the artist heading and artist text
                    heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    line = mTrackInfoView.findViewById(R.id.artist_line);
                    item = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (item != null) {
                            item.setText(mTrackInfoArtist);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (item != null)
                            item.setVisibility(View.GONE);
                    }

                    // Set the album heading and album text
                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    item = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (item != null) {
                            item.setText(mTrackInfoAlbum);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (item != null)
                            item.setVisibility(View.GONE);
                    }

                    // Set the year heading and year text
                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    item = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (item != null) {
                            item.setText(mTrackInfoYear);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (item != null)
                            item.setVisibility(View.GONE);
                    }

                    // Set the shoutcast heading and Shoutcast info text
                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    item = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (item != null) {
                            item.setText(mTrackInfoShoutcast);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (item != null)
                            item.setVisibility(View.GONE);
                    }

                    // Set the description heading and description text
                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    item = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (item != null) {
                            item.setText(mTrackInfoDescription);
                            item.setVisibility(View.VISIBLE);

                            // Set scroll area to last saved position
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public final void run() { 
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    } 
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (item != null)
                            item.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // getting track info
                // Start the task that fetches the info for the requested item
                AudioItem audioItem = mTrackInfoItem;
                // Without an item, an error runnable is posted and the method returns; no task
                // starts.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Radio83043ErrorRunnable(this));
                    }
                    return;
                }

                // Live streams are looked up by address unless that address already failed, in
                // which case the empty result is shown at once. Each task is stored in
                // mTrackInfoTask so cancellation can reach it.
                if (audioItem.type.isLiveStream()) {
                    String htmlUrl = audioItem.uri;
                    if (isNewBadHtml(htmlUrl)) {
                        mTrackInfoItem = audioItem;
                        StreamInfoTask.AudioLoadListener listener = new Radio83043AudioLoadListener(this, 
                                audioItem);
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        mTrackInfoTask = task;
                        task.execute(htmlUrl);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else if (audioItem.isAsset()) {
                    // Assets are opened from the app's assets with the playlist folder as prefix:
                    // folder "tracks" and address "a.mp3" give "tracks/a.mp3".
                    mTrackInfoItem = audioItem;
                    TrackInfoCallback listener = new Radio83043TrackInfoCallback(this, audioItem);
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    mTrackInfoTask = task;
                    try {
                        // Prefix the playlist's folder, if any
                        String fromUri = audioItem.uri;
                        String path = mPlaylist != null ? mPlaylist.folder : null;
                        if (path != null && !"".equals(path)) {
                            fromUri = path + "/" + fromUri;
                        }

                        // Get the asset file descriptor
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                        task.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        // Notify user and remove progress dialog here
                        e.printStackTrace();
                        // On failure the pending fields are cleared, and a
                        // Radio83043ShowInfoRunnable for the item is posted instead.
                        mTrackInfoTask = null;
                        mTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio83043ShowInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    // Any other item is fetched by its address with RemoteInfoTask.
                    mTrackInfoItem = audioItem;
                    TrackInfoCallback listener = new Radio83043TrackInfoCallback(this, audioItem);
                    final RemoteInfoTask task = new RemoteInfoTask(listener);
                    mTrackInfoTask = task;
                    task.execute(audioItem.uri);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Set the ringtone if the permission was granted
        switch (requestCode) {
            // Codes 1, 2 and 3 are the ones setRingtoneWithPermission sent. A grant sets the sound
            // for the pending index, and a denial does nothing; the pending pair is reset for
            // every code.
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Pass on to activity class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset flags
        mPendingRingtoneType = -1;
        mPendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. EXPANDED status starts a new expansion,
        // SAVED starts a load that accepts a one-day-old file, and any other status does nothing.
        if (mPlaylistIsExpandable) {
            AdManager.reset();

            // Expand or reload the playlist depending on the playlist manager's last status
            PlaylistStatus curStatus = Radio83043_PlaylistManager.readStatus(this);
            if (curStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (curStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears it.
        mRetainingInstance = true;

        // Pass on to activity class
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved, so onCreate can tell whether one was running.
        if (mTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }

        outState.putString("LastBad7Html", mLastBadHtml);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no value is
        // written, and onCreate reads 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

        outState.putString("StatusText", mStatusText);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Get last selected player type
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // If service is not bound, start it and connect to it
        if (!mServiceBound && !mServiceStarting) {
            // Binding with a START intent and BIND_AUTO_CREATE creates the service when needed;
            // mAudioConnection then finishes the setup.
            mServiceStarting = true;
            final Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(startIntent, mAudioConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!mCacheBound) {
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, BIND_AUTO_CREATE);
        }

        // Register for Audio Service broadcasts
        if (mAudioServiceReceiver == null) {
            // Each receiver is registered once, on the local broadcast manager, so only broadcasts
            // sent inside this app reach it. onStop unregisters and nulls each receiver, so the
            // next onStart registers it again.
            final IntentFilter serviceFilter = new IntentFilter();
            serviceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, serviceFilter);
        }
        // Register for Set Ringtone broadcasts
        if (mSetRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
        }
        // Register for PlaylistManager broadcasts
        if (mPlaylistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver,
                        playlistFilter);
        }

        // Uses whatever service reference is held. On a first start it is still null, and the
        // connection callback does the update instead.
        updateProgress();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (mPlaylistIsExpandable && !Radio83043_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Shut down the cache task if it is still running
        if (mCacheSyncTask != null) {
            // The sync task is stopped because it reads the service fields that are cleared just
            // below.
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // The service is unbound even while a bind is pending, then both flags are cleared so
        // onStart binds afresh.
        if (mServiceBound || mServiceStarting) {
            // Unbind service
            unbindService(mAudioConnection);
            mServiceBound = false;
            mServiceStarting = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
            mAudioCacheService = null;
        }

        // Unregister from broadcasts
        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (null != mBlinker && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
        if (mCurrentTimeView != null)
            mCurrentTimeView.removeCallbacks(progressUpdater);
        if (mSeekBar != null)
            mSeekBar.removeCallbacks(progressUpdater);

        // With the title view nulled, the next updateProgress writes the title again.
        mTrackTitleView = null;

        if (mSeekBar != null) 
            mSeekBar = null;
        // Stop the refresh action animation
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param base Toolbar background color, or -1
     * @param tint Toolbar title color
     */
    @Override
    protected void onToolbarSwatchReady(int base, int tint) {
        // A base of -1 leaves the controls' background as it is. The tint, or the theme color when
        // the tint is -1, goes to the buttons and text.
        if (base != -1) {
            mToolbarColor = base;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(mToolbarColor);
        }

        // Apply the colors to the music controls
        applyToolbarColor(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Its onReceive ignores every AudioService broadcast while the service is playing some other
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives and handles notifications from AudioService.
         *
         * @param context Current app context
         * @param intent  Intent containing the message details
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service plays another playlist
            if (!isPlaylistActive()) return;

            // Handle state change
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                // Update the action controls
                String playbackState = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, stops the blinker and
                    // makes the time visible. The title is blanked unless it already reads
                    // no_track.
                    case Stopped:
                        if (mSeekBar == null)
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Display idle state    

                        updatePlayPauseButtons(false);

                        if (null != mBlinker && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Preparing shows the pause button before sound starts, and resets title, seek
                    // bar and time.
                    case Preparing:
                        if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (null != mBlinker && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing updates title, time and buttons and restarts the progress ticks.
                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (null != mBlinker && mCurrentTimeView != null) {
                            mBlinker.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;
                }

                // After any state change the rows are redrawn and the cache sync restarted, so
                // each row's cache state follows the player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one is found, and always to the time
                // text.
                int seekPos;
                if (mSeekBar == null)
                    mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                if (mSeekBar != null) {
                    seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While stopped, any other text becomes "" unless
                // the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (mAudioService != null) {
                    if (mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                            mStatusText != null
                            && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String msg = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * AsyncTask that brings the cache states of the playlist's items in line with the files in
     * storage and with the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach the activity only
         * through it.
         */
        Radio83043 radio;

        /**
         * @param args Ignored.
         *
         * @return Boolean object specifying whether any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // The three fields are read once at the start, so later changes on the main thread do
            // not reach this run.
            Playlist playlist = radio.mPlaylist;
            AudioCacheService cacheService = radio.mAudioCacheService;
            AudioService audioService = radio.mAudioService;
            boolean syncPerformed = false;
            if (playlist != null && cacheService != null) {
                // canCache requires mounted external storage and canDownload an available network.
                // A file check counts as failed whenever storage is not mounted.
                boolean canCache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean canDownload = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not the one playing, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem audioItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early when cancelled, and the result then reports only the
                    // changes made so far.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentSelection = item.isSameAs(audioItem);
                            // Only items the cache service knows are reconciled. A cached item
                            // whose file is gone is marked not downloaded. An item in state
                            // DOWNLOADED that is not marked cached is marked cached when its file
                            // exists and reset to NONE otherwise.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canCache && radio.isCacheFilePresent(cacheItem.fileName))) {
                                        // The file is gone
                                        cacheService.setDownloaded(uri, false);
                                        syncPerformed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && radio.isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncPerformed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when a network is available, the
                                // item can be downloaded and it is not a live stream; these calls
                                // do not count as changes. An item still marked PLAYING or
                                // STREAMING that is not the service's current item becomes
                                // STOPPED.
                                if (canDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items when downloading is allowed
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrentSelection)) {
                                    // Item is no longer the current selection
                                    cacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    syncPerformed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isActive && isCurrentSelection) {
                                // Update the state of the current item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    syncPerformed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    syncPerformed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and continue skips items that
                    // need no change.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (canCache && radio.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && radio.isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                syncPerformed = true;
                            }
                        }
                    }
                }
            }

            // The result is autoboxed to Boolean for onPostExecute.
            return syncPerformed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // view still exists.
            boolean updateItems = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateItems && radio.mRecyclerView != null) {
                // Notify the adapter that the data has changed  
                RecyclerView.Adapter adapter = radio.mRecyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives and handles playlist broadcasts from PlaylistManager.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True if the service has no playlist or has ours
                boolean alreadyPlaying = false;
                // Computed before mPlaylist is replaced, so it compares the service's list with
                // the old one.
                if (mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist))) {
                    alreadyPlaying = true;
                }

                // A loaded list starts with the stored repeat mode (OFF when none is stored) and
                // the current shuffle mode, whatever was saved in the file.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                // A stored name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode savedRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                // getPlaylistMode runs while mPlaylist still holds the old list, so its fallback
                // reads the old list's mode.
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's holder rather than the intent; if the
                // holder is null, nothing changes.
                Playlist loadedPlaylist = Radio83043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;
                    // Order matters: the service sync sets the current index first, then the list
                    // is shown and saved. The service gets the list again if it had none or the
                    // old one.
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    savePlaylist();
                    if (alreadyPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                    // Title, time and buttons are then refreshed, and the blinker starts for a
                    // paused player.
                    updateProgress();
                    if (mAudioService != null && isPlaylistActive()
                            && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        if (mBlinker != null) mBlinker.start();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a loaded list, but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                boolean alreadyPlaying = false;
                if (mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist))) {
                    alreadyPlaying = true;
                }

                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode savedRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio83043_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    mPlaylist = expandedPlaylist;
                    mPlaylist.repeatMode = savedRepeatMode;
                    mPlaylist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    if (alreadyPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }

                // Stop the animation (it has no effect if animation is not running)
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.Radio83043.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus. Of the statuses, only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do
                            break;

                        case ERROR_EXPANDING:
                            // No more broadcasts will come, so stop the refresh animation.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
}
