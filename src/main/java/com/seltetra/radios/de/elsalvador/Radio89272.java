/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while an AudioCacheService tracks the download state of each track. onStart binds
 * both services and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts. onStop saves the playlist when needed, then unbinds and unregisters. The playlist is
 * built straight from resource arrays or, when expandable, loaded or expanded by the playlist
 * manager service, whose broadcasts replace the playlist field, sync it into the audio service and
 * refresh the list. Player buttons, list taps and menus send action intents to the services, and
 * ringtone actions pass through write-settings and storage permission steps that carry their
 * target in pendingRequestCode and pendingTrackIndex. Track info is fetched by a background task
 * behind progress dialog 3 and shown in dialog 2, which onPrepareDialog fills from fields that
 * survive recreation.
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate. It also
 * implements AudioListAdapter's item-click and context-menu listeners and passes itself to the
 * adapter built in refreshList, so list taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio89272 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ActivityChecker parentCheck = new AndromoActivity.ActivityChecker();

    /**
     * Last primary swatch color received in onToolbarSwatchReady, used as the background of the
     * player controls.
     */
    private int toolbarSwatch;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, restored in onCreate, and compared with the no_track string when
     * playback stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy; it is null until the
     * connection arrives, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart and is set again on connection; while true,
     * onStart does not bind a second time and onStop unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is held: updateCacheState cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private Radio89272.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view when state is
     * saved and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are written by setTrackInfo, read by onPrepareDialog to fill
     * dialog 2, and carried across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog; it is saved as a parcelable
     * while non-null, and clearing it marks the lookup as finished or abandoned.
     */
    AudioItem pendingTrack;
    /**
     * Background info task currently running, if any; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose lookup gave no info; hasNewHtml compares against it, so a
     * repeated request for the same stream skips the lookup.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by the playlist manager service rather than straight from the
     * resource arrays; it decides loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are present;
     * refreshList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run while the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession serviceHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * both share actions use it for their fallback text.
     */
    int stationId = -1;
    /**
     * The pending pair holds a ringtone action code (1 ringtone, 2 notification, 3 alarm) and the
     * track index while permission dialogs or the settings screen are open. -1 in either means
     * nothing is pending, and each exit path of those flows resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast object is reused, so a new message replaces the text of the toast on screen
     * instead of queueing behind it.
     */
    private Toast lastToast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as a bind is issued. Together they stop onStart from binding twice before the callback
     * and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies next to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that built the activity, the
     * main thread; showTrackInfo and the asset error path post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start, -1 when
     * absent. It is consumed once by refreshList or onServiceConnected, whichever finds both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service bound in onStart, or in playTrack when no binding exists yet;
     * onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceReference.get(); the checks below
            // allow for that giving null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, now that isPlayingThisPlaylist can see
            // the service.
            refreshPlaybackUi();

            // If the service is already paused on this playlist, the blink of the time text is
            // stopped, matching the Paused case in AudioServiceReceiver.
            if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                stopStopwatch();
            }

            // Reconciles the two playlists. An equivalent non-empty playlist in the service
            // replaces the local one. An empty or absent one is filled with the local playlist. A
            // different non-empty one is left alone.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance lets the list show the same object the
                        // service advances, so the current index and playback state stay in step.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }

                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent plays only if the service is stopped, or
                // paused on another playlist; it is consumed either way, and the return skips the
                // autoPlayPending start below. For example, AutoPlayTrack 2 while the service
                // plays this playlist starts nothing and resets the field to -1.
                if(autoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && (!playlist.isSameAs(audioService.getPlaylist()))))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Receives the cache service bound in onStart. Until it connects, the download and delete
     * actions in onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is merged before this activity's own cache file is set. A sync
            // is then started now that cacheService is set, since CacheSyncTask does nothing while
            // it is null.
            cacheService.mergeFrom("audio_cache.dat");
            cacheService.setCacheFile("Radio89272_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheBound is left as it is here, so onStop still calls unbindService.
            cacheService = null;
            serviceHolder = null;
        }

    };

    /**
     * Each run flips the current-time text between visible and invisible, producing a blink; it
     * does nothing until setTimeText has looked up timeCurrentView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }

    });

    /**
     * Moves the seek bar and time text to the service's position and posts itself again after 1000
     * ms while the service is playing, so the chain ends by itself once playback stops. A position
     * of -1 shows "0:00". It is posted on the seek bar when present, else on the time text view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else
                {
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }

                }

            }

        }

    };

    /**
     * Lowercasing "Radio" gives the name "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * result comes back as a PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver, which
     * installs it and hides the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent editIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio89272_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio89272/radio_playlist_416339_432666_89272";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template goes through the manager's static current-playlist slot, the same slot
        // PlaylistManagerReceiver reads and savePlaylist writes, and it is set before the service
        // is started.
        Radio89272_PlaylistManager.setCurrentPlaylist(expander.build());
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio89272_track_files);
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio89272_track_titles);
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio89272_track_descriptions);
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio89272_track_types);
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89272_playlist.json");
        // SAVE_AFTER_EXPANDING is passed as true; unlike the PLAYLIST_LOADED branch, the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        editIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(editIntent);
        showRefreshSpinner();
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's, which may be the same
     * object. It also stores the mode name under PLAYLIST_MODE, the first place getShuffleMode
     * looks. A toast appears only for a non-empty message, so the menu paths pass null to stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sp = getPrefs();

        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if(spe != null)
            {
                spe.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast and
                // before any later getShuffleMode.
                spe.commit();
            }

        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }

    }

    /**
     * Follows the same pattern for repeat mode: service, local playlist, then REPEAT_MODE, which
     * PlaylistManagerReceiver reads back when it installs a loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getPrefs();

        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if(spe != null)
            {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }

        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(lastToast == null)
            {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(lastToast != null)
            {
                lastToast.setText(message);
                lastToast.show();
            }

        }

    }

    /**
     * The argument says whether the service is playing. Pause shows only when the service is
     * playing this playlist; play shows in every other case, so exactly one of the two is visible
     * once both views are found. For example, true while the service plays another playlist leaves
     * play visible.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean isThisPlaylist = visible && isPlayingThisPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". A remote item then gets " " plus its uri. Without a title only the uri is used, and
     * no uri is appended again. A non-empty result is formatted through R.string.listening_to; an
     * empty one is returned as it is.
     */
    private String describeTrack(AudioItem item)
    {
        String info = "";

        if(item != null)
        {
            String title = item.title;

            if((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                info = title;

                // With no artist, album "B" and year "2001", the suffix reads " (B, 2001)"; with
                // only year "2001", it reads " (2001)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    info += " (";

                    if(hasArtist)
                    {
                        info += artist;

                        if(hasAlbum)
                        {
                            info += ", " + album;
                        }

                        if(hasYear)
                        {
                            info += ", " + year;
                        }

                    }
                    else if(hasAlbum)
                    {
                        info += album;

                        if(hasYear)
                        {
                            info += ", " + year;
                        }

                    }
                    else if(hasYear)
                    {
                        info += year;
                    }

                    info += ")";
                }

                if(item.isRemote())
                {
                    if(info.length() > 0)
                    {
                        info += " ";
                    }

                    info += item.uri;
                }

            }
            else
            {
                String uri = item.uri;

                if((uri != null) && (uri.length() > 0))
                {
                    info = item.uri;
                }
            }

        }

        info = info.length() > 0 ? getString(R.string.listening_to, info) : info;
        return info;
    }

    /**
     * Starts the blink only once the time text has been found, and makes that text visible at
     * once.
     */
    private void startStopwatch()
    {
        if((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    private void stopStopwatch()
    {
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }

    }

    /**
     * False for null and for the uri held in lastBadHtml, so onPrepareDialog shows empty info for
     * that stream at once instead of fetching again.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    // The track info helpers (Radio89272TrackInfoCallback, Radio89272ShowInfoRunnable) call these while they fill the info dialog's fields
    void cancelAsyncTaskGetTrackInfo()
    {
        // Forget the info task
        currentTask = null;
    }

    /**
     * Clearing pendingTrack also keeps onSaveInstanceState from storing the item, so a recreated
     * activity does not treat the lookup as still running.
     */
    void prepareTrackInfoDialog()
    {
        // No lookup is pending any more
        pendingTrack = null;
    }

    void clearOverwrittenImageIds()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        if(cacheSyncTask != null)
        {
            // cancel(true) makes isCancelled true, which ends the old task's item loop early.
            // AsyncTask then runs onCancelled instead of onPostExecute, so an outdated result does
            // not repaint.
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, because doInBackground reads its fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Checks on disk for a cached file whose name the cache service resolves into a path; it is
     * false without the service or for a null or empty name. cacheService is read once into a
     * local, so the check and the call use the same reference while CacheSyncTask calls this from
     * its background thread.
     */
    private boolean cacheFileExists(String path)
    {
        AudioCacheService cache = cacheService;
        return (cache != null) && (path != null) && (path.length() > 0) && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Can be called from any thread, because the dialog work is posted to the handler. The
     * runnable removes the progress dialog, copies the info into the fields, resets the scroll and
     * shows dialog 2, which onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingTrack = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave null or empty info has its uri remembered, so
                    // hasNewHtml turns the next request for it into an immediate empty dialog.
                    if(hasNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }

            });

        }

    }

    /**
     * Fills the fields that onPrepareDialog shows. With info, item title "Station" and song "Song"
     * give "Station", two line separators, then "Song", and the stream section lists status,
     * current and unique listeners, peak, maximum and bitrate on five lines. Without info, only
     * the item title is set, and the empty stream text hides that section. Artist, album and year
     * are always emptied, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;

        if((info != null) && (info != TrackInfo2.empty()))
        {
            String newline = System.getProperty("line.separator");

            if(info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // An info.status of 0 selects the offline text; any other value selects the online
            // text.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Installs newPlaylist in the service while carrying over its position. If the service holds a
     * different, non-equivalent playlist, nothing changes. If it holds none, newPlaylist is
     * installed without copying state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();

                if(servicePlaylist != newPlaylist)
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: the service has index 4, but its current item
                    // now sits at 6 in the reloaded list, so indexOf gives 6 and that becomes the
                    // new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if(audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);

                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }

                        }
                        else
                        {
                            index = -1;
                        }

                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }

                }

                // Copies the service's playback state, so the installed object reports the same
                // state as the one it replaces.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }

    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException. The private caller setAsRingtoneType receives one of the three.
     */
    private String ringtoneTypeName(int type)
    {
        int resId = 0;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }

        return getString(resId);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if(index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries the track index as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected decodes both.
     * The info entry needs a non-null item, and the ringtone entry also needs a phone-capable
     * device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && isPhoneCapable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio89272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The result code is not used; canWriteSettings is checked again. When access was
     * granted, the stored ringtone action goes on to the storage permission step; otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if(canWriteSettings())
                {
                    if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }

                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
            {
                break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons; play, pause and stop act only once the service is
     * connected.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            switch(v.getId())
            {

                case R.id.play:
                {
                    // Play installs this playlist in the service and starts it from the playlist's
                    // current index, or from 0 without a playlist.
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        startService(startIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if(audioService != null)
                    {
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if(audioService != null)
                    {
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }

                    break;
                }

                // When the service holds this playlist, it moves back itself. Otherwise only the
                // local current index moves and the list is repainted, without starting playback.
                case R.id.prev:
                {
                    if(isPlayingThisPlaylist())
                    {
                        Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    }

                    break;
                }

                case R.id.next:
                {
                    if(isPlayingThisPlaylist())
                    {
                        Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    }

                    break;
                }

                // Shuffle toggles between SHUFFLE and SEQUENTIAL. The current mode is read through
                // getShuffleMode, so a stored preference wins over the playlist's own field.
                case R.id.indicator_shuffle:
                {
                    final Playlist.ShuffleMode mode = getShuffleMode();

                    if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                    // it starts from OFF, so the first press selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch(mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }

                    }

                    break;
                }

                default:
                {
                    break;
                }

            }

        }

    }

    /**
     * The item id is the track index set in onCreateItemContextMenu; -1 marks an item without an
     * index, which goes to the superclass. Every handled group returns true even when a check
     * inside declines to act.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int SELECTED_INDEX = item.getItemId();

        if(SELECTED_INDEX == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // lookup for pendingTrack.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }

            }

            return true;
        }

        switch(groupId)
        {
            // Groups 1 to 3 share one flow. Without write-settings access (API 23 and later), a
            // dialog sends the user to the settings screen; otherwise startSaveWithPermission
            // handles the storage permission and the save.
            case 1:
            {
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        startSaveWithPermission(1, SELECTED_INDEX);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, SELECTED_INDEX);
                    }

                }

                return true;
            }

            case 2:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        startSaveWithPermission(2, SELECTED_INDEX);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, SELECTED_INDEX);
                    }

                }

                return true;
            }

            case 3:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        startSaveWithPermission(3, SELECTED_INDEX);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, SELECTED_INDEX);
                    }

                }

                return true;
            }

            case 4:
            {
                if(shareAllowed)
                {
                    // Share builds the text with describeTrack and starts a plain-text
                    // ACTION_SEND; a missing playlist or item shows an error toast instead.
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                        if(audioItem != null)
                        {
                            // describeTrack returns empty only when the item has neither a title
                            // nor a uri.
                            String text = describeTrack(audioItem);

                            if(text.length() == 0)
                            {
                                // The fallback text names the station picked by stationId.
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if(intent != null)
                    {
                        startActivity(intent);
                    }

                }

                return true;
            }

            // Group 11 downloads a track and plays it afterwards. It builds a PendingIntent that
            // starts AudioService with a PLAY action for this index and playlist, carrying a
            // second PendingIntent that reloads the playlist file, and gives it to the cache
            // service. Live streams and items that are not downloadable are skipped.
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                    if((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not hand back an earlier PendingIntent with an equal intent
                        // and code.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", SELECTED_INDEX);
                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                        if(p != null)
                        {
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", p.id);
                        }

                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio89272_PlaylistManager.getActionPrefix());

                        if((title != null) && (!title.isEmpty()))
                        {
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio89272_PlaylistManager.createLoadIntent(this, "Radio89272_playlist.json");
                        startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                        if(pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                        // extras.
                        if(cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent queueIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(queueIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                }

                return true;
            }

            // Group 12 downloads without autoplay: directly when the cache service is bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                    if((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent queueIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }

                }

                return true;
            }

            // Group 13 cancels a download, and does so only when the cache service is bound.
            case 13:
            {
                if((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }

                }

                return true;
            }

            case 14:
            case 15:
            {
                playTrack(SELECTED_INDEX);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Groups 16 and 17 pause or stop the service only when it holds this playlist and the
            // index is playable; the action sent does not name the track.
            case 16:
            {
                if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(SELECTED_INDEX))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

                return true;
            }

            case 17:
            {
                if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(SELECTED_INDEX))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

                return true;
            }

            // Group 18 stops playback when the service holds this playlist and resets the item's
            // cached count to 0. Without the service on this playlist, only the count is reset,
            // and only when the cache service is bound.
            case 18:
            {
                if((audioService != null) && (playlist != null))
                {
                    boolean handled = false;

                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(SELECTED_INDEX))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if(cacheService != null)
                        {
                            cacheService.setCount(playlist.getUri(SELECTED_INDEX), 0);
                        }

                        handled = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setCount(playlist.getUri(SELECTED_INDEX), 0);
                        handled = true;
                    }

                    // The list is repainted only if the track was reset or its cache count was reset.
                    if(handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                return true;
            }

            // Group 19 deletes the cached file for the item: directly when the cache service is
            // bound, otherwise through a DELETE intent.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(SELECTED_INDEX);

                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }

                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }

        }

    }

    /**
     * Builds the screen, restores state, and either starts a playlist load or builds the playlist
     * from resources; services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio89272_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            // NO_ID as the inflated id lets the inflated controls keep the id from the
            // radio_controls layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }

        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used here and in several other methods without a null check, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean wasShowingInfo;

        // Restores what onSaveInstanceState wrote; the keys must match the ones used there.
        if(savedInstanceState != null)
        {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup still pending counts as showing info, which only changes the load age
            // chosen below.
            if(pendingTrack != null)
            {
                wasShowingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasShowingInfo = false;
        }

        Intent intent = getIntent();

        // Only a fresh start reads the autoplay extra, so recreation does not play the track
        // again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested with a
        // maximum age of 86,400,000 ms (24 hours), or 0 when the info dialog is or was showing. A
        // playlist that is not expandable is built straight from the resource arrays and shown.
        if(!Radio89272_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio89272_track_types, R.array.Radio89272_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !wasShowingInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio89272/radio_playlist_416339_432666_89272";
                expander = expander.fromResources(this, R.array.Radio89272_track_files, R.array.Radio89272_track_titles, R.array.Radio89272_track_descriptions, R.array.Radio89272_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        }
        else
        {

            // During a running load, the flags are recomputed only on a fresh start; after
            // recreation the saved values restored above stay, and the result arrives later as a
            // broadcast.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio89272_track_types, R.array.Radio89272_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio89272_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }

        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display DISPLAY = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(DISPLAY != null)
        {
            displayRotation = DISPLAY.getRotation();
        }

        // -1 means no swatch, so applyThemeColor takes the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * These are managed dialogs: the activity calls this once per id and keeps the dialog until
     * removeDialog, calling onPrepareDialog before each showing. Id 2 is the track info dialog and
     * id 3 the progress dialog of a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
            {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and discards the dialog; if no task is held,
                // cancelling only dismisses it and pendingTrack stays as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }

                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }

        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops work that could reach this activity after it is gone: the info task, the pending
     * lookup and the blink timer.
     */
    @Override
    protected void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and it is stored so
     * showRefreshSpinner can expand it; a spin requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshSpinning)
            {
                showRefreshSpinner();
            }

        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Any item left with handled false is passed to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // This item shows the no_current_track message in every case.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the list position and playlist state before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                // The share text prefers the service's now-playing text, skipped when it equals
                // no_track, plus the uri of a remote item. Otherwise it uses the local current
                // track through describeTrack, and finally the station name from stationId.
                if((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if((audioItem != null) && audioItem.isRemote())
                    {
                        if(text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }

                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so after the mode is set the item also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
            {
                break;
            }

        }

        if(!handled)
        {

            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        return true;
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {

            // Each of the five sections shows its heading, divider and text only when its field is
            // non-empty, and hides all three otherwise; a missing title falls back to
            // track_has_no_title.
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(titleView != null)
                {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The saved scroll offset is reapplied only in this branch, so without a
                // description the dialog opens at the top.
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {

                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the track info once it is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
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

                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null)
                    {
                        text.setVisibility(View.GONE);
                    }

                }

            }

        }
        else if(id == 3)
        {
            // Chooses the lookup by item kind. Live streams use StreamInfoTask unless the uri is
            // the remembered one, assets use AssetInfoTask on a descriptor opened from the app's
            // assets, and anything else uses RemoteInfoTask on the uri. Because onCreate restores
            // pendingTrack, a progress dialog brought back after recreation restarts its lookup
            // here.
            final AudioItem item = pendingTrack;

            if(item != null)
            {

                if(item.type.isLiveStream())
                {

                    if(hasNewHtml(item.uri))
                    {
                        pendingTrack = item;
                        Radio89272AudioLoadListener callback = new Radio89272AudioLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                }
                else
                {
                    pendingTrack = item;
                    Radio89272TrackInfoCallback callback = new Radio89272TrackInfoCallback(this, item);

                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try
                        {
                            String audioFile = item.uri;
                            // A non-empty playlist folder is prefixed: folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if((folder != null) && (!"".equals(folder)))
                            {
                                audioFile = folder + "/" + audioFile;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(audioFile)});
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the lookup is dropped and
                            // Radio89272ShowInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;

                            if(handler != null)
                            {
                                handler.post(new Radio89272ShowInfoRunnable(this, item));

                            }

                        }

                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] {item.uri});
                    }

                }

            }
            else
            {

                // With no pending item, an error runnable is posted in place of a lookup.
                if(handler != null)
                {
                    handler.post(new Radio89272ErrorRunnable(this));

                }

            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone action codes used by startSaveWithPermission. A grant
     * sets the pending track as that type. An empty result array, which arrives when the request
     * is interrupted, counts as a denial. The pending pair is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int type;

        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneType(pendingTrackIndex, type);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneType(pendingTrackIndex, type);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneType(pendingTrackIndex, type);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides what happens. EXPANDED expands
     * again, and SAVED reloads the file with the same 86,400,000 ms maximum age as onCreate. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio89272_PlaylistManager.readStatus(this);

            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields and the flags that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step, and
     * the null and flag checks keep a second start from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and the same player type 3 used by the
            // other start intents; BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if(!cacheBound)
        {
            // The result of bindService is stored, so a failed bind leaves cacheBound false and
            // onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }

        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // Does nothing until the service connection has arrived.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is busy with it, stops the cache sync, unbinds both
     * services, unregisters the receivers and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && (!Radio89272_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing cacheService makes the cache actions fall back to intents until the next
            // connection.
            cacheService = null;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // refreshPlaybackUi writes the title only while trackTitleView is null, so clearing it
        // here makes the next refresh read the now-playing text again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A swatch of -1 takes the primary color from the toolbar theme, keeping the previous
     * primaryColor when that theme cannot be resolved. The result tints the play, pause and stop
     * icons with SRC_IN and colors the title and time text.
     */
    protected void applyThemeColor(int swatchPrimary)
    {
        // Without a swatch color, take the primary color from the toolbar theme.
        if(swatchPrimary == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(resId != 0)
            {
                swatchPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = swatchPrimary;
            }

        }
        else
        {
            this.primaryColor = swatchPrimary;
        }

        // secondaryColor starts as the primary and is replaced by the toolbar theme's text color
        // when that theme resolves.
        secondaryColor = this.primaryColor;

        // Now look for secondary theme color.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(resId != 0)
        {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if(view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if(view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if(textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if(textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView) findViewById(R.id.stop);

        if(view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The primary swatch colors the background of the controls; the dark swatch becomes the tint,
     * with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchPrimaryDark)
    {

        if(swatchPrimary != -1)
        {
            toolbarSwatch = swatchPrimary;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);

            if(playerLayout != null)
            {
                playerLayout.setBackgroundColor(toolbarSwatch);
            }

        }

        applyThemeColor(swatchPrimaryDark);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 (M), write-settings access is granted at install time, so true is returned;
     * from API 23 on, the system is asked.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without that
     * service the device is treated as a phone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; savePlaybackState and
     * refreshList use the activity's own file from getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With the refresh item present, its action view is expanded and the pending flag cleared;
     * without it, the flag makes onCreateOptionsMenu start the spinner later.
     */
    private void showRefreshSpinner()
    {

        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }

    }

    private void hideRefreshSpinner()
    {

        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, whose playlist the receiver installs, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge_milliseconds)
    {
        Intent loadIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.LOAD", null, this, Radio89272_PlaylistManager.class);
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89272_playlist.json");
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_milliseconds);
        startService(loadIntent);
    }

    /**
     * The stored preference comes first, then the local playlist, then the service, and SEQUENTIAL
     * last. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if(mode == null)
        {

            if(playlist != null)
            {
                return playlist.shuffleMode;
            }

            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, which refreshList scrolls back to; NO_POSITION is stored
     * as 0. The playback state name and current index are added when a playlist exists. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if(sp != null)
            {
                SharedPreferences.Editor spe = sp.edit();

                if(spe != null)
                {
                    spe.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }

            }

        }

    }

    /**
     * True when the service holds an equivalent playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The action and track are stored first so the permission callbacks can finish the job.
     * Without storage permission, either a rationale dialog requests it on OK with
     * pendingRequestCode, or it is requested at once with the action as the request code, and
     * onRequestPermissionsResult completes the job. With permission, actions 1, 2 and 3 set a
     * ringtone, notification or alarm sound at once, and the pending pair is cleared.
     */
    private void startSaveWithPermission(int action, int trackIndex)
    {
        this.pendingRequestCode = action;
        this.pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {

                            switch(which)
                            {

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio89272.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }

                            }

                        }

                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    });

            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }

        }
        else
        {

            switch(action)
            {
                case 1:
                {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }

            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Stores the pending pair and explains why access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which resumes in
     * onActivityResult. Any other button or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex)
    {
        this.pendingRequestCode = action;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {

                    switch(which)
                    {

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                    }

                }

            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device is phone
     * capable; each failed check shows its own toast. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(audioItem != null)
                {

                    if(!audioItem.type.isLiveStream())
                    {

                        if(isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then starts a
     * cache sync, restores the saved list position, and handles autoplay once the service is
     * connected; without the service, autoplay waits for onServiceConnected.
     */
    private void refreshList()
    {

        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio89272));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }

        }

        updateCacheState();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if(sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }

        }

        if((playlist != null) && (audioService != null))
        {

            // Follows the same rule as onServiceConnected: the track plays only when the service
            // is stopped or paused on another playlist, and the request is consumed either way.
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither autoplay request set, the method ends here without touching
                // autoPlayPending.
                if(!autoPlayPending)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist)))
                {
                    playTrack(0);
                }

            }

            autoPlayPending = false;
        }

    }

    private void setTimeText(String text)
    {

        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }

    }

    /**
     * The playlist goes through the manager's static slot before the SAVE action starts; the
     * PLAYLIST_SAVED broadcast that follows causes no action in the receiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.SAVE", null, this, Radio89272_PlaylistManager.class);
        saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89272_playlist.json");
        Radio89272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The current index is set even when nothing is played. The item comes from the adapter, so an
     * index outside the shown list sends nothing. Otherwise the playlist is installed in the
     * service and a PLAY action names the index. If the service is not bound yet, it is bound with
     * the same intent, and onServiceConnected then refreshes the screen.
     */
    private void playTrack(int trackIndex)
    {

        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces refreshPlaybackUi to reread the now-playing title.
            trackTitleView = null;

            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }

    }

    /**
     * Updates the title, time and buttons only while the service holds this playlist. Removing any
     * pending progressUpdater run before posting keeps a single one-second chain however often
     * this is called.
     */
    private void refreshPlaybackUi()
    {

        if((audioService != null) && isPlayingThisPlaylist())
        {

            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if(audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }

            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the view is missing, so it still reaches
        // onSaveInstanceState.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }

    }

    /**
     * Runs on a background thread, reading the activity's fields directly, so activity must be set
     * before execute. It reconciles every playlist entry with the cache. Pinned entries are
     * unpinned unless their file is on mounted storage. Downloaded entries are pinned under that
     * same condition and otherwise reset to NONE. Queued entries resume downloading when online.
     * Other items still marked PLAYING or STREAMING become STOPPED, and the service's current item
     * mirrors its play or pause state. The result tells onPostExecute whether to repaint.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads its fields from the background thread.
         */
        Radio89272 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean refresh = false;

            if((playlist != null) && (cache != null))
            {
                // isWifi is true when external storage is mounted; it decides whether a cached
                // file counts as present.
                boolean isWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean isOnline = NetworkState.isAvailable();

                if(audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // On another playlist the comparison item is AudioItem.empty(), and the state
                    // checks below also require isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for(int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            // Entries unknown to the cache skip this block; only the current-item
                            // step below can still apply to them.
                            if(cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                if(cacheItem.cached)
                                {

                                    if(!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        cache.setDownloaded(uri, false);
                                        refresh = true;
                                    }

                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {

                                    if(isWifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry resumes only while NetworkState reports the
                                // network available; offline it stays queued for a later sync.
                                if(isOnline && (state == CacheItem.CacheState.QUEUED))
                                {

                                    if(item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        cache.download(item.uri);
                                    }

                                }
                                else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isSamePlaylist) || (!isSameItem)))
                                {
                                    // Example: entry 2 still marked PLAYING while the service
                                    // plays entry 5 becomes STOPPED.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }

                            }

                            // The service's current item is set to STREAMING or PLAYING while the
                            // service plays, and to PAUSED while it is paused; a stopped service
                            // leaves the state set above.
                            if(isSamePlaylist && isSameItem)
                            {

                                if(audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cache.setState(uri, state);
                                    refresh = true;
                                }
                                else if(audioService.isPaused())
                                {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }

                            }

                        }

                    }

                }
                else
                {
                    // Without the service, only pinned and downloaded entries are reconciled;
                    // queued downloads and playing states are left alone.
                    int size = playlist.size();

                    for(int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;

                            if(cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                if(cacheItem.cached)
                                {

                                    if(!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        cache.setDownloaded(uri, false);
                                        refresh = true;
                                    }

                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {

                                    if(isWifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                            }

                        }

                    }

                }

            }

            return new Boolean(refresh);
        }

        /**
         * Runs on the main thread and repaints the list only when the sync changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean) result;

            if((!isCancelled()) && refresh && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }

        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Installs playlists the manager loaded or expanded, starts an expansion when nothing could be
     * loaded, and hides the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean alreadyPlaying = false;

            if("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {

                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one; a service without a playlist also counts.
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
                {
                    alreadyPlaying = true;
                }

                // The stored repeat mode, OFF by default, and the shuffle mode from getShuffleMode
                // are applied to the newly installed playlist.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio89272_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not save.
                    savePlaylist();

                    if(alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // As on connection, a service already paused on this playlist stops the blink.
                    if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        stopStopwatch();
                    }

                }

            }
            else if("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
                {
                    alreadyPlaying = true;
                }

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio89272_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if(alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshSpinner();
            }
            else if(!"com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is parsed with valueOf. Only ERROR_EXPANDING hides the spinner;
                // load and save errors change nothing here.
                String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if(error != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);

                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }

                    }

                }

            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Turns playback service broadcasts into screen updates, ignoring all of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name is parsed with valueOf, so it must match an
                // AudioService.PlaybackState constant.
                String extra = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(extra))
                {

                    // Preparing shows the title and the pause button, starts the blink and resets
                    // the time to 0:00.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startStopwatch();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the seek bar and time, shows the play button and starts the
                    // blink; it also clears the title unless it already reads no_track.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startStopwatch();

                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes the screen, which also restarts the progress updater.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startStopwatch();
                        break;
                    }

                    // Paused shows the play button and stops the blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        stopStopwatch();
                        break;
                    }

                    default:
                    {
                        break;
                    }

                }

                // After every state change the list is repainted and a cache sync started, so the
                // row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                updateCacheState();
            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position defaults to 0 when the extra is missing.
                if(seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the title is blanked instead of replaced.
                if((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if(!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                if(message != null)
                {
                    setTrackTitle(message);
                }

            }

        }

    }

}
