/*
 * Shows one radio station's playlist in a RecyclerView and runs playback through a bound
 * AudioService, while a bound AudioCacheService tracks the cache state of each row. The playlist
 * is built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio83033_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback commands go out as intents started on the service, and state,
 * position and now-playing changes come back through AudioServiceReceiver to update the title,
 * time text, seek bar and play/pause buttons. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcasts are handled only
 * between those two calls. Shuffle and repeat modes are kept in shared preferences and applied
 * again to each newly loaded list, and the row context menu can set sounds after permission
 * checks, share, show track info or manage cached downloads.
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
 * The adapter gets this activity as its click listener, item click listener and context menu
 * listener together, because updateAdapter passes this for all three roles.
 */
public class Radio83033 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

    /**
     * -1 means no station is chosen yet; onCreate replaces it with the default index from
     * StationNames, and both share paths use it for their station-name fallback text.
     */
    int stationId = -1;
    /**
     * Read again in each onStart from PodcastPreferences, so a change made while the activity was
     * stopped takes effect on return.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Registered on the local broadcast manager in onStart for five actions and removed in onStop;
     * LocalBroadcastManager delivers on the main thread, so touching views here needs no posting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts that are not about our playlist
            if (!isPlayingThisPlaylist()) {
                // This also drops every broadcast until the service is bound and a playlist
                // exists, because isPlayingThisPlaylist is false while audioService or playlist is
                // null.
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; a missing
                // extra or an unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the display to 0:00 and shows the pause button at once,
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker may have left the time view invisible mid-cycle, so after
                        // stopping it the view is forced visible; the same pairing recurs for
                        // Playing, Stopped and onStop.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // duration may be unknown
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi also posts progressRunnable, so the time text starts
                    // ticking every second from here.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the blink timer toggles the time view's visibility, making the
                    // frozen time flash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before resetting it to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // update highlights
                final RecyclerView recyclerView = Radio83033.this.recyclerView;
                // Redrawing every row refreshes which row is highlighted as the current one after
                // any state change.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                // A new cache sync moves the current row's cache state to PLAYING, STREAMING,
                // PAUSED or STOPPED to match the service.
                updateCacheState();
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the bar and the formatted time
                    // text, so they stay in step.
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    // Without a seek bar in the layout only the time text follows the position.
                    final int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder rather than a blank
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // An error text replaces the title line; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set and error results that SetRingtoneService reports.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The manager hands the list over through its static getCurrentPlaylist slot, not through the
     * intent, so each branch reads that slot after the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // we must handle both a LOAD and an EXPAND
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if we are playing this list
                boolean isSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // A loaded list starts with the stored repeat mode (OFF when none is stored) and
                // keeps the shuffle mode from resolveShuffleMode.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                // A stored name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode oldRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = resolveShuffleMode();

                // Null here means the manager holds no list, and the current playlist is kept
                // unchanged.
                Playlist loaded = Radio83033_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    // The field is replaced before syncing so the helpers below all work on the
                    // loaded list.
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncServicePlaylist carries the service's current track and playback state
                    // over to the loaded copy before the service receives it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is written straight back, which also puts it in the
                    // manager's static slot.
                    savePlaylist();

                    // isSetPlaylist was computed against the previous list, so the service takes
                    // the new one only if it had no list or had this same list.
                    if (isSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused session of this list restarts the blinker, which a newly loaded
                    // list would otherwise leave steady.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if we are playing this list
                boolean isSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The stored repeat and shuffle modes are applied the same way as after a load.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode oldRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = resolveShuffleMode();

                Playlist expanded = Radio83033_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // No savePlaylist here: expandPlaylist asks the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (isSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager slot is empty, so a failed handover does
                // not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS key uses a prefix without the activity name, unlike the broadcast
                // actions; an unknown status name makes valueOf throw.
                String stringStatus = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only the expansion error stops the spinner, since refreshing is what
                        // started it.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private String getAnalyticsEvent() {
        // Lower-casing "Radio" gives the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers all receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83033_activity_title);

        // The stub becomes the radio_controls layout; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation so views that come from the stub layout can be
        // found.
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

        // audio_main must contain this recycler; later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced when unset, so a value already in the field is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the track info dialog was showing or a lookup was pending; it decides whether
        // a saved playlist may be reused below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Each key read here matches one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is applied straight away so the controls show it before any
            // service broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on first creation; a restored activity keeps the field's
        // default -1, meaning no track to start.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onServiceConnected and updateAdapter start track 0 only while this flag is true.
        autoPlayPending = false;
        // When the manager is not already busy, the list is either requested from the manager or
        // built here.
        if (!Radio83033_PlaylistManager.isLoading(this)) {
            // Whether the list must be expanded is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83033_track_types, R.array.Radio83033_track_files);
            if (playlistExpandable) {
                // this list must be expanded
                needRefreshAction = true;

                // a recent saved playlist (less than one day old) is used unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays under
                // the same name expandPlaylist uses, so both ways give the same list identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio83033/radio_playlist_416339_432666_83033";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio83033_track_files,
                        R.array.Radio83033_track_titles, R.array.Radio83033_track_descriptions,
                        R.array.Radio83033_track_types);
                // Repeat starts OFF on this path; only lists arriving through
                // PlaylistManagerReceiver get the stored repeat mode.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is also the owner in expandPlaylist, so both ways of building
                // this list name this activity for the now-playing notification.
                resourceBuilder.ownerClassName = getClass().getName();
                // The adapter is created or updated as soon as the list exists, which also starts
                // a cache sync.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is already working, a restored activity keeps its saved flags, and
            // only a fresh start recomputes them from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio83033_track_types, R.array.Radio83033_track_files);
            }
            // If the work is an expansion, the spinner is shown again, or deferred until the menu
            // exists.
            if (Radio83033_PlaylistManager.isExpanding(this)) {
                // still loading
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means the swatch gave no color, so the controls background is left unchanged.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        // The title text color from the swatch tints the buttons and texts, and -1 falls back to
        // the theme.
        applyToolbarColor(titleTextColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the pending types set by setRingtoneWithPermission,
        // standing for ringtone, notification and alarm sounds.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, which counts as a denial
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every result, granted, denied or passed to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the text for the listening_to string. Title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". The uri is appended after a space when the item shows its uri. With
     * no title only the uri is used. A null item, or one with neither title nor uri, gives an
     * empty text.
     */
    private String buildListeningText(AudioItem currentTrack) {
        String listeningText = "";
        if (currentTrack != null) {
            if (currentTrack.title != null && currentTrack.title.length() > 0) {
                listeningText = currentTrack.title;
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts appear: album "A" with year "1999" gives "(A, 1999)", and
                // artist "B" alone gives "(B)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // This uri append happens only inside the title branch.
                if (currentTrack.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += currentTrack.uri;
                }
            }
            else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                listeningText = currentTrack.uri;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back to the station name.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : listeningText;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no special write-settings grant exists, so the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
        // ringtone item and blocks setting a ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshMenuItem() {
        boolean needProgress = true;
        // Without the menu item yet, progressWhenReady records the request and onCreateOptionsMenu
        // replays it once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing progressWhenReady keeps a later menu creation from starting the spinner
            // again.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Nothing is updated unless the service is bound and holds this same list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the cached view was cleared, as
                // onStop and playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // -1 means the position is not known yet, shown as 0:00.
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps repeated calls from queuing a second copy of
                    // the ticker on this view.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this list; if another list
        // plays, this screen shows play.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible whenever both views exist.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is asked with the style name "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to hold the recycler, the music_controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts a running lookup thread, and the pending item and service
        // reference are then dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each time the screen leaves the foreground, the scroll position, playback state and
        // current index are written to preferences.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container once delayed ad loading fires.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent when no lookup is pending, so onCreate reads null and does not treat a lookup as
        // running.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // scroll has to be taken from the view, not the dialog
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The field is updated too, so a dialog prepared again in this instance scrolls to
                // the same place.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the spinner and refresh flags lets a recreated activity restore its menu without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-fetched after a restart; a resource-built list stays as it
        // is.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio83033_PlaylistManager.readStatus(this);
            // An EXPANDED status leads to a fresh expansion, while a SAVED one reuses the saved
            // file if it is recent enough.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // use a saved playlist that is less than one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;  // anti-reentrancy
            // The START action carries player type 3, the value this activity uses in all its
            // playback intents and service settings.
            final Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; serviceBound is only set in
            // onServiceConnected.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // bindService returns false when binding fails, leaving cacheBound false so the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has cleared it, so none is
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service reference kept from an earlier connection; a new
        // connection refreshes them again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // and an expansion saves its own result.
        if (playlistExpandable && !Radio83033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields from a background thread, so it is stopped
        // along with the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is unbound here too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is dropped here, while audioService keeps its value until
            // onDestroy.
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // views are looked up again when needed
        trackTitleView = null;
        seekBar = null;

        // The spinner and its deferred flag are cleared, so the menu shows no refresh progress
        // after a restart.
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as a toolbar action with the
        // share icon.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; keeping its reference lets
        // updateRefreshMenuItem and stopRefreshAnimation run the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (progressWhenReady) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action rather than a direct call,
                    // like the other playback controls.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String listeningText = "";

                // While the service has a track, its now-playing text is preferred to the playlist
                // row.
                final boolean isAnythingPlaying = (audioService != null && audioService.hasTrack());
                if (isAnythingPlaying) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The placeholder is never shared; with "Song A" and a shareable uri the text
                    // is listening_to("Song A") followed by a space and the uri.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // build from song list
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {  // if we still don't have an item name, at least use the station name
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                // The send intent starts directly with plain text; the system picks the target
                // app.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_on:
                // handled stays false for shuffle items, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are consumed only when a playlist exists; otherwise they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expanded list replaces the
                // adapter contents.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
        }

        // Items not consumed here go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and starts at its current index, or 0 without a
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When this list is playing, previous goes through the service; otherwise only the
            // local current index moves and the rows are redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode first, so it flips the mode the user last chose.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK; the
            // cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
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

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Each item's group id names the action and its item id is the row position, which
        // onContextItemSelected decodes; group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone item also needs telephony, since startSetRingtone refuses ringtones
                // without it.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        final int id = item.getItemId();
        // The item id carries the row position; -1 marks an item that belongs to some other menu.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(id);
                        if (target != null) {
                            target.type.isLiveStream();
                            // showDialog(3) opens the progress dialog, and onPrepareDialog starts
                            // the lookup for pendingTrack.
                            pendingTrack = target;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // The group id doubles as the request code; without the write-settings
                        // grant the user is sent to system settings first, and onActivityResult
                        // resumes from the stored pending values.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        final Playlist playlist = this.playlist;
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                // The share text is built for the pressed row, not for the playing
                                // track.
                                String listeningText = buildListeningText(currentItem);
                                // buildListeningText gives an empty text for an item with neither
                                // title nor uri.
                                if (listeningText.length() == 0) {  // if we still don't have an item name, at least use the station name
                                    listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 11 to 19 act on the cache and playback of the item at the given position;
                // 13 cancels its download.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem target = playlist.getItem(id);
                        if (target != null) {
                            audioCacheService.cancelDownload(target.uri);
                        }
                    }
                    break;

                case 11:
                    // start playback, then cache while playing
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(id);
                        if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator so two
                            // of them with matching intents are not merged into one.
                            int alarmRequestCode = IdGenerator.next();
                            Playlist tempPlaylist = playlist;
                            String tempTitle = target.title;
                            Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (tempPlaylist != null) {
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", tempPlaylist.id);
                            }
                            // The prefix and the load intent travel with the play intent so the
                            // service can reload this list when it is started this way.
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83033_PlaylistManager.getPrefsKeyPrefix());
                            if (tempTitle != null && !tempTitle.isEmpty()) {
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", tempTitle);
                            }

                            Intent loadActivityIntent = Radio83033_PlaylistManager.buildLoadIntent(this, "Radio83033_playlist.json");
                            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadActivityIntent, 0));

                            PendingIntent startPendingIntent = PendingIntent.getService(this, alarmRequestCode, startIntent, 0);
                            if (startPendingIntent != null) {
                                // With the cache service bound the download is asked for directly;
                                // otherwise the cache service is started with the same uri,
                                // autoplay flag and play intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(target.uri, false, true, startPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", target.uri);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // just download
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(id);
                        // Only downloadable items that are not live streams are downloaded.
                        if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(target.uri);
                            }
                            else {
                                intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", target.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(id);
                        if (target != null) {
                            if (audioCacheService != null) {
                                // The cached copy is deleted through the bound service when there
                                // is one, else through a DELETE intent.
                                audioCacheService.delete(target.uri);
                            }
                            else {
                                intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", target.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    // if this is the current item, stop the audio playback
                    // otherwise, lower its priority in the cache
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // The item counts as current only when the service holds this list and
                        // this row is its current index.
                        boolean isSetCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isSetCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                // this item is now the lowest priority
                                audioCacheService.setCount(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            // this item is now the lowest priority
                            audioCacheService.setCount(playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop and pause act only on the current row of the list the service is
                    // playing; other rows fall through to the shared return.
                    if (audioService != null && playlist != null) {
                        boolean isSetCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isSetCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSetCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isSetCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both start the row exactly as a tap on it does.
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above consumes the item, even when its conditions were not met.
            return true;
        }
        // else this is not one of our items

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // shown again after recreation.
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one; with no task running the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set, which showStreamMetadata
            // does before showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text together only when its value is
                // non-empty; otherwise all three are hidden.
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
                }
                else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the new text has
                            // a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream is fetched only when its uri is not the last one that returned no
                // metadata; that uri gets an empty info dialog without a fetch.
                if (track.type.isLiveStream()) {
                    if (isNewUri(track.uri)) {
                        pendingTrack = track;
                        // The loader built from this activity and the track receives the result.
                        StreamInfoTask metadataTask = new StreamInfoTask(new Radio83033TrackInfoLoader(this, track));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showStreamMetadata(track, TrackInfo2.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoCallback tagListener = new Radio83033TrackInfoCallback(this, track);
                // Asset tracks are read from the app's assets; the rest are fetched from their
                // uri.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened the lookup state is cleared and a refresh
                        // is posted for this track.
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio83033TrackInfoRefresh(this, track));
                        }
                        return;
                    }
                }
                // Remote tracks are read from their uri in the background, and the tag listener
                // receives the result.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track the progress dialog is removed and the failure shown.
            if (handler != null) {
                handler.post(new Radio83033ErrorToast(this));
            }
        }
    }

    /**
     * The seek bar and title view are nulled in onStop and looked up again on use.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Mirrors the title line even when no view exists, so it can be saved and restored.
     */
    String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; null when no lookup is pending.
     */
    AudioItem pendingTrack;

    boolean showingTrackInfo;
    /**
     * Together with pendingRingtoneType, holds the row and request code across permission prompts;
     * -1 means none is pending.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty; isNewUri compares against it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging; // set to true in onRetainCustomNonConfigurationInstance()
    private LocalBroadcastManager localBroadcastManager;    // for local broadcasts
    private CacheSession cacheConnector;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private Toast toast = null;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the rows; after binding it may be the same object the service holds.
     */
    private Playlist playlist;
    /**
     * Row to start once the service connects; -1 means none.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null when the menu has no refresh item or is not created yet.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service object, so calls are made on it
            // directly.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service takes this list; a service holding the same list makes this
            // activity adopt the service's object, so both share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // take playlist from activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    // The adapter is pointed at the adopted object too, so rows show the service's
                    // current track.
                    playlist = audioPlaylist;   // use the service's copy of the same list
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(audioPlaylist);
                    }
                }

                // A requested track takes priority over the track-0 autoplay, and both requests
                // are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };

    AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // Entries are merged from audio_cache.dat before this activity's own cache file is
            // set, then a sync updates the rows.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83033_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            audioCacheService = null;

            // Both cache references are dropped when the connection is lost.
            cacheConnector = null;
        }
    };

    /**
     * Runs on a background thread reading the activity's playlist and service fields, checks for
     * cancellation before each item, and returns whether any cache entry changed so onPostExecute
     * can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheState before execute, since doInBackground reads the activity through
         * it.
         */
        Radio83033 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist playlist = radio.playlist;
            final AudioCacheService cache = radio.audioCacheService;
            final AudioService audioService = radio.audioService;
            if (playlist != null && cache != null) {
                // True while external storage is mounted, which is where cached files are checked.
                final boolean wifiConnected = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only while NetworkState reports a network.
                final boolean mobileConnected = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean isSetCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // When the service plays another list the empty item matches no row, so no row
                    // is treated as current.
                    final AudioItem currentItem = (isSetCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean isSetCurrentItem = playlistItem.isSameAs(currentItem);

                        // Only items the cache already knows are checked; others keep no cache
                        // state.
                        if (cache.contains(uri)) {
                            CacheItem item = cache.getItem(uri);
                            if (item.cached) {
                                // A ready entry stays ready only while storage is mounted, with a
                                // non-empty file name whose cached file exists.
                                boolean isReadyContinued = wifiConnected && (cache != null && item.fileName != null && item.fileName.length() > 0 && new File(cache.getFilePath(item.fileName)).exists());
                                if (!isReadyContinued) {
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReadyContinued = wifiConnected && (cache != null && item.fileName != null && item.fileName.length() > 0 && new File(cache.getFilePath(item.fileName)).exists());
                                if (isReadyContinued) {
                                    cache.setDownloaded(uri, true);
                                }
                                else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state read here comes from the entry fetched before the updates
                            // above.
                            CacheItem.CacheState cacheState = item.state;
                            if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    cache.download(playlistItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSetCurrentPlaylist || !isSetCurrentItem)) {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (isSetCurrentPlaylist && isSetCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the files are checked; playback states are left
                    // alone.
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (cache.contains(uri)) {
                            CacheItem item = cache.getItem(uri);
                            if (item.cached) {
                                boolean isReadyContinued = wifiConnected && (cache != null && item.fileName != null && item.fileName.length() > 0 && new File(cache.getFilePath(item.fileName)).exists());
                                if (!isReadyContinued) {
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReadyContinued = wifiConnected && (cache != null && item.fileName != null && item.fileName.length() > 0 && new File(cache.getFilePath(item.fileName)).exists());
                                if (isReadyContinued) {
                                    cache.setDownloaded(uri, true);
                                }
                                else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            // A cancelled or unchanged run does not redraw the rows.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored first, so it survives even when the title view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void applyToolbarColor(int color) {
        // -1 takes the text color from the toolbar theme; if no theme is set, the previous
        // textColor is kept.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }

        tintColor = textColor;
        // The tint uses the theme's accent color when a theme exists, else the text color.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            // SRC_IN recolors the button images with the text color while keeping their shapes.
            imagePlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePaused = (ImageView) findViewById(R.id.pause);
        if (imagePaused != null) {
            imagePaused.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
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
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void startSetRingtone(int position, int type) {
        final String storageState = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and telephony for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, its folder and the type are sent to SetRingtoneService, and
                        // its result broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // Stored first so a permission callback can resume with the same row and type.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        // writing the ringtone file needs WRITE_EXTERNAL_STORAGE
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises a rationale, the request waits for the user's OK and
                // uses the stored type as its request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83033.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    // Any button other than OK clears the pending request, like
                                    // cancelling the dialog.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Without a rationale the request goes straight out; onRequestPermissionsResult
            // continues it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With storage permission granted, request codes 1, 2 and 3 map straight to the three
        // sound types.
        switch (requestCode) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        // The pending row and type are stored so onActivityResult can continue after the settings
        // screen returns.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                // Request code 50 is the value onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If the grant was given and a request is pending, the flow resumes at the storage
            // permission step; if not, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                // permission was not granted
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast object is reused, so a new message replaces the shown text instead of
            // queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewUri(String uri) {
        // A null uri is never new; a uri equal to lastBadHtml is not new either, so its metadata
        // is not fetched again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the running task, so only the newest sync updates the
            // rows.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    static void resetTrackInfo(Radio83033 radio) {
        // Forget the info task
        radio.trackInfoTask = null;
    }

    static void refreshTrackInfoPanel(Radio83033 radio) {
        // No lookup is pending any more
        radio.pendingTrack = null;
    }

    static void updateTrackInfoViews(Radio83033 radio) {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        radio.trackInfoScrollY = 0;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis limits how old a saved file may be to be reused; 0 is passed when track
        // info is showing or being restored.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.LOAD", null,
                this, Radio83033_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83033_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83033_PlaylistManager.class);
        // The manager's static slot is seeded with a list carrying only the name, source, modes
        // and owner before the resource ids are sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio83033/radio_playlist_416339_432666_83033";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio83033_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83033_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83033_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83033_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83033_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83033_playlist.json");
        // The manager is asked to save the result, which is why the EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or defers it until the menu exists.
        updateRefreshMenuItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83033.PlaylistManager.action.SAVE", null,
                this, Radio83033_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83033_playlist.json");
        // The playlist travels through the manager's static slot, not through the intent.
        Radio83033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new list, so rows keep their
        // listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83033));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved first visible row from savePlaybackState restores the scroll, with 0 when
            // none is saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSetPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isPreparing() or (isPaused() and not
                // this list).
                if (audioService.isPreparing() || audioService.isPaused() && !isSetPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSetPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSetPlaylist) {
                    playTrack(0);
                }
            }
            // Reached on both branches once the service is bound, clearing the pending autoplay.
            autoPlayPending = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when playback cannot start, so the highlight follows the tap.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and the service is
        // bound.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updatePlaybackUi read the new title from the service.
            trackTitleView = null;
            // After an unexpected disconnect the play intent is reused to bind again, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a list in the service the new list is handed over as it is.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (oldPlaylist != newPlaylist) {
                    // A different list is left alone, and the service keeps what it plays.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is searched in the new list, first by item, then by uri.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            oldIndex = newPlaylist.indexOf(currentTrack);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    // For example, if the playing item was at index 2 and sits at 4 in the new
                    // list, the new list's current index becomes 4; -1 or an invalid index leaves
                    // it as it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    void showStreamMetadata(final AudioItem item, final TrackInfo2 metadata) {
        // Cleared at once so a cancel on the progress dialog finds no task to stop.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The dialog work is posted to the handler because the result may arrive on another
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result for a live stream records its uri, so the next request for
                    // it skips the fetch.
                    if (isNewUri(item.uri) && item.type.isLiveStream()
                            && (metadata == null || metadata == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio X" and song "Song", the title is "Radio X", a blank line,
            // then "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The stream text has five lines: online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so their sections are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The mode is set on both the activity's list and the service's list, since they may
            // be different objects.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // PLAYLIST_MODE is read back by resolveShuffleMode; commit writes synchronously
                // before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat goes through the service's setter, and REPEAT_MODE is read back when a list
            // is loaded or expanded.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Both shuffle and repeat modes are kept in this one preferences file.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored mode wins; otherwise the playlist's, then the service's, then SEQUENTIAL; a
        // stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, and it is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state name and current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Identity is decided by isSameAs, not by object reference, so a reloaded copy of the same
        // list still matches.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the time view and flips blinkVisible, so the time
                // flashes while paused.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTimeText(String formatted) {
        // The view is cached after its first lookup; onStop does not clear this one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formatted);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // the position is -1 while it is not available
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The ticker posts itself again every 1000 ms only while playing, on the seek
                    // bar if there is one, else on the time view, and stops once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
