/*
 * Shows one station playlist as a list and drives an audio playback service and an audio cache
 * service from list taps, player buttons, context menus and the options menu. The playlist is
 * built straight from resource arrays, or, when those arrays call for expansion, comes from a JSON
 * file that Radio197018_PlaylistManager loads, expands or saves and reports back through local
 * broadcasts. onStart binds both services and registers the receivers; onStop saves, unbinds and
 * unregisters, so service references are only live in between. Service state reaches the views
 * through AudioServiceReceiver, a one-second progress runnable and a blink timer, while
 * CacheStateTask reconciles each track's cache entry off the main thread.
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
 * The adapter callbacks route row taps and long-press menus back here, and the
 * View.OnClickListener side handles the play, pause and stop buttons wired in onCreate.
 */
public class Radio197018 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so shared by every instance; isParentReachable asks it about this activity with the
     * "material" value.
     */
    private static AndromoActivity.ActivityChecker themeHelper = new AndromoActivity.ActivityChecker();
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * both share paths name that station when no track text can be built.
     */
    int shareSourceId = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; binding is
     * asynchronous, so nearly every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; together with
     * serviceStarting it keeps onStart and playTrackAt from binding a second time.
     */
    private boolean serviceBound;
    /**
     * Set just before bindService is called, in onStart or playTrackAt, and cleared only in
     * onStop, so it marks a bind that is requested or still alive.
     */
    private boolean serviceStarting;
    /**
     * The three sound options start false and the share option true; each flag both adds its
     * context menu entry and lets onContextItemSelected act on that entry.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true onCreateOptionsMenu pins the share item to the toolbar; when false the item is
     * removed from the menu.
     */
    private boolean showShareAction;
    /**
     * May be null until a playlist is built or loaded; a load or expansion replaces the whole
     * object, and the service can also hand its own matching instance back through
     * audioConnection.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Its runnable, defined in the constructor, toggles the time view on each tick while playback
     * is paused on this playlist.
     */
    private BlinkTimer blinkScheduler;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Holds the return value of bindService, so onStop unbinds the cache connection only when the
     * bind was accepted.
     */
    private boolean cacheBound;
    /**
     * Bound to the looper of the thread that constructs the activity; track info results are
     * posted through it so dialog and view work runs there.
     */
    private final Handler handler;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one task is kept; updateCacheState cancels the previous one before starting a new
     * one, and onStop cancels it.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    private Toast toast;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The visibility the next blink tick applies; it is flipped after each tick so visible and
     * invisible alternate.
     */
    private boolean progressBlinkVisible;
    private int toolbarColor;
    private int toolbarTextColor;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation;

    // Constructor
    public Radio197018()
    {
        // -1 in both pending fields means no permission request is waiting; every path that
        // finishes or cancels a request resets both together.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;

        // Type of stream to play
        this.streamType = PlayerType.STREAM;

        // Toast
        this.toast = null;

        // Set accent color
        this.accentColor = 0xDFFFFFFF;
        // Starts at the same value as the accent color; applyToolbarTheme overwrites it from the
        // theme whenever a toolbar theme resource is found.
        this.toolbarTextColor = 0xDFFFFFFF;

        // Created here, so it must exist before any background callback posts track info results.
        this.handler = new Handler();

        // Set service state
        this.serviceBound = false;
        // Neither flag is set, so the first onStart performs the bind.
        this.serviceStarting = false;

        // Set context menu options
        this.ringtoneAllowed = false;
        // Only sharing is enabled by default; onCreateItemContextMenu adds the ringtone entry only
        // if the device also has telephony.
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;

        // Create scheduler that blinks the time view
        this.blinkScheduler = new BlinkTimer(new Runnable()
        {
            // Each tick applies progressBlinkVisible to the time view and then flips it, so two
            // ticks make one full blink; nothing happens until the time view has been found by
            // setTimeText.
            @Override
            public void run()
            {
                // Do we have a time view?
                // If we do, toggle its visibility
                if (Radio197018.this.timeCurrentView != null)
                {
                    Radio197018.this.timeCurrentView.setVisibility(Radio197018.this.progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio197018.this.progressBlinkVisible = !Radio197018.this.progressBlinkVisible;
                }
            }
        });

        // Display angle
        this.displayRotation = -1;
        // -1 means no specific track was requested; onCreate may replace it with the
        // "AutoPlayTrack" intent extra on a fresh start.
        this.autoPlayTrack = -1;
    }

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Playlist info flags
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a refresh request made before the menu existed, so
     * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
     * in the menu at all. Both are saved in the instance state.
     */
    private boolean needRefreshAction;

    // Pending permission request
    private int pendingRequestCode;
    /**
     * The playlist index whose sound is to be set, carried across the rationale dialog, the system
     * settings screen and the permission result, where the request code alone would lose it.
     */
    private int pendingTrackIndex;
    private CacheSession pendingLoader;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog; saved from the live scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog, or reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by showTrackInfo or the track info helpers and read
     * back by onPrepareDialog; onSaveInstanceState saves all of them so the dialog content
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the
     * lookup, and it is saved as "GettingTrackInfo" so the lookup can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream that returned no info; isTrackInfoChanged compares against
     * it so that stream is not queried again. Being volatile, a write on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * and restored, and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Replaced in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType;
    /**
     * True when the resource arrays say the playlist must be expanded; it selects the
     * load-from-file path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests a start at track 0 once both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView act on it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean configurationChanging;
    /**
     * A pending request to start this index, acted on and reset to -1 by onServiceConnected or
     * refreshPlaylistView, whichever finds both service and playlist first.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Progress timer
    private Runnable progressRunnable = new Runnable()
    {
        // Each tick copies the service position into the seek bar, if found, and the time text; a
        // position of -1 shows "0:00". It reposts itself one second later only while the service
        // is playing, so pausing or stopping ends the loop until refreshServiceState queues it
        // again.
        @Override
        public void run()
        {
            // Make sure audio service is available
            if (Radio197018.this.audioService != null)
            {
                // Do we have a seek bar?
                // If we do, set its progress
                if (Radio197018.this.seekBar != null)
                {
                    int progress = Radio197018.this.audioService.getPosition();
                    // -1 from getPosition means there is no position; the seek bar still receives
                    // it while the text falls back to "0:00".
                    if (progress != -1)
                    {
                        Radio197018.this.seekBar.setProgress(progress);
                        Radio197018.this.setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        Radio197018.this.seekBar.setProgress(progress);
                        Radio197018.this.setTimeText("0:00");
                    }

                    // Are we still playing?
                    // If we are, repeat in a timer
                    if (Radio197018.this.audioService.isPlaying())
                    {
                        // The seek bar branch reposts on the seek bar and the other branch on the
                        // time view, so onDestroy removes the callback from both views.
                        Radio197018.this.seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int progress = Radio197018.this.audioService.getPosition();
                    if (progress != -1)
                    {
                        Radio197018.this.setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        Radio197018.this.setTimeText("0:00");
                    }

                    // Are we still playing?
                    // If we are, repeat in a timer
                    if (Radio197018.this.audioService.isPlaying())
                    {
                        Radio197018.this.timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * ARGB color used to tint the player icons and texts; applyToolbarTheme replaces it from a
     * swatch color or the toolbar theme.
     */
    private int accentColor;
    /**
     * Binding reaches here asynchronously, after onStart or playTrackAt, so everything that needs
     * both the service and the playlist is finished here as well as in refreshPlaylistView,
     * whichever runs second.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bind to service
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through serviceReference; its get() result is cast
            // straight to AudioService, and later code checks the field for null.
            Radio197018.this.audioService = (AudioService)binder.serviceReference.get();
            Radio197018.this.serviceBound = true;
            // Refreshes the title, time and buttons before the playlists are reconciled;
            // refreshServiceState does nothing unless the service already holds a playlist
            // matching ours.
            Radio197018.this.refreshServiceState();
            // A paused service on this playlist resumes the blinking time view, since no
            // STATE_CHANGED broadcast may arrive for a state set before binding.
            if (Radio197018.this.audioService != null && Radio197018.this.isPlayingCurrentPlaylist() && Radio197018.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Radio197018.this.startBlinking();
            }
            // If no playlist is built or loaded yet, reconciliation waits for PLAYLIST_LOADED,
            // PLAYLIST_EXPANDED or refreshPlaylistView.
            if (Radio197018.this.playlist != null)
            {
                // Make sure audio service is available
                if (Radio197018.this.audioService != null)
                {
                    Playlist playlist = Radio197018.this.audioService.getPlaylist();
                    // A null or empty service playlist counts as none, and ours is handed over; a
                    // non-empty but different one is left in place.
                    if (playlist != null && playlist.size() != 0)
                    {
                        // Service already has this playlist, use its copy
                        if (Radio197018.this.playlist.isSameAs(playlist))
                        {
                            // Adopting the service's instance means index and state changes made
                            // by the service show in the list, so the adapter is pointed at the
                            // same object.
                            Radio197018.this.playlist = playlist;
                            Radio197018.this.audioService.playerType = 3;
                            Radio197018.this.audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter)Radio197018.this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else
                    {
                        // Hand our playlist to the service
                        Radio197018.this.audioService.setPlaylist(Radio197018.this.playlist);
                        // The same three steps as in the matching case, applied to our own
                        // playlist now that the service had none.
                        Radio197018.this.audioService.playerType = 3;
                        Radio197018.this.audioService.setAutoPlay(false);
                    }

                    // Should we start a specific track?
                    if (Radio197018.this.autoPlayTrack >= 0)
                    {
                        // Only if the service is stopped, or paused on another playlist
                        if (Radio197018.this.audioService.isStopped() || Radio197018.this.audioService.isPaused() && !Radio197018.this.playlist.isSameAs(Radio197018.this.audioService.getPlaylist()))
                        {
                            // The && binds tighter than ||, so this reads: stopped, or paused on
                            // another playlist; a service playing anything, or paused on this
                            // list, is left alone.
                            Radio197018.this.playTrackAt(Radio197018.this.autoPlayTrack);
                        }
                        // Both requests are cleared whether or not a track was started, and the
                        // return skips the first-track request below.
                        Radio197018.this.autoPlayTrack = -1;
                        Radio197018.this.autoPlayPending = false;
                        return;
                    }

                    // Otherwise start at the first track if requested
                    if (Radio197018.this.autoPlayPending)
                    {
                        // Reached only when no specific track was asked for; autoPlayPending
                        // starts playback at index 0.
                        Radio197018.this.playTrackAt(0);
                        Radio197018.this.autoPlayPending = false;
                    }
                }
            }
        }

        // Only serviceBound is cleared; the audioService reference stays until onDestroy and
        // serviceStarting until onStop.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Forget service
            Radio197018.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache file names are set before updateCacheState runs, since CacheStateTask changes
        // nothing while audioCacheService is null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bind to service
            ServiceBinder binder = (ServiceBinder)service;
            Radio197018.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Radio197018.this.cacheBound = true;

            // Set cache file names
            Radio197018.this.audioCacheService.mergeFrom("audio_cache.dat");
            // mergeFrom is given one file name and setCacheFile this screen's own name, in that
            // order.
            Radio197018.this.audioCacheService.setCacheFile("Radio197018_cache.dat");
            Radio197018.this.updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Forget service
            Radio197018.this.audioCacheService = null;
            // With the service gone, the context menu download, delete and cancel actions fall
            // back to starting AudioCacheService with intents or do nothing.
            Radio197018.this.pendingLoader = null;
        }
    };

    /**
     * Expansion runs in Radio197018_PlaylistManager and reports back by a PLAYLIST_EXPANDED
     * broadcast. Because SAVE_AFTER_EXPANDING is set, the result is written to the same JSON file
     * that loadPlaylistFromFile reads.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197018_PlaylistManager.class);
        // The expander describes the playlist to build: the same name as the resource-built
        // playlist in onCreate, the current shuffle mode, repeat off, and this class as owner.
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.name = "Radio197018/radio_playlist_416339_432666_197018";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode prefers the mode stored in the audio preferences, so an expansion keeps
        // the user's shuffle choice.
        expanderBuilder.shuffleMode = this.getPlaylistMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = this.getClass().getName();
        // The built playlist is stored in the manager before startService is called.
        Radio197018_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        // The four array ids name the track files, titles, descriptions and types, the same four
        // arrays onCreate builds a non-expandable playlist from.
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197018_track_files);
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197018_track_titles);
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197018_track_descriptions);
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197018_track_types);
        // The same file name loadPlaylistFromFile and savePlaylist use, so the expanded result is
        // what the next load reads.
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197018_playlist.json");
        i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        // The refresh item stays expanded until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status, both of which call hideRefreshAction.
        this.showRefreshAction();
    }	// End of expandPlaylist()

    /**
     * Points the list at this.playlist, creating the adapter on first use, then reconciles cache
     * state, restores the scroll position written by saveListState and serves any pending
     * auto-play request once the service is bound.
     */
    private void refreshPlaylistView()
    {
        // Make sure we have a list view
        if (this.recyclerView == null)
        {
            // Without the list there is nothing to show, and the auto-play requests stay pending
            // for onServiceConnected.
            return;
        }

        // No adapter, create one
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio197018));
        }
        else
        {
            // Reuse adapter and set playlist
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            // The cast result is non-null here, but the check keeps the update harmless if the
            // adapter is replaced.
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Each new playlist gets its cache entries reconciled so the rows show the right download
        // and playback marks.
        this.updateCacheState();

        // Restore list position
        SharedPreferences privatePrefs = this.getPreferences(MODE_PRIVATE);
        // "listIndex" is read from the per-activity preferences, not from the audio preferences
        // file; 0, the top, is used when nothing was saved.
        if (privatePrefs != null)
        {
            // Get index
            int index = privatePrefs.getInt("listIndex", 0);

            // Go to position
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits until both the playlist and the service exist; whichever of this method
        // and onServiceConnected runs second performs it.
        if (this.playlist != null)
        {
            // Make sure audio service is available
            if (this.audioService != null)
            {
                // A requested track takes precedence; the first-track request is only considered
                // when no specific track was asked for.
                if (this.autoPlayTrack >= 0)
                {
                    // Start the requested track if the service is stopped,
                    // or paused on another playlist
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Same rule as in onServiceConnected: start only when the service is stopped,
                    // or paused on another playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    {
                        // playTrackAt reads the track from the adapter, which was set above, so
                        // this call needs the adapter step to have run first.
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // Restore state
                    this.autoPlayTrack = -1;
                }
                else if (this.autoPlayPending)
                {
                    // Start at the first track if the service is stopped,
                    // or paused on another playlist
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // autoPlayPending is cleared below whichever branch ran, but only when the
                    // service is bound; until then both requests wait.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    {
                        this.playTrackAt(0);
                    }
                }

                // Clear state
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Request ids 1, 2 and 3 select ringtone, notification sound and alarm sound. Both pending
     * fields are stored first so the asynchronous answer can find the track. With storage
     * permission already granted the sound is set at once; for example ids 2 and 5 call
     * setRingtoneOfType(5, TYPE_NOTIFICATION) and then reset both pending fields to -1.
     */
    private void requestRingtonePermission(int requestId, int trackIndex)
    {
        this.pendingRequestCode = requestId;
        // Without storage permission the pending fields stay set until the rationale dialog or
        // onRequestPermissionsResult clears them.
        this.pendingTrackIndex = trackIndex;
        // Anything but PERMISSION_GRANTED leads to a permission request first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request waits for the user's answer in the dialog;
            // otherwise it is made right away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Display request
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored code, so onRequestPermissionsResult matches
                                // cases 1 to 3 to the option picked from the menu.
                                ActivityCompat.requestPermissions(Radio197018.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio197018.this.pendingRequestCode);

                                // All done
                                break;
                            }

                            // Cancel clears the request, so a later permission result cannot act
                            // on an old track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Cancel action
                                Radio197018.this.pendingRequestCode = -1;
                                Radio197018.this.pendingTrackIndex = -1;
                                break;
                            }

                            // Any other button value clears the request as well.
                            default:
                            {
                                // Cancel action
                                Radio197018.this.pendingRequestCode = -1;
                                Radio197018.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the dialog with back or outside touch clears the request the same
                    // way as Cancel.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel action
                        Radio197018.this.pendingRequestCode = -1;
                        Radio197018.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed, just request permission
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
            }
        }
        else
        {
            // Set ringtone types
            switch (requestId)
            {
                // Each case maps the request id to the RingtoneManager type that
                // getRingtoneTypeName and SetRingtoneService receive.
                case 1:
                {
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                // Ids outside 1 to 3 set nothing but still clear the pending request below.
                default:
                {
                    break;
                }
            }

            // Clear request
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the JSON file; maxAgeMillis travels as MAX_AGE_MILLISECS,
     * and callers pass 86400000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver expands the playlist instead.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        // Create intent
        Intent fileIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.LOAD", null, this, Radio197018_PlaylistManager.class);
        fileIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197018_playlist.json");
        fileIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(fileIntent);
    }

    /**
     * Builds "title (details)" from whichever of artist, album and year are non-empty, separated
     * by ", ", adds a space and the uri when the item has a shareable uri, and wraps the result in
     * the listening_to string. With no title the uri alone is used, and an empty string comes back
     * unwrapped.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Null and empty fields are treated alike, so a blank tag never produces an empty
                // slot or a stray comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append artist, album and year in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    // For example title "Song", no artist, album "Live" and year "1999" give "Song
                    // (Live, 1999)"; artist "A" with only year "2001" gives "Song (A, 2001)".
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // No artist and no album: only the year goes inside the parentheses, with
                        // no leading comma.
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        // No artist but an album: the album comes first, then ", year" if present.
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a shareable uri always follows after one
                // space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // With no title, the uri alone is shared. With neither, an empty string is
                // returned.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can test for length 0 and fall back to the
        // station name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    // We got track info
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // Forget the info task and the pending item
        this.trackInfoTask = null;
        // Both are cleared before the post, so a later cancel of the progress dialog finds no task
        // to cancel.
        this.pendingTrackItem = null;

        // Make sure handler is available
        if (this.handler != null)
        {
            // Run in GUI thread
            this.handler.post(new Runnable()
            {
                // Runs on the handler's thread; it fills the trackInfo fields and then shows
                // dialog 2, whose onPrepareDialog reads them.
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    Radio197018.this.removeDialog(3);

                    // Did we get track info?
                    // If we didn't, just use the track title
                    String trackInfoShoutcast = "";
                    // The comparison with TrackInfo2.empty() is by identity: only that instance,
                    // or null, counts as no info.
                    if (trackInfo == null ||
                            trackInfo == TrackInfo2.empty())
                    {
                        Radio197018.this.trackInfoTitle = item.title;
                    }
                    else
                    {
                        // Server name
                        String lineFeed = System.getProperty("line.separator");
                        // With a song title, the item title and song title are separated by two
                        // line separators, for example "Station", a blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            Radio197018.this.trackInfoTitle = item.title + lineFeed + lineFeed;
                            Radio197018.this.trackInfoTitle += trackInfo.getSongTitle();
                        }
                        else
                        {
                            Radio197018.this.trackInfoTitle = item.title;
                        }

                        // Add status
                        trackInfoShoutcast += Radio197018.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // status 0 selects the offline string and any other value the online
                        // string; the listener and bitrate lines follow, each after a line
                        // separator.
                        trackInfoShoutcast += lineFeed;

                        // Add information
                        trackInfoShoutcast += Radio197018.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        // metadata_current_listeners is formatted with two values, the current and
                        // the unique listener counts.
                        trackInfoShoutcast += lineFeed;
                        trackInfoShoutcast += Radio197018.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += lineFeed;
                        trackInfoShoutcast += Radio197018.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += lineFeed;
                        // The bitrate line is the last one and gets no trailing separator.
                        trackInfoShoutcast += Radio197018.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Remember server info
                    Radio197018.this.trackInfoShoutcast = trackInfoShoutcast;

                    // Clear artist, album and year
                    Radio197018.this.trackInfoArtist = "";
                    // Stream info carries no tags, so fields left from an earlier track are
                    // cleared rather than shown again.
                    Radio197018.this.trackInfoAlbum = "";
                    Radio197018.this.trackInfoYear = "";

                    // Remember description
                    Radio197018.this.trackInfoDescription = item.description;

                    // Start at the top
                    Radio197018.this.trackInfoScrollY = 0;

                    // Set flag
                    Radio197018.this.showingTrackInfo = true;

                    // Show info now
                    Radio197018.this.showDialog(2);

                    // A live stream that gave no info is not queried again.
                    if (Radio197018.this.isTrackInfoChanged(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty()))
                    {
                        // Storing the uri makes isTrackInfoChanged false for it, so the next
                        // request for this stream shows the empty info at once instead of starting
                        // StreamInfoTask.
                        Radio197018.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object, and stores the mode's name under PLAYLIST_MODE so getPlaylistMode returns it
     * later. The options menu passes a null message, so only the shuffle button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        // The service's playlist gets the mode too, so a list that the service is playing but this
        // screen does not hold still changes.
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Remember mode
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name; getPlaylistMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning.
                editor.commit();
            }
        }
        // A null or empty message skips the toast, so menu choices change the mode silently.
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist and stores its name under
     * REPEAT_MODE; PlaylistManagerReceiver reads that key to apply the mode to every playlist it
     * loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is given the mode through setRepeatMode, while the local playlist's field is
        // set directly.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        // Remember mode
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name so RepeatMode.valueOf can parse it back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the flag is true and the
     * service holds this playlist, so playback of another playlist still shows play. Both buttons
     * are looked up lazily, since onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // For example a service playing a different playlist gives showPause false, so play is
        // shown and pause hidden.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the name through the cache service's getFilePath and checks the file on disk; false
     * for a missing service and for a null or empty name. CacheStateTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cache = this.audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * A null url gives false, so no lookup is started; otherwise any url other than the last one
     * that returned nothing counts as worth querying.
     */
    private boolean isTrackInfoChanged(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // The track info helpers (Radio197018TrackInfoCallback, Radio197018ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        this.trackInfoTask = null;
    }

    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        this.pendingTrackItem = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        this.trackInfoScrollY = 0;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult picks up code 50 and, if writing is now allowed, continues with
     * requestRingtonePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex)
    {
        this.pendingRequestCode = requestId;
        this.pendingTrackIndex = trackIndex;

        // Display request
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Ask user for permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme names this application to
                        // ACTION_MANAGE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        // Request code 50 is the value onActivityResult checks to resume the sound
                        // request.
                        Radio197018.this.startActivityForResult(intent, 50);

                        // All done
                        break;
                    }

                    // Cancel clears the request, so returning later from anywhere cannot set a
                    // sound.
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Cancel action
                        Radio197018.this.pendingRequestCode = -1;
                        Radio197018.this.pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        // Cancel action
                        Radio197018.this.pendingRequestCode = -1;
                        Radio197018.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancel action
                Radio197018.this.pendingRequestCode = -1;
                Radio197018.this.pendingTrackIndex = -1;
            }
        });
    }	// End of requestWriteSettingsPermission()

    // Hand the loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist playlist)
    {
        // When the service holds a different instance that isSameAs the loaded one, the current
        // index is copied across: first the service list's own index, if its item there is the
        // service's current item, otherwise the loaded list is searched for that item. For example
        // an item found at index 6 makes setCurrentIndex(6).
        if (this.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist there is nothing to copy, and the loaded list is handed
            // over as it is.
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // Callers set this.playlist to the parameter first, so the parameter is compared
                // by identity: a service that already holds this very list needs no index copy.
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        // A service playing a different playlist keeps it: the return skips
                        // setPlaylist below.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it is set and its item there
                    // matches the service's current item; otherwise the current item is searched
                    // for.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // When indexOf finds no match, the item is looked up by its uri
                                // instead.
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            // With no current item there is no index to carry over.
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs in both the identical and the matching case, so the new list reports the
                // service's current playback state.
                playlist.playbackState = this.audioService.getState();
            }
            // The service now holds this very instance, so later index changes by the service show
            // in the list.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Selects the index in the playlist, reads the row's item from the adapter, hands the playlist
     * to the service and sends a play intent carrying TRACK_INDEX. If the service is not bound yet
     * the same intent is used to bind, and audioConnection finishes the update; nothing happens
     * while the service reference is null.
     */
    private void playTrackAt(int trackIndex)
    {
        // Select index
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The adapter is read from the list, so the item comes from whatever playlist the adapter
        // currently shows.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        // Any track?
        if (item != null)
        {
            // Make sure audio service is available
            if (this.audioService != null)
            {
                // Send the current playlist to the service
                this.audioService.setPlaylist(this.playlist);
                // The service receives the playlist before the play intent, so the index in
                // TRACK_INDEX refers to this list.
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                // Create intent
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The play action name comes from the service itself, and the intent targets the
                // service's own class.
                i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);

                // Start service
                // Are we not connected?
                // If we're not, bind to service
                // Otherwise update state
                this.startService(i);
                // Clearing the cached title view makes the next refreshServiceState fetch it again
                // and set the now-playing text, since it only sets the title while this field is
                // null.
                this.trackTitleView = null;
                if (!this.serviceBound)
                {
                    this.serviceStarting = true;
                    // Binding with the play intent; audioConnection refreshes state once the
                    // connection arrives.
                    this.bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Already bound, so the views are refreshed right away.
                    this.refreshServiceState();
                }
            }
        }
    }	// End of playTrackAt()

    private void showToast(String s)
    {
        // Is there a message to show?
        // Do we have a toast yet?
        // Display message
        if (s != null && s.length() > 0)
        {
            // One Toast is kept and its text replaced, so messages in quick succession update the
            // toast on screen instead of queuing new ones.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Display the toast
            if (this.toast != null)
            {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, and the accent is read from the toolbar theme
     * instead. The accent then tints the play, pause and stop icons and colors the track title and
     * time texts; each view is skipped when absent. onCreate calls this with -1 and
     * onToolbarSwatchReady with its text color.
     */
    private void applyToolbarTheme(int color)
    {
        // Use supplied color?
        // If not, try to read accent color from toolbar theme
        if (color != -1)
        {
            this.accentColor = color;
        }
        else
        {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                // The current accent is passed along with the themed context when the theme is
                // read.
                this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.accentColor);
            }
        }

        // Toolbar text color defaults to the accent color
        this.toolbarTextColor = this.accentColor;
        // The text color starts as the accent and is replaced by the theme's text color whenever a
        // toolbar theme resource is found.
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
        }

        // Set accent color on button
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on button
        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color on track title
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.accentColor);
        }

        // Set accent color on time
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.accentColor);
        }

        // Set accent color on button
        ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }	// End of applyToolbarTheme()

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for ringtones only, that the device has telephony; each
     * failed check shows a long toast. Only then is SetRingtoneService started with the item, the
     * playlist folder and the ringtone type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType)
    {
        // Check if external storage is available
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                // Get audio item
                AudioItem audioItem = null;
                // An invalid index leaves the item null, which leads to the could-not-get-item
                // toast below.
                if (this.playlist.isValidIndex(trackIndex) == true)
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                // Make sure audio item is found
                if (audioItem != null)
                {
                    // Can't set streaming as ringtone
                    if (audioItem.type.isLiveStream())
                    {
                        // getRingtoneTypeName names the sound kind in the message, so the type
                        // must be one of the three RingtoneManager constants.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set ringtone when there's no telephony service
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to create ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder travels with the item so the service can find the
                    // track's file.
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
            // The storage check comes first, so even an invalid index reports missing storage when
            // storage is unmounted.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }	// End of setRingtoneOfType()

    /**
     * The time view is looked up lazily and cached; until it is found, text sent here is dropped.
     */
    private void setTimeText(String timeText)
    {
        // Find time view if not cached yet
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        // Do we have a time view?
        // If we do, set text
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(timeText);
        }
    }	// End of setTimeText()

    /**
     * statusText is kept even when the title view is not found, so the saved state still holds the
     * last title.
     */
    private void setTrackTitle(String title)
    {
        // Remember status
        this.statusText = title;

        // Update GUI
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        // Do we have a track title view?
        // If we do, set text
        if (this.trackTitleView != null)
        {
            // The view is cached after the first lookup; onStop and playTrackAt clear it so it is
            // found again.
            this.trackTitleView.setText(title);
        }
    }	// End of setTrackTitle()

    /**
     * Maps the three RingtoneManager types to their display strings.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Find appropriate text
        int textId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                textId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                textId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                textId = R.string.alarm_sound;
                break;
            }

            default:
            {
                // Any other type throws; for example type 99 gives "Invalid type: 99". Every
                // caller here passes one of the three constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        // All done
        return this.getString(textId);
    }	// End of getRingtoneTypeName()

    private static String analyticsEventName()
    {
        String EVENT_NAME = "Radio";
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return EVENT_NAME.toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences()
    {
        // The playback modes are stored in this shared preferences file, separate from the
        // per-activity getPreferences file.
        return this.getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Starts from the stored mode; the local and service playlists are consulted only when
        // none is stored.
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws for a string that is not a ShuffleMode name; setPlaylistMode only ever
        // stores mode.name(), so its values parse back.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        // A stored mode wins even over the mode held by the local or service playlist.
        return mode;
    }

    // Remember list position and player state
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0 so refreshPlaylistView scrolls to the top.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            // Per-activity preferences, which refreshPlaylistView reads "listIndex" back from.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null)
                    {
                        // The playback state is stored by enum name together with the current
                        // index.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, and onPause calls this on every pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches ours by isSameAs, whatever the playback state;
     * receivers and buttons use it to ignore playback of another playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The time view is made visible again after stopping, so it never stays hidden from a blink
     * that ended on the invisible phase.
     */
    private void stopBlinking()
    {
        if (this.blinkScheduler != null && this.timeCurrentView != null)
        {
            this.blinkScheduler.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony, so only a device that reports no phone
        // type is refused ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the flag tells
     * onCreateOptionsMenu to expand it once the menu is built.
     */
    private void showRefreshAction()
    {
        boolean startLater;
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        else
        {
            // Menu not created yet, start when it is
            startLater = true;
        }
        // The flag is also saved in the instance state, so a request made before recreation is
        // replayed by the new menu.
        this.startProgressWhenReady = startLater;
    }

    /**
     * The seek bar is looked up lazily, since onStop drops it; both it and the time text go back
     * to zero.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Clearing the flag stops a menu rebuilt later from expanding the item again.
     */
    private void hideRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. If the service is active, the title is set
     * from the now-playing text when the title view is not cached, the time shows the current
     * position, and the progress runnable is queued while playing; otherwise the time shows
     * "0:00". The play and pause buttons are updated in both cases.
     */
    private void refreshServiceState()
    {
        if (this.audioService != null && this.isPlayingCurrentPlaylist())
        {
            if (this.audioService.isActive())
            {
                if (this.trackTitleView == null)
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // A position of -1 shows "0:00", as in the progress runnable.
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null)
                {
                    // A pending progress tick is dropped and another queued one second out. The
                    // runnable then reschedules itself only while the service keeps playing.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else
            {
                // An inactive service shows "0:00" and leaves the title as it is.
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stores this.playlist in the manager and asks it to write the JSON file that
     * loadPlaylistFromFile reads; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.action.SAVE", null, this, Radio197018_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197018_playlist.json");
        // The playlist is handed over before startService is called.
        Radio197018_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Runs the cache state task again, in place of one still running
    private void updateCacheState()
    {
        if (this.cacheStateTask != null)
        {
            // cancel(true) sets the old task's cancelled flag, which its loops check between
            // tracks, and a cancelled task's result goes to onCancelled instead of onPostExecute.
            this.cacheStateTask.cancel(true);
        }
        this.cacheStateTask = new CacheStateTask();
        // doInBackground reads the playlist and both services through this reference, so it must
        // be set before execute.
        this.cacheStateTask.activity = this;
        this.cacheStateTask.execute();
    }

    /**
     * Started when playback is paused on this playlist; stopBlinking undoes it.
     */
    private void startBlinking()
    {
        if (this.blinkScheduler != null)
        {
            this.blinkScheduler.start();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1, are ignored.
        if (position < 0)
        {
            return;
        }
        this.playTrackAt(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the list position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share, each added only when its flag allows. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an invalid position the menu stays empty.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists; a null item gets the
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
            if (this.ringtoneAllowed && this.hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio197018_activity_title);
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

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static themeHelper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returned from the write settings screen
        if (requestCode == 50)
        {
            // canWriteSettings is checked again, since the user may leave the settings screen
            // without granting.
            if (this.canWriteSettings())
            {
                // Both pending values must still be set; requestRingtonePermission then asks for
                // storage permission or sets the sound directly.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                // Still not allowed, so the request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the playlist to the service and sends a play intent with the playlist's
            // current index, or 0 without a playlist; with a playlist the index may be -1 when
            // none is selected.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // Unlike playTrackAt, this intent also carries PLAYER_TYPE 3, and the service
                    // is not bound from here.
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent to the service whatever playlist it is playing, and do
                // nothing before the service is bound.
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the local index moves and the rows are redrawn.
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null)
                {
                    // Moves the list's own selection without starting playback.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // With neither a matching service nor a playlist, a toast explains.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null)
                {
                    // The manual reason is passed to the playlist's advance.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so the button switches
                // between the two modes.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                    // mode.
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action; ids of -1 go to super.
     * Groups 1 to 4 and 11 to 19 are handled in the switches, and group 6 in the final branch. A
     * plain break in the inner switch reaches the analytics calls, while the labeled break and
     * every unhandled path end at the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Group 6, track info, is handled in the final branch.
        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;
            menuGroups:
            switch (groupId)
            {
                case 1:
                    // The sound options need write-settings access first; for example on API 23
                    // and later without it, group 1 at index 4 opens the settings screen,
                    // onActivityResult resumes with requestRingtonePermission(1, 4), and storage
                    // permission leads to setRingtoneOfType(4, TYPE_RINGTONE).
                    if (this.ringtoneAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    // A disabled option breaks out of the outer switch and reaches the final
                    // return true without acting.
                    break;
                case 2:
                    if (this.notificationAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestRingtonePermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareAllowed)
                    {
                        if (this.playlist != null)
                        {
                            // The item id is the list position recorded when the menu was built.
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null)
                            {
                                String text = this.getShareText(track);
                                // An empty share text falls back to listening_to with the station
                                // name from shareSourceId.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.shareSourceId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                        // intent stays null after either toast, so the break below leads to return
                        // true.
                        if (intent != null)
                        {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                {
                    switch (groupId)
                    {
                        // Groups 11 to 19 are the download, playback and cache actions; 11
                        // downloads a track and passes a pending play intent along with the
                        // request.
                        case 11:
                            // Download and play
                            if (this.playlist != null)
                            {
                                AudioItem track = this.playlist.getItem(itemId);
                                // Only downloadable tracks that are not live streams qualify;
                                // others fall through to the labeled break.
                                if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = track.title;
                                    // The play intent names the track index, PLAYER_TYPE 3, the
                                    // playlist id when there is one, the manager's action prefix
                                    // and, when non-empty, the title.
                                    Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null)
                                    {
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197018_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                    {
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                                    }
                                    // A LOAD intent for the same JSON file rides along as a
                                    // PendingIntent under PLAYLIST_LOAD_INTENT.
                                    Intent loadIntent = Radio197018_PlaylistManager.createLoadIntent(this, "Radio197018_playlist.json");
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, so one does not replace or reuse the
                                    // other.
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    // Flags 0 are used with the request code generated above.
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null)
                                    {
                                        if (this.audioCacheService != null)
                                        {
                                            // With the cache service bound the download is
                                            // requested directly with the pending play intent.
                                            this.audioCacheService.download(track.uri, false, true, service);
                                            // This break leaves only the inner switch, so the
                                            // analytics calls and return true follow.
                                            break;
                                        }
                                        // Without a bound cache service the same request goes out
                                        // as a DOWNLOAD intent, with AUTOPLAY true and the pending
                                        // play intent as AUTOPLAY_INTENT.
                                        Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    // getService gave no PendingIntent, so nothing is started and
                                    // the failure is reported.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            // The labeled break leaves both switches and skips the analytics
                            // calls, reaching the final return true.
                            break menuGroups;
                        case 12:
                            // Download only
                            if (this.playlist != null)
                            {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        // Download only: the same two routes as group 11, but
                                        // without a play intent, and AUTOPLAY false in the intent
                                        // route.
                                        this.audioCacheService.download(track.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 13:
                            // Cancel download
                            if (this.playlist != null && this.audioCacheService != null)
                            {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null)
                                {
                                    // Cancelling needs the bound cache service; without it nothing
                                    // happens.
                                    this.audioCacheService.cancelDownload(track.uri);
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 14:
                        case 15:
                            // Groups 14 and 15 both play the row, then reach the analytics calls.
                            this.playTrackAt(itemId);
                            break;
                        case 16:
                            // Pause
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                            {
                                // Pause and stop apply only when the service holds this playlist
                                // and this row is its current track.
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        case 17:
                            // Stop
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                            {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        case 18:
                            if (this.audioService != null && this.playlist != null)
                            {
                                // Group 18 resets the row's count with setCount(uri, 0); for the
                                // current track it also stops playback first.
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    // The current track is stopped directly through the service,
                                    // not by an intent.
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.audioCacheService != null)
                                {
                                    // For any other row only the count is reset, which needs the
                                    // bound cache service.
                                    this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed)
                                {
                                    // The rows are redrawn only when something changed and the
                                    // adapter exists.
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        case 19:
                            // Delete cached file
                            if (this.playlist != null)
                            {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null)
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        // Deleting goes directly to the bound cache service, or as
                                        // a DELETE intent when it is not bound.
                                        this.audioCacheService.delete(track.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Unknown groups go to super.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Reached only by plain breaks of the inner switch.
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (this.playlist != null)
        {
            // Show track info
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null)
            {
                track.type.isLiveStream();
                // onPrepareDialog for dialog 3 reads pendingTrackItem to start the lookup, so it
                // must be set before showDialog.
                this.pendingTrackItem = track;
                this.showDialog(3);
            }
        }
        // Reached by all fall-through paths, including disabled options and group 6 without a
        // playlist.
        return true;
    }

    /**
     * Builds the screen in this order: player controls, list, restored dialog and menu state, the
     * auto-play extra, then the playlist source. The playlist is built from resources when the
     * arrays do not call for expansion; otherwise it is loaded from the JSON file, unless the
     * manager is already loading or expanding, in which case the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The broadcast manager is needed before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio197018_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is inflated with the radio controls layout before the buttons are looked up
            // below.
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }
        // The list uses a vertical LinearLayoutManager, which saveListState and
        // refreshPlaylistView use to save and restore the scroll position.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is set once; a later onCreate on the same instance keeps it.
        if (this.shareSourceId == -1)
        {
            this.shareSourceId = StationNames.getDefaultIndex(this);
        }

        // Restore saved state
        boolean trackInfoPending;
        if (bundle != null)
        {
            // trackInfoPending becomes true when the info dialog was showing or a lookup was
            // running before recreation.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The keys read here match those written in onSaveInstanceState, "LastBad7Html"
            // included.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The title view gets the saved status text right away.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            // The refresh flags come back so onCreateOptionsMenu rebuilds the same state.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // The extra is read only on a fresh start, so recreation does not replay the auto-play
        // request.
        if (intent != null && bundle == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create.
        this.autoPlayPending = false;
        if (!Radio197018_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track types and files arrays decide whether the playlist must be expanded.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio197018_track_types, R.array.Radio197018_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A fresh screen accepts a saved file up to 86400000 ms, 24 hours, old; while
                // track info was showing or pending, 0 is passed instead.
                this.loadPlaylistFromFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from resources
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.name = "Radio197018/radio_playlist_416339_432666_197018";
                // Built from the same four arrays expandPlaylist sends, with repeat off and the
                // stored shuffle mode.
                Playlist.PlaylistExpander resourceBuilder = expanderBuilder.fromResources(this, R.array.Radio197018_track_files, R.array.Radio197018_track_titles, R.array.Radio197018_track_descriptions, R.array.Radio197018_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // The playlist exists now, so the list can show it and pending auto-play can run
                // once the service binds.
                this.refreshPlaylistView();
            }
        }
        else
        {
            if (bundle == null)
            {
                // Without saved state, the expandability check sets both flags, so the refresh
                // item appears.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio197018_track_types, R.array.Radio197018_track_files);
            }
            // An expansion already under way shows the refresh action at once.
            if (Radio197018_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys control music volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current display rotation is read once here.
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the accent comes from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
     * fetched. The inflated info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Radio197018.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio197018.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
            {
                // Progress dialog while getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and clears its track, then
                // removes the dialog so the next showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // With no task running, cancelling only dismisses the dialog.
                        if (Radio197018.this.trackInfoTask != null)
                        {
                            Radio197018.this.trackInfoTask.cancel(true);
                            Radio197018.this.trackInfoTask = null;
                            Radio197018.this.pendingTrackItem = null;
                            Radio197018.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an always-shown action with the share icon, or removed when
        // showShareAction is false.
        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; its reference lets
        // showRefreshAction expand it later.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is replayed here.
            if (this.startProgressWhenReady)
            {
                this.showRefreshAction();
            }
        }
        else
        {
            // Without a refresh action the reference is cleared, so showRefreshAction only records
            // the request.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu through its own three-argument
        // overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup task, stops blinking and removes the progress runnable from both views,
     * since it may be posted on either, before dropping the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // The pending item is cleared even when no task ran.
        this.pendingTrackItem = null;
        if (this.blinkScheduler != null)
        {
            this.blinkScheduler.stop();
        }
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null)
        {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled, including both shuffle items, go on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView restores it afterwards.
                this.saveListState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat items act only when a playlist exists; otherwise they go to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // The share text comes from the active service, or else from the playlist's
                // current item, and falls back to the station name.
                String text = "";
                if (this.audioService != null && this.audioService.isActive())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // A shareable uri is appended after a space, or stands alone when there is no
                    // text.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // getShareText returns an empty string for an item with neither title nor uri,
                    // which leads to the fallback below.
                    text = this.getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.shareSourceId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the shuffle choice also goes to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action when it is bound, and counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so a later create restores it.
        this.saveListState();
        this.configurationChanging = false;
    }

    /**
     * Dialog 2 gets its title and the artist, album, year, server info and description sections,
     * each shown or hidden by whether its field is non-empty. Dialog 3 starts the lookup for
     * pendingTrackItem: stream info for a live stream, tag reading from an asset or from a remote
     * uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, rule and text together when its field is empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast server info
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The server info is the text built in showTrackInfo.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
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
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out; only
                            // this branch restores it.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio197018.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after the description, since it is the last section.
                        return;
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
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                // A live stream is queried for server info unless it already returned nothing
                // once; then empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    // Query the stream server for its info
                    if (this.isTrackInfoChanged(item.uri))
                    {
                        this.pendingTrackItem = item;
                        // The listener gets the activity and the item, and the task runs on the
                        // stream uri.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio197018AudioLoadListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    // showTrackInfo with empty info shows the title and description only.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;

                // Read the track's tags
                TrackInfoCallback tagListener = new Radio197018TrackInfoCallback(this, item);
                // Assets are opened from the playlist folder; other tracks are read from their uri
                // by RemoteInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the task is dropped and what is known
                        // about the track is shown instead.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null)
                        {
                            // Show what we know about the track
                            this.handler.post(new Radio197018ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, and the error runnable is posted.
            if (this.handler != null)
            {
                // Nothing to get, remove the progress dialog and say so
                this.handler.post(new Radio197018ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the request ids passed to requestPermissions from
        // requestRingtonePermission; each sets its sound type for the pending track only when the
        // first result is a grant.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked again when the screen returns from the background.
        if (this.playlistExpandable)
        {
            AdManager.reset();
            // The stored manager status decides what happens: EXPANDED starts a new expansion,
            // SAVED reloads the file with a 24-hour maximum age, and any other status does
            // nothing.
            PlaylistStatus status = Radio197018_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change before the base class returns its retained object; onPause
        // resets the flag.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when set, so onCreate reads null otherwise.
        if (this.pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise no
        // value is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Every trackInfo field is written so onPrepareDialog can refill the dialog after
        // recreation.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The three menu flags let onCreateOptionsMenu rebuild the refresh item after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceStarting)
        {
            // serviceStarting is set before binding, so a second onStart before the connection
            // arrives does not bind twice.
            this.serviceStarting = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            // The START intent carries PLAYER_TYPE 3, as the play intents do.
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!this.cacheBound)
        {
            // A false result leaves cacheBound false, so onStop does not unbind a connection that
            // was never made.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null; onStop unregisters it and clears the field,
        // so every start registers it again.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            // Every filter also adds the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On the first start the service is not bound yet, so this does nothing until
        // onServiceConnected.
        this.refreshServiceState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio197018_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        // A running cache task is cancelled, since the cache service is about to be unbound.
        if (this.cacheStateTask != null)
        {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinding only when bound or binding avoids an exception from unbindService. Both flags
        // are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceStarting)
        {
            // Unbinding only when bound or binding is requested; both flags are reset so the next
            // onStart binds again.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // The cache service reference is cleared with the binding, so menu actions use intents
            // until the next start.
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar are dropped so they are looked up again after the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh item is collapsed, and its pending request dropped, while the screen is
        // stopped.
        this.hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color; otherwise it colors the player controls. The
     * swatch's text color then becomes the accent through applyToolbarTheme, which falls back to
     * the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the new playlist with the
     * stored repeat and shuffle modes, copy the service's current track into it, refresh the list
     * and, if the service held no playlist or the previous one, hand it over. NOT_LOADED starts an
     * expansion instead, and an ERROR_EXPANDING status collapses the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before this.playlist is replaced, so it compares the service's list
                // with the previous local one.
                boolean updateService = Radio197018.this.audioService != null
                        && (Radio197018.this.audioService.getPlaylist() == null || Radio197018.this.audioService.getPlaylist().isSameAs(Radio197018.this.playlist));
                String storedRepeatMode = Radio197018.this.getAudioPreferences().getString("REPEAT_MODE", null);
                // The stored repeat mode, or OFF when none is stored; valueOf throws for a string
                // that is not a RepeatMode name.
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio197018.this.getPlaylistMode();
                // The manager hands the result over through its current playlist, set before the
                // broadcast is handled here.
                Playlist loaded = Radio197018_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    Radio197018.this.playlist = loaded;
                    // A reloaded playlist takes the stored repeat mode (OFF when none is stored)
                    // and the mode from getPlaylistMode. Whatever the file held for these is
                    // overwritten.
                    Radio197018.this.playlist.repeatMode = repeatMode;
                    // Whatever modes the file held are overwritten by the stored repeat mode and
                    // getPlaylistMode's result.
                    Radio197018.this.playlist.shuffleMode = playlistMode;
                    // The service's current index is copied into the loaded list before the list
                    // is shown.
                    Radio197018.this.syncServicePlaylist(Radio197018.this.playlist);
                    Radio197018.this.refreshPlaylistView();
                    // Saving right after the load writes the overridden modes back to the file.
                    Radio197018.this.savePlaylist();
                    if (updateService)
                    {
                        Radio197018.this.audioService.setPlaylist(Radio197018.this.playlist);
                        Radio197018.this.audioService.playerType = 3;
                    }
                    // The service state is refreshed, and blinking resumes if it is paused on this
                    // playlist.
                    Radio197018.this.refreshServiceState();
                    if (Radio197018.this.audioService != null && Radio197018.this.isPlayingCurrentPlaylist()
                            && Radio197018.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Radio197018.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, so the playlist is built again by expansion.
                Radio197018.this.expandPlaylist();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = Radio197018.this.audioService != null
                        && (Radio197018.this.audioService.getPlaylist() == null || Radio197018.this.audioService.getPlaylist().isSameAs(Radio197018.this.playlist));
                String storedRepeatMode = Radio197018.this.getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio197018.this.getPlaylistMode();
                Playlist expanded = Radio197018_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    Radio197018.this.playlist = expanded;
                    Radio197018.this.playlist.repeatMode = repeatMode;
                    Radio197018.this.playlist.shuffleMode = playlistMode;
                    // An expansion gets the same mode override and service sync as a load, but is
                    // not saved here; the expansion intent asks the manager to save its result
                    // itself.
                    Radio197018.this.syncServicePlaylist(Radio197018.this.playlist);
                    Radio197018.this.refreshPlaylistView();
                    if (updateService)
                    {
                        Radio197018.this.audioService.setPlaylist(Radio197018.this.playlist);
                        Radio197018.this.audioService.playerType = 3;
                    }
                }
                // The refresh item is collapsed even when no playlist came back.
                Radio197018.this.hideRefreshAction();
                return;
            }
            // Reached for PLAYLIST_SAVED and ERROR; only ERROR passes this condition.
            if (!"com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio197018.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must be a PlaylistStatus name for valueOf.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error changes the screen, by collapsing the refresh
                        // item.
                        case ERROR_EXPANDING:
                            Radio197018.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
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
     * Handles service broadcasts only while the service holds this playlist. STATE_CHANGED updates
     * the title, buttons, blinking and progress for the new state, then redraws the rows and
     * reconciles cache state; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!Radio197018.this.isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is parsed with PlaybackState.valueOf.
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the now-playing text, the pause button and zero progress,
                    // and stops any blinking.
                    case Preparing:
                        if (Radio197018.this.audioService != null)
                        {
                            Radio197018.this.setTrackTitle(Radio197018.this.audioService.getNowPlayingText());
                        }
                        Radio197018.this.updatePlayPauseButtons(true);
                        Radio197018.this.stopBlinking();
                        if (Radio197018.this.seekBar != null)
                        {
                            Radio197018.this.seekBar.setProgress(0);
                        }
                        Radio197018.this.setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play, stops blinking and clears the title
                    // unless it already shows no_track.
                    case Stopped:
                        Radio197018.this.resetProgress();
                        Radio197018.this.updatePlayPauseButtons(false);
                        Radio197018.this.stopBlinking();
                        if (Radio197018.this.statusText != null
                                && !Radio197018.this.statusText.equals(Radio197018.this.getString(R.string.no_track)))
                        {
                            Radio197018.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes from the service, which queues the progress runnable.
                    case Playing:
                        Radio197018.this.refreshServiceState();
                        Radio197018.this.updatePlayPauseButtons(true);
                        Radio197018.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Radio197018.this.updatePlayPauseButtons(false);
                        Radio197018.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so their playback marks follow the
                // service.
                RecyclerView.Adapter adapter = Radio197018.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Cache entries are reconciled too, since CacheStateTask mirrors the service state
                // onto the current track.
                Radio197018.this.updateCacheState();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                if (Radio197018.this.seekBar == null)
                {
                    Radio197018.this.seekBar = (SeekBar)Radio197018.this.findViewById(R.id.seekbar);
                }
                if (Radio197018.this.seekBar != null)
                {
                    Radio197018.this.seekBar.setProgress(position);
                }
                Radio197018.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // A non-empty text is cleared when the service is stopped and the title is not
                // no_track; a null or empty text becomes no_track.
                if (text != null && text.length() != 0)
                {
                    if (Radio197018.this.audioService != null && Radio197018.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio197018.this.statusText != null
                            && !Radio197018.this.statusText.equals(Radio197018.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = Radio197018.this.getString(R.string.no_track);
                }
                Radio197018.this.setTrackTitle(text);
                return;
            }
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // Only an ERROR broadcast with a message changes the title.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Radio197018.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with files and playback
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set by updateCacheState before execute; every field is read through it from the
         * background thread.
         */
        Radio197018 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and both services are read once at the start of the run.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service the task changes nothing and reports
            // false.
            if (playlist != null && cache != null)
            {
                // Storage and network availability are read once per run.
                boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
                // Queued downloads start only when the network is available.
                boolean autoDownload = NetworkState.isAvailable();
                if (audioService != null)
                {
                    // With the service bound each track is reconciled and the current track
                    // mirrors the playback state; without it only file presence is checked in the
                    // loop further down.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false, so the
                    // mirror step below is skipped whatever isCurrent holds.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Each track is checked until the end of the list or until the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Only tracks with a cache entry are reconciled against the file
                            // system.
                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Cached file is gone
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // A cached entry whose file is gone, or whose storage is
                                        // unmounted, is marked not downloaded.
                                        cache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked cached becomes cached when
                                    // its file exists, and goes back to NONE otherwise.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts its download when the network is up, for
                                // downloadable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        cache.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    // A track marked playing or streaming that is not the
                                    // service's current track on this playlist is marked STOPPED.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the service's state on the current track
                            if (samePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    // The current track becomes STREAMING or PLAYING by the
                                    // service's streaming flag, or PAUSED when paused; other
                                    // states leave the entry as it is.
                                    cache.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file presence is reconciled.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // An entry whose file is still there needs no change, and
                                        // continue skips setting the changed flag.
                                        continue;
                                    }
                                    cache.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the fixes above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed for AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled,
         * something changed and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
