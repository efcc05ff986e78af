/*
 * Shows a radio playlist in a RecyclerView and controls playback through AudioService, sending it
 * play, pause, stop, previous and next actions as service intents while a binding gives direct
 * access to its playlist, state and position. The playlist is either built at once from the track
 * resource arrays or loaded, expanded and saved by the playlist manager service, whose local
 * broadcasts PlaylistManagerReceiver turns into a new list reconciled with the one the service
 * holds. AudioCacheService keeps per-track download state, which CacheSyncTask checks against
 * files on storage and against the service's current track. onStart binds both services and
 * registers the three broadcast receivers, and onStop undoes all of that.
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
 * Serves as the click listener of its own play, pause and stop buttons and, through
 * AudioListAdapter's two listener interfaces, of row clicks and row context menus;
 * refreshPlaylistView passes this instance to the adapter for both roles.
 */
public class Radio249186 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * File name the playlist manager uses for this list; every LOAD, SAVE and EXPAND intent and
     * the load intent built for downloads pass it, so they all read and write the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio249186_playlist.json";
    /**
     * Merged into the cache service's state when the cache connection comes up, before
     * CACHE_FILENAME is set as the file the service uses.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Radio249186_cache.dat";
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen registered
     * under the "material" key can be reached.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private static boolean initialized = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list that is shown and handed to the service. It is replaced by the service's object
     * when both hold the same list (onServiceConnected) and by each list the playlist manager
     * reports; it stays null until one of these or the direct resource build in onCreate sets it.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; serviceBound is
     * set by onServiceConnected. onStart binds only when both are false, so one bind is made per
     * start.
     */
    private boolean serviceBinding, serviceBound;
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart, so it is true once the bind request is
     * accepted, before audioCacheService is set.
     */
    private boolean cacheBound;
    private CacheSession cacheUpdater;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
     * both share actions use it to name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * A ringtone request waiting for a permission: the code is 1 for ringtone, 2 for notification
     * and 3 for alarm sound, the index is the track; -1 in both means no request. They carry the
     * request through the rationale dialog, the system settings screen and the result callbacks,
     * each of which resets them when it is done.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Replaced in each onStart with the type stored by PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one still showing instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry, and onContextItemSelected
     * checks the same flag again before acting; with these values only sharing is offered for
     * ringtone-type entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu entirely.
     */
    private boolean shareActionVisible = true;
    /**
     * Created by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, both only after it exists.
     */
    private View trackInfoView;
    private SeekBar progressSeekBar;
    /**
     * The running cache sync; updateCacheState cancels and replaces it, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle. It survives recreation through the saved state and is
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * ARGB colors used until applyToolbarColors takes them from the swatch or the toolbar theme;
     * primaryColor tints the control icons and texts.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted from the track info tasks'
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Track info dialog state. showingTrackInfo is true from showTrackInfo until OK or cancel
     * closes dialog 2; the text fields below are filled by loadTrackInfoFields and read by
     * onPrepareDialog; all of them, with the scroll position, are saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched: set before dialog 3 is shown and cleared when the fetch
     * ends, fails or is cancelled. trackInfoTask is the fetch itself, kept so that cancelling the
     * progress dialog or destroying the activity can stop it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    // Stream URI that isNewBadMetadata compares against before fetching stream info.
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager. It picks loading over a direct
     * build in onCreate, makes onStop save the list, keeps the refresh action and lets onRestart
     * continue the manager's last finished step.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the AutoPlayTrack extra of the launch intent, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service handles
     * it and resets it, so it is acted on at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * refreshProgressShown records a progress request made while no refresh menu item existed, and
     * onCreateOptionsMenu replays it; refreshActionNeeded keeps the refresh item in the menu at
     * all.
     */
    private boolean refreshProgressShown;
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Background color of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private boolean flashVisible = false;
    /**
     * Each tick flips the time field: with flashVisible false the first tick hides it and the next
     * shows it again, so a paused player's time blinks until stopTimeBlink makes it visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
                flashVisible = !flashVisible;
            }
        }
    });
    /**
     * Screen rotation at creation, read from the default display in onCreate.
     */
    private int displayRotation = -1;

    // Manage the connection between the AudioService and us. When the service is
    // connected, keep a pointer to it and either take its playlist or, if its
    // playlist is empty, give it ours.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The binder is the app's ServiceBinder, which holds the service in serviceReference;
            // the result may still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date with whatever the service was already
            // doing before the bind completed.
            refreshPlaybackUi();

            // A service already paused on our list needs the blink started here, matching what
            // AudioServiceReceiver does when a Paused state change arrives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState()
                    == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // The playlist may still be on its way from the playlist manager;
            // PlaylistManagerReceiver hands it to the service when it arrives.
            if (playlist == null || audioService == null)
            {
                return;
            }

            // Get the service's playlist. If it is empty, give the service our playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                // Every hand-over in this activity sets playerType 3, the same value the activity
                // puts in its PLAYER_TYPE extras.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else
            {
                // If the service is playing the same list, take the service's copy.
                if (playlist.isSameAs(servicePlaylist))
                {
                    // Taking the service's object means the current index and state that the
                    // service changes are the ones our list and adapter show.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // If we're supposed to automatically play a track, do that.
            if (autoPlayTrack >= 0)
            {
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !playlist.isSameAs(audioService.getPlaylist()))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                // Returning here skips the first-track branch, which only applies when no track
                // index was requested.
                return;
            }
            // If we're supposed to start playing the first track, do that.
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Called by the system when the service is unexpectedly unavailable,
        // such as when it crashes or is killed to reclaim resources. It is not
        // called when the client unbinds from the service.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService keeps its last value and only the flag changes. serviceBinding stays
            // set, so onStop still unbinds and onStart binds again after that.
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service first merges the entries of AUDIO_CACHE_FILENAME, then uses
     * CACHE_FILENAME as its file, and only then is the sync task started, so the task sees the
     * merged state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeFrom(Radio249186.AUDIO_CACHE_FILENAME);
            audioCacheService.setCacheFile(Radio249186.CACHE_FILENAME);
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // With the reference gone, download and delete requests fall back to service intents
            // and cancel requests are ignored; cacheBound stays true so onStop still unbinds.
            audioCacheService = null;
            cacheUpdater = null;
        }
    };

    // Get a user-friendly string describing a track, suitable for display on the
    // screen and/or for sharing.
    private String describeTrack(AudioItem item)
    {
        // If the track has a non-empty title, use the title. Otherwise use the file name.
        String trackDescriptor = "";
        // Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
        // 1999)"; with album "Live" as well it gives "Song (Live, Band, 1999)". A remote item then
        // gets a space and its uri appended. With an empty title only the uri is used, with no
        // parentheses. A null item, or one with neither title nor uri, leaves the descriptor
        // empty.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // If the track has non-empty album, artist and/or year fields, use them.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        // Append the album, followed by the artist and year if present.
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else
                    {
                        if (hasArtist)
                        {
                            // If the album is empty but the artist is not, append the artist.
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        } else
                        {
                            if (hasYear)
                            {
                                // If the album and artist are empty, append the year.
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // For remote tracks, append the track's URI.
                if (item.isRemote())
                {
                    // The title is non-empty on this path, so a space always separates it from the
                    // appended uri.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescriptor = title;
            } else
            {
                // Without a title the uri alone describes the item; an empty uri leaves the
                // descriptor empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    trackDescriptor = item.uri;
                }
            }
        }

        // An empty descriptor gives an empty result, so the caller's station-name fallback applies.
        return trackDescriptor.length() > 0 ? getString(R.string.listening_to, trackDescriptor) : "";
    }

    /**
     * Carries out a request of type 1, 2 or 3 (ringtone, notification, alarm sound) for a track
     * once external storage may be written; otherwise it keeps type and index in the permission
     * fields and asks for WRITE_EXTERNAL_STORAGE with the type as request code, so
     * onRequestPermissionsResult can finish it. A type outside 1 to 3 does nothing but clear the
     * fields.
     */
    private void requestSetRingtone(int type, int index)
    {
        // Save the request arguments.
        permissionRequestCode = type;
        permissionTrackIndex = index;

        // If the app doesn't already have permission to write to external storage,
        // request permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has denied before, our own dialog explains first; only its OK button
            // makes the system request, with the saved code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    // Result button clicked.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked the Allow button. Request the permission (again).
                                ActivityCompat.requestPermissions(Radio249186.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User clicked the Deny or Ignore buttons. Cancel request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                        // Cancelled (Ignored), so cancel request.
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else
            {
                // The request code is the type, which onRequestPermissionsResult switches on to
                // finish the same request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else
        {
            switch (type)
            {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already held, so the request has been carried out and the fields are
            // cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 ms, which is 24 hours, or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.action.LOAD", null, this,
                Radio249186_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the info tasks' callbacks when a fetch ends. Task and pending item are cleared at
     * once, while the dialog swap is posted to the main thread. removeDialog(3) discards the
     * progress dialog, so a later request builds a fresh one.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // The fields must be filled before showDialog(2), since showing it runs
                    // onPrepareDialog, which copies them into the views.
                    loadTrackInfoFields(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream whose fetch gave no info has its uri kept in lastBadHtml, so
                    // the next request for that stream shows empty info without starting
                    // StreamInfoTask again.
                    if (isNewBadMetadata(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the mode on our list and on the service's list, which can be a separate object, and
     * stores its name under PLAYLIST_MODE, where getPlaylistMode looks first. The options menu
     * passes a null text and so gets no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the new mode to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences to storage before returning.
                editor.commit();
            }
        }

        // Show the toast, if requested.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Works like setShuffleMode but reaches the service through setRepeatMode. The stored
     * REPEAT_MODE is applied to every list the playlist manager later delivers.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the new mode to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast, if requested.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Fills the fields that onPrepareDialog(2) shows. Artist, album and year are set empty on
     * every call, so their rows stay hidden for info loaded here, and the description always comes
     * from the item.
     */
    private void loadTrackInfoFields(AudioItem item, TrackInfo2 trackInfo)
    {
        // TrackInfo2.empty() is compared by reference as the no-info marker. A null trackInfo, as
        // after a failed asset open, is treated the same.
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String shoutcastIntro = "";
            String nl = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just the item title.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl +
                    trackInfo.getSongTitle() : item.title;
            // The stream text has five lines: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak, maximum and bitrate; only the bitrate
            // line has no separator after it.
            shoutcastIntro += getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + nl;
            shoutcastIntro += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
            shoutcastIntro += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + nl;
            shoutcastIntro += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + nl;
            shoutcastIntro += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
            trackInfoShoutcast = shoutcastIntro;
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 means no swatch color: the toolbar theme's text color is used if that theme attribute
     * resolves, otherwise primaryColor keeps its old value. The accent is derived from the primary
     * color through the same theme, or equals it. Each control that exists is then tinted or
     * colored with the primary color.
     */
    private void applyToolbarColors(int swatchBodyTextColor)
    {
        if (swatchBodyTextColor == -1)
        {
            int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIndex != 0)
            {
                swatchBodyTextColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
                primaryColor = swatchBodyTextColor;
            }
        } else
        {
            primaryColor = swatchBodyTextColor;
        }

        accentColor = primaryColor;
        int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIndex != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            // SRC_IN keeps the icon's shape and replaces its color with primaryColor.
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
        {
            trackTime.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The field is read once into a local because CacheSyncTask calls this on its background
     * thread while onStop or onServiceDisconnected may set the field to null. Returns true only
     * when the cache maps the name to a path of an existing file; a null or empty name gives
     * false.
     */
    private boolean isCachedFile(String fileUriString)
    {
        AudioCacheService cache = audioCacheService;
        return (cache != null &&
                fileUriString != null && fileUriString.length() > 0 &&
                new File(cache.getFilePath(fileUriString)).exists());
    }

    // The track info helpers (Radio249186TrackInfoCallback, Radio249186ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        if (cacheTask != null)
        {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
            // run can redraw the list; the old one also stops its loop at its next isCancelled
            // check.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // doInBackground reads every piece of activity state through this reference, so it is set
        // before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True for any non-null uri other than the last stream that gave no info. Example: with
     * lastBadHtml "s1", "s1" gives false and "s2" gives true; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewBadMetadata(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then on OK opens the system's write-settings screen for this package
     * with request code 50; onActivityResult(50) resumes the request through requestSetRingtone if
     * the permission was granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked the Allow button. Open the system's
                                // write settings screen for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User clicked the Deny or Ignore buttons. Cancel request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                // Cancelled (Ignored), so cancel request.
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // When the service is playing the same list, carry its current track and
    // playback state over to the given playlist, then hand the list to the service.
    private void syncPlaylistWithService(Playlist listToSave)
    {
        // With no service or no list nothing is handed over.
        if (audioService != null && listToSave != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no list yet, the carry-over is skipped and the list is handed
            // over directly below.
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // When the service already holds this same list object, the index search is
                // skipped and only the playback state is copied.
                if (servicePlaylist != listToSave)
                {
                    // Continue only if the service is playing the same list.
                    if (servicePlaylist.isSameAs(listToSave))
                    {
                        // See if the service's current track is still the
                        // current track of its list.
                        int serviceTrack = servicePlaylist.getCurrentIndex();
                        // The service's index is reused when it still points at the item the
                        // service plays. Otherwise the item is looked up in the new list, first
                        // with indexOf and then by uri. Example: the service plays a track it
                        // lists at index 2 that sits at index 4 in the new list; the new list's
                        // current index becomes 4.
                        if (serviceTrack == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack),
                                audioService.getCurrentItem()))
                        {
                            // Locate the service's current track, if there is one, in the new list.
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                // Find the new version of the current track.
                                int index = listToSave.indexOf(item);
                                if (index == -1)
                                {
                                    // Find the current track using just the file path string.
                                    index = listToSave.indexOfUri(item.uri);
                                }
                                serviceTrack = index;
                            } else
                            {
                                serviceTrack = -1;
                            }
                        }

                        // -1, or an index the new list does not have, leaves the new list's
                        // current index as it was.
                        if (listToSave.isValidIndex(serviceTrack))
                        {
                            // Set the new list's current track.
                            listToSave.setCurrentIndex(serviceTrack);
                        }
                    } else
                    {
                        // The service keeps its own, different list; returning here skips the
                        // hand-over below.
                        return;
                    }
                }
                // Copying the state keeps the list that is about to be saved in line with what the
                // service is doing.
                listToSave.playbackState = audioService.getState();
            }
            audioService.setPlaylist(listToSave);
            audioService.playerType = 3;
        }
    }

    // Show progress on the Refresh action, or remember to do so once the menu exists.
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else
        {
            // onCreateOptionsMenu checks this flag once the menu exists and calls back here; the
            // flag is also kept in the saved state.
            refreshProgressShown = true;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. The toast is made once with empty text and then only
        // re-texted, so rapid toggles replace one message instead of queuing several.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Make the given track current and, if it exists, ask the AudioService to play it.
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The selection moves even when the item or the service is missing and nothing is
            // played.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so playlistView must exist; a null adapter or item ends
        // the call before the service is touched.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null)
        {
            return;
        }
        // The service gets our list before the play intent so that TRACK_INDEX refers to a
        // position in it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Send the track index to the AudioService with its play action.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
        // Starting the service, not only binding it, keeps it running after onStop unbinds.
        startService(playIntent);

        // Clear the track title view; it is looked up again when the title is set.
        trackTitleView = null;

        // Bind to the AudioService after it has been started.
        if (!serviceBound)
        {
            // The same play intent is used to bind; setting serviceBinding stops onStart from
            // binding a second time.
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            // If the service is already connected, refresh the player UI.
            refreshPlaybackUi();
        }
    }

    // Reset the progress bar and the time display.
    private void resetProgress()
    {
        // Reset the progress bar to 0.
        if (progressSeekBar == null)
        {
            // The seek bar is looked up lazily because onStop clears the reference.
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null)
        {
            progressSeekBar.setProgress(0);
        }

        // Reset the time to 0:00.
        setCurrentTimeText("0:00");
    }

    // Get the playlist mode. The stored mode comes first; the fallbacks
    // below are used when none is stored.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a name that matches no mode; the stored
        // names come from mode.name() in setShuffleMode.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null)
        {
            // Order: stored mode, our list's mode, the service's mode, then SEQUENTIAL. Example:
            // nothing stored, no playlist and no service gives SEQUENTIAL.
            if (playlist != null)
            {
                return playlist.shuffleMode;
            } else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops onCreateOptionsMenu from starting the progress again.
        refreshProgressShown = false;
    }

    // Save the position of the first visible item and the playlist state in our preferences.
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get the first completely visible index from the layout manager.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, such as with an empty list or a row
            // taller than the view; 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // getPreferences(MODE_PRIVATE) is this activity's own private file; refreshPlaylistView reads
            // listIndex back from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor settingsEditor = prefs.edit();
                if (settingsEditor != null)
                {
                    settingsEditor.putInt("listIndex", listIndex);
                    // Only with a playlist are its playback state name and current index stored
                    // beside the position.
                    if (playlist != null)
                    {
                        settingsEditor.putString("playerState",
                                playlist.playbackState.name());
                        settingsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    settingsEditor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is shown: pause only when the service is playing and holds
        // our list. Example: the service is playing another screen's list, so play stays visible
        // here.
        boolean isPlayingOurTrack = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlayingOurTrack ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayingOurTrack ?
                    View.VISIBLE : View.GONE);
        }
    }

    // Hand the current playlist to the playlist manager and ask it to save it.
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.action.SAVE",
                null, this,
                Radio249186_PlaylistManager.class);
        saveIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                Radio249186.PLAYLIST_FILENAME);
        // The list goes to the manager through a static hand-off rather than in the intent, so it
        // must be set before the service is started.
        Radio249186_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Stop the time field blinking and leave it visible.
    private void stopTimeBlink()
    {
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the time field, as while playback is paused.
    private void startTimeBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    // Update the track title and playback time from the AudioService and make
    // the play/pause button state match whether the service is playing.
    private void refreshPlaybackUi()
    {
        // Nothing is updated unless the service holds our list.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                // If the track title view is uninitialized, set the track title.
                if (trackTitleView == null)
                {
                    // trackTitleView is null after playTrack and after onStop, so only then is the
                    // service's now-playing text fetched here.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from getPosition means no position and is shown as 0:00.
                int currentTime = audioService.getPosition();
                setCurrentTimeText(currentTime != -1 ?
                        TimeFormatter.format(currentTime) :
                        "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Starts the once-a-second progressRunnable, in place of one still pending,
                        // which keeps reposting itself only while the service is playing.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service even when it is idle, in which case play is shown.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Update the track title and remember it as the status text.
    private void setTrackTitle(String text)
    {
        // The text is stored even if the view is missing, so it still reaches the saved state.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // Show the given text in the current time field.
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    // Refresh the RecyclerView that holds our UI's audio file list.
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        // Create the list adapter, or give the existing one the current playlist.
        if (playlistView.getAdapter() == null)
        {
            // This activity is passed to the adapter both as row click listener and as context
            // menu listener, with the row layout for this screen.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249186);
            playlistView.setAdapter(adapter);
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache states are rechecked for the list just set.
        updateCacheState();

        // Restore the playlist view's index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // 0 is used when no position was saved, which scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play here mirrors onServiceConnected: whichever of the list and the service arrives
        // last starts the track. The condition is again stopped, or paused on another list.
        if (playlist != null && audioService != null)
        {
            // If we're supposed to automatically play a track, do that.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist)
                {
                    // Play the automatic track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Without a pending first-track request nothing more is done.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylist)
                {
                    // Play the first track in the playlist.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Build a placeholder playlist for the playlist manager and ask it to
    // expand the playlist from the track resources and save it.
    private void expandPlaylist()
    {
        Intent expandIntent =
                new Intent("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio249186_PlaylistManager.class);

        // The list built here has a name, modes and owner but no tracks yet; the manager fills it
        // from the four resource arrays named below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String playlistName = "Radio249186/radio_playlist_416339_432666_249186";
        builder.name = playlistName;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF; PlaylistManagerReceiver applies the stored repeat mode when the
        // expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio249186_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249186_track_files);
        expandIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249186_track_titles);
        expandIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249186_track_descriptions);
        expandIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249186_track_types);
        expandIntent.putExtra(
                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                Radio249186.PLAYLIST_FILENAME);
        // Asks the manager to save the list after expanding it; the PLAYLIST_EXPANDED handling
        // does not call savePlaylist again.
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshAction();
    }

    // Play the clicked track.
    @Override
    public final void onItemClick(int itemIndex)
    {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (itemIndex < 0)
        {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Checks whether this device has a telephone.
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Translate a RingtoneManager type value to a display name.
    private String getRingtoneTypeName(int type)
    {
        int id = 0;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this class pass only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    // Ask the SetRingtoneService to use the given track as a ringtone,
    // notification or alarm sound.
    private void setRingtoneForItem(int index, int ringtoneType)
    {
        // Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
        // stream, and a phone for the ringtone type; each failure shows a long toast and stops.
        // Only when all pass is SetRingtoneService started with the item, the list's folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    // Analytics event name for this activity type.
    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into contentAdLayout after the base class handles the delayed
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById
                (R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog: id 2 copies the track info fields into its
        // views, id 3 starts fetching the info the progress dialog waits for.
        switch (id)
        {
            case 2:
            {
                // trackInfoView exists only after onCreateDialog(2) ran; without it, or when no
                // info is meant to be showing, the views are left as they are.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title text.
                        textView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional row hides its heading, divider line and text together when its
                    // field is empty; with the values loadTrackInfoFields sets, the artist, album
                    // and year rows are hidden.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The stream row holds the status, listener and bitrate lines built in
                    // loadTrackInfoFields.
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById
                            (R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting lets the ScrollView lay out the new text before it
                                // scrolls to the saved position; the position is only restored
                                // when a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Start fetching the track info for the selected item.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadMetadata(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio249186AudioLoadListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // showTrackInfo posts the dialog swap, so dialog 3 is removed only after
                        // this preparation returns.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Radio249186TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // playlist or a null or empty folder opens the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e)
                        {
                            // A failed open clears the task and the pending item, then posts the
                            // info runnable for the item so the dialog still changes over.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio249186ShowInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item the progress dialog is dismissed and the failure is shown.
                // Posting the removal lets it run after this preparation returns.
                if (handler != null)
                {
                    handler.post(new Radio249186ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // The info dialog wraps the inflated audio_track_info view, kept in trackInfoView
                // for onPrepareDialog; OK and cancel both clear showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            case 3:
            {
                // An indeterminate progress dialog; cancelling it, for example with back, cancels
                // the running fetch, forgets the item and removes the dialog so the next request
                // builds a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // No task means the fetch already ended or failed, and nothing more is
                        // done.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The manager is fetched here so that onStart can register the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249186_activity_title);
        // The stub is filled with radio_controls; setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated root with the id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View newView = stub.inflate();
            if (newView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks stationId as unset. It selects the station name used in share messages.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the saved state had the info dialog open or a fetch pending; it makes
        // loadPlaylist pass a maximum age of 0.
        boolean saveTrackInfoFields = false;
        // Are we being restarted after previously running?
        if (savedInstanceState != null)
        {
            // Restore the track info fields.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            saveTrackInfoFields = showingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null)
            {
                // Puts the saved title text back into the title view.
                setTrackTitle(statusText);
            }

            // Restore the Refresh menu option progress indicator.
            refreshProgressShown = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            // Restore the Refresh menu option state.
            refreshActionNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            // Restore the playlistExpandable flag.
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Get the activity's launch intent and pull the auto-play data from it. A recreated
        // activity does not start the launch track again.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is not already loading the playlist, load it.
        if (!Radio249186_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable resources mean the list goes through the manager; onStop then saves it
            // and the refresh action is offered.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio249186_track_types,
                            R.array.Radio249186_track_files);

            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Load the saved playlist; when restoring track info, accept any age.
                loadPlaylist(!showingTrackInfo && !saveTrackInfoFields ?
                        86400000L : 0L);
            }

            // Otherwise build the playlist directly from the track resources.
            else
            {
                // Otherwise the list is built at once from the four resource arrays and shown,
                // with no manager round trip and no refresh action.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                String playlistName = "Radio249186/radio_playlist_416339_432666_249186";
                builder.name = playlistName;
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Radio249186_track_files,
                        R.array.Radio249186_track_titles,
                        R.array.Radio249186_track_descriptions,
                        R.array.Radio249186_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                // After recreation these flags already came from the saved state, so they are only
                // computed on a fresh start.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio249186_track_types,
                                R.array.Radio249186_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Radio249186_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById
                (R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1: no swatch yet, so the toolbar theme's colors are used.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int swatchBodyTextColor)
    {
        // -1 means the swatch has no color: the controls' background is set only for a real color,
        // and the body text color is passed on, where -1 again falls back to the theme.
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int resourceId = v.getId();
        Intent playIntent;

        // Play hands our list to the service and asks it to play our current index, 0 when there
        // is no list. Play, pause and stop are sent only to a bound service; otherwise the click
        // does nothing.
        if (resourceId == R.id.play)
        {
            // Give the service our playlist and ask it to play the current track.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resourceId == R.id.pause)
        {
            // Tell the service to pause.
            if (audioService != null)
            {
                playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (resourceId == R.id.stop)
        {
            // Tell the service to stop.
            if (audioService != null)
            {
                playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (resourceId == R.id.prev)
        {
            // If the service is playing our playlist, skip back there;
            // otherwise just select the previous track.
            if (isPlayingPlaylist())
            {
                playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resourceId == R.id.next)
        {
            // If the service is playing our playlist, skip ahead there;
            // otherwise just select the next track.
            if (isPlayingPlaylist())
            {
                playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resourceId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, and
            // shows a toast for the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                 getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                 getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from our list's mode, or OFF
            // with no list. Example: ALL_TRACKS becomes OFF and shows repeat_is_off.
            Playlist.RepeatMode repeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                 break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                 break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                 break;
                default:
                 break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon when there is room, or removed from
        // the menu.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed and remembered so progress can be shown on it;
        // a progress request made before the menu existed is carried out now.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
            {
                // Start the Refresh menu option's progress indicator.
                updateRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result false passes the item on to the base class. The shuffle entries set the mode and
        // still pass the item on; the repeat entries pass it on, without changing the mode, only
        // when there is no playlist.
        boolean result = true;
        int resourceId = item.getItemId();
        if (resourceId == R.id.goto_current_track)
        {
            // Shows the no_current_track toast whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (resourceId == R.id.stop)
        {
            // Tell the service to stop playing the track.
            if (audioService != null)
            {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (resourceId == R.id.refresh)
        {
            // Save the list position, then get a new playlist.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (resourceId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (resourceId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (resourceId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else
            {
                result = false;
            }
        } else if (resourceId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else
            {
                result = false;
            }
        } else if (resourceId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
            {
                result = false;
            }
        } else if (resourceId == R.id.share)
        {
            // If we're playing or pausing a track, share the now playing text.
            String message = "";
            if (audioService != null &&
                    audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote())
                {
                    // Append the remote track's URI.
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = describeTrack(playlist.getCurrentItem());
            }

            // If all else failed, format the default string to tell
            // the user we're listening to the radio station.
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            // A plain-text ACTION_SEND lets the user pick the app that shares it.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
        } else
        {
            result = false;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean setRingtone = (grantResults.length > 0 &&
                grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED);
        // Codes 1 to 3 are the ringtone types requestSetRingtone used; a grant finishes the
        // request for the saved track. Other codes go to the base class. The request fields are
        // cleared in every case.
        switch (requestCode)
        {
            case 1:
                if (setRingtone)
                {
                    setRingtoneForItem(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (setRingtone)
                {
                    setRingtoneForItem(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (setRingtone)
                {
                    setRingtoneForItem(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
        // code is not used; canWriteSettings tells whether the user granted it there, and a
        // granted request goes on to the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 &&
                        permissionTrackIndex != -1)
                {
                    requestSetRingtone(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is cancelled so its result is not delivered to this activity, and the
        // service reference is dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list the manager's last finished step is continued: EXPANDED expands
        // again, SAVED reloads a list up to 24 hours old; any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            // Continue whatever the playlist manager last finished.
            PlaylistStatus status = Radio249186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as being retained until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Radio249186_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache task is cancelled and dropped; the next list refresh, state change or cache
        // connection starts a new one.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceConnected starts the blink again after onStart rebinds, and onStart the
        // progress updates.
        stopTimeBlink();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Unbinding leaves a started service running. serviceBinding is reset with serviceBound so
        // onStart binds again, also when onStop comes before onServiceConnected.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and cleared, so the next onStart registers a new one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on next use; a null trackTitleView also
        // makes refreshPlaybackUi fetch the title again.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshAnimation();
    }

    // Build the context menu for a list item.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back. The
        // ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index; -1 means an entry this screen did not add.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Figure out which menu item the user picked.
        int groupId = menuItem.getGroupId();
        // Unknown groups go to the base class; a handled group that ends up doing nothing still
        // returns true at the end.
        switch (groupId)
        {
            // Ringtone, notification and alarm first need the write-settings permission; with it,
            // the request goes on to the storage permission check.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(1, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(2, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(3, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:             // Share menu
                // Shares the track description, or the station name when the track has none; a
                // missing list or item shows an error toast instead.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item =
                                playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String message = describeTrack(item);
                            if (message.length() == 0)
                            {
                                // Format the default string to tell
                                // the user we're listening to the radio station.
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                        {
                            int resID = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        int resID = R.string.error_no_playlist;
                        Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:             // Track info
                // The progress dialog is shown with the item pending; preparing dialog 3 starts
                // the fetch. The entry is consumed even without a list or item.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        boolean isLiveStream = item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:        // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so two downloads reusing one code
                        // would share a single play PendingIntent carrying the first track's
                        // index.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (list != null)
                        {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249186_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load of
                        // PLAYLIST_FILENAME, under its own request code.
                        Intent loadIntent = Radio249186_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // The download goes straight to a bound cache service, or as a
                            // DOWNLOAD intent with the autoplay extras otherwise; either way the
                            // play PendingIntent is passed as the autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else
                            {
                                Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:        // Download to device
                // The same download without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                item.uri);
                        cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise the entry falls through and is
                // consumed.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the track, as a row click does.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:     // Pause playback.
                // Pause and stop act only when the service holds our list and this row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:     // Stop playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // For the current track of our list playback stops and the cache count resets to
                // 0; for another track only the count is reset, and only with a bound cache. The
                // rows are redrawn after either.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setCount(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setCount(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:        // Delete from cache
                // Deletes the cached copy through the bound service, or by a DELETE intent when
                // none is bound.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    // Bind to the AudioService and register the broadcast receivers.
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService.
        if (!serviceBound &&
                !serviceBinding)
        {
            // serviceBinding is set before binding so that neither a repeated onStart nor
            // playTrack binds again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel with the binding intent.
            Intent songIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
                    null, this,
                    AudioService.class);
            songIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(songIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound)
        {
            // A false result leaves cacheBound false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager, so they only hear
        // broadcasts sent inside the app; each is registered once per start.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Catches the UI up when the service was still bound from before.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys mirror the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being fetched, if any.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the track info.
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY =
                        v.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(
                "TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription",
                trackInfoDescription);

        // Save the Refresh menu option progress indicator.
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                refreshProgressShown);

        // Save the Refresh menu option state.
        savedInstanceState.putBoolean(
                "NeedRefreshAction", refreshActionNeeded);

        // Save the playlistExpandable flag.
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    private SharedPreferences getPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE. It is a separate file from getPreferences(MODE_PRIVATE), which
        // keeps the list position.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingPlaylist()
    {
        // Compares lists with Playlist.isSameAs, so the service may hold a different object of the
        // same list and still count.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Receiver for broadcast Intent from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {
            String intentAction = receivedIntent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    // Receiver for broadcast Intent from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {
            String intentAction = receivedIntent.getAction();

            boolean playNewList = false;

            // playNewList is computed before playlist is replaced, so it compares the service's
            // list with our previous list. Example: the service holds the copy loaded last time,
            // so the new copy is handed over.
            if ("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Hand the new list to the service if the service has no list
                // or is playing the same list.
                playNewList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists get the stored repeat mode (OFF when none is stored) and the shuffle
                // mode from getPlaylistMode, whatever was saved with them.
                String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // valueOf throws for a stored name that matches no repeat mode; the names come
                // from setRepeatMode.
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new list and update our playlist view.
                Playlist list = Radio249186_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    // Apply the repeat and shuffle modes to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new list before
                    // it is shown and saved.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // Save the list back to its file.
                    savePlaylist();

                    if (playNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // As in onServiceConnected, a service paused on our list gets the time
                    // blinking.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No saved playlist could be loaded, so expand it instead.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Hand the new list to the service if the service has no list
                // or is playing the same list.
                playNewList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new list and update our playlist view.
                Playlist list = Radio249186_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    // Apply the repeat and shuffle modes to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (playNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio249186.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // Stop the refresh animation if expanding the playlist failed.
                String message =
                        receivedIntent.getStringExtra(
                                "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING stops
                    // the progress.
                    switch (PlaylistStatus.valueOf(message))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for broadcast Intent from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {
        }
    }

    // Receiver for broadcast Intent from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Called (on the Main thread) when audio service state changes.
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {
            String intentAction = receivedIntent.getAction();
            // Broadcasts are ignored unless the service holds our list.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // Update the UI.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(
                                receivedIntent.getStringExtra(
                                        "com.seltetra.radios.de.elsalvador.extra.STATE"));
                receivedIntent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (playbackState)
                {
                    // Playing refreshes the UI, which also starts the once-a-second progress
                    // updates, shows pause and stops the blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // Reset the progress and make sure the time counter is not blinking.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear any track title text other than the "no track" text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    // Preparing shows the now-playing text and the pause button at 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressSeekBar != null)
                        {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Get the list adapter. If it's not null, update its playback state controls.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Cache states follow each state change, so the row marking the playing or paused
                // track is updated.
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (progressSeekBar == null)
                {
                    progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Retrieve the new position from intent and update UI
                if (progressSeekBar != null)
                {
                    // The position extra defaults to 0 and drives both the seek bar and the time
                    // text.
                    int currentPosition =
                            receivedIntent.getIntExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else
                {
                    // Update the time label only (progress bar missing)
                    int currentPosition =
                            receivedIntent.getIntExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Update the text in the track title view.
                String displayText = receivedIntent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A non-empty one is blanked while the
                // service is stopped and the title shows anything but no_track. Example: stopped
                // with title "Song A", new text "Song B" gives an empty title.
                if (displayText != null && displayText.length() != 0)
                {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        displayText = "";
                    }
                } else
                {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(intentAction))
            {
                // Show the error message in the track title.
                String errorMessage = receivedIntent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Update progress indicator
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every 1000 ms while the service plays, through the seek bar or,
            // without one, the time view; once playing stops it is not posted again. A position of
            // -1 shows 0:00, and the seek bar clamps -1 into its range.
            if (audioService != null)
            {
                if (progressSeekBar != null)
                {
                    int d = audioService.getPosition();
                    if (d != -1)
                    {
                        progressSeekBar.setProgress(d);
                        setCurrentTimeText(TimeFormatter.format(d));
                    }
                    else
                    {
                        progressSeekBar.setProgress(d);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressSeekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int d = audioService.getPosition();
                    if (d != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(d));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this,
                                1000);
                    }
                }
            }
        }
    };

    // Brings the cache states of the playlist's items up to date.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; every read of the activity's state goes through it from the
         * background thread.
         */
        Radio249186 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Records whether any cache state was changed, so onPostExecute redraws only then.
            boolean modifiedCache = false;
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (list != null && cache != null)
            {
                // Storage and network are checked once per run, not per item.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean queueEnabled = NetworkState.isAvailable();
                int item_count = 0;
                AudioService service = activity.audioService;
                if (service != null)
                {
                    boolean samePlaylist =
                            list.isSameAs(service.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // service's item for the comparison below.
                    AudioItem serviceItem =
                            samePlaylist ?
                                    service.getCurrentItem() :
                                    AudioItem.empty();
                    item_count = list.size();
                    for (int i = 0; i < item_count; i++)
                    {
                        // Checked per item so a cancelled run stops before touching more entries.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uriString = item.uri;
                        boolean audioItemMatch = item.isSameAs(serviceItem);
                        if (cache.contains(uriString))
                        {
                            CacheItem cacheItem = cache.getItem(uriString);
                            // A cached entry whose storage is not mounted or whose file is gone
                            // loses its downloaded flag.
                            if (cacheItem.cached)
                            {
                                // Clear the downloaded flag if the cached file is unavailable.
                                if (!storageMounted ||
                                        !activity.isCachedFile(cacheItem.fileName))
                                {
                                    cache.setDownloaded(uriString, false);
                                    modifiedCache = true;
                                }
                            } else
                            {
                                // A DOWNLOADED state without the downloaded flag is repaired. The
                                // flag is set when storage is mounted and the file exists;
                                // otherwise the state goes back to NONE.
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted &&
                                            activity.isCachedFile(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uriString, true);
                                    } else
                                    {
                                        cache.setState(uriString,
                                         CacheItem.CacheState.NONE);
                                    }
                                    modifiedCache = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Start queued downloads, and mark items that are no
                            // longer being played as stopped.
                            if (queueEnabled && cacheState ==
                                    CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cache.download(uriString);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!samePlaylist || !audioItemMatch)
                                {
                                    cache.setState(uriString,
                                     CacheItem.CacheState.STOPPED);
                                    modifiedCache = true;
                                }
                            }
                        }
                        // The service's current track gets PLAYING, STREAMING or PAUSED on each
                        // run, and counts as a change each time.
                        if (samePlaylist && audioItemMatch)
                        {
                            // Update the state of the item the service is playing.
                            if (service.isPlaying())
                            {
                                cache.setState(uriString,
                                 service.isStreaming() ?
                                 CacheItem.CacheState.STREAMING :
                                 CacheItem.CacheState.PLAYING);
                                modifiedCache = true;
                            } else if (service.isPaused())
                            {
                                cache.setState(uriString,
                                 CacheItem.CacheState.PAUSED);
                                modifiedCache = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the downloaded flags are checked against the files.
                    item_count = list.size();
                    for (int i = 0; i < item_count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uriString = item.uri;
                        if (cache.contains(uriString))
                        {
                            CacheItem cacheItem = cache.getItem(uriString);
                            if (cacheItem.cached)
                            {
                                // Clear the downloaded flag if the cached file is unavailable.
                                if (!storageMounted ||
                                        !activity.isCachedFile(cacheItem.fileName))
                                {
                                    cache.setDownloaded(uriString, false);
                                    modifiedCache = true;
                                }
                            } else
                            {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted &&
                                            activity.isCachedFile(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uriString, true);
                                    } else
                                    {
                                        cache.setState(uriString,
                                         CacheItem.CacheState.NONE);
                                    }
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The Boolean reaches onPostExecute on the main thread.
            return new Boolean(modifiedCache);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modifiedCache = (Boolean) result;
            // If the cache states changed and the task wasn't cancelled,
            // refresh the playlist view.
            if (!isCancelled() && modifiedCache &&
                    activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
