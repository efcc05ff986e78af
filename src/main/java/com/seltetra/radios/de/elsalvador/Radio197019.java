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
 * Radio station screen: shows the station list in a RecyclerView, drives playback through a bound
 * AudioService, gets the playlist either from resources or from Radio197019_PlaylistManager, and
 * offers track info, share and set-as-sound actions.
 */
public class Radio197019 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // dialogs
    private static final int INFO_TRACK = 2;

    // progress dialogs
    private static final int DIALOG_PROGRESS_TRACKINFO = 3;

    // permission request codes
    private final static int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes also serve as permission request codes, so they must differ from 50 and from any
     * codes the base class handles in onRequestPermissionsResult.
     */
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;

    // misc.
    private static AndromoActivity.ActivityChecker helper = new AndromoActivity.ActivityChecker();
    /**
     * -1 in either field means no request is pending. Both survive a trip to the settings screen
     * or the permission dialog and are reset after every outcome, whether granted, refused or
     * cancelled.
     */
    private int permissionRequestCode = -1;
	private int pendingPermissionIndex = -1;
    /**
     * serviceBinding is set before bindService and serviceBound only in onServiceConnected;
     * checking both in onStart keeps a second bind from being issued while the first is still
     * connecting.
     */
    private boolean serviceBinding = false, serviceBound = false, cacheBound;
	/**
	 * Only cleared in onDestroy, not on unbind, so between onStop and the next onServiceConnected
	 * it still points at the service from the previous connection.
	 */
	private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheSession cacheStatusListener;
    private Toast toast = null;
    /**
     * -1 means unset. The value comes from StationNames.getDefaultIndex and is passed back to
     * StationNames.getName to build the share text.
     */
    int stationId = -1;
    private int toolbarColor, toolbarTextColor = -536870913, toolbarAccentColor = -536870913;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    /**
     * progressPending records a refresh spinner requested before the options menu existed;
     * onCreateOptionsMenu replays it. These flags and needRefreshAction are saved in the instance
     * state.
     */
    private boolean needRefreshAction, progressPending, retainedInstance;
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    /**
     * -1 means no track to auto-play; it is set from the AutoPlayTrack intent extra and cleared
     * once used.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst, playlistExpandable;
    private MenuItem refreshMenuItem;
    private String statusText;

    // which player to use
    private PlayerType playerType = PlayerType.STREAM;

    // the display rotation when the activity was created
    private int displayRotation = -1;

    // the Playlist
    private Playlist playlist;

    // the RecyclerView
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    // returns the analytics window title
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio197019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    // called to check if the custom window color should be automatically handled
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // called to create the ContentView
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // convenience method for dialog box
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // The same click listener is passed twice, so callers must switch on which and treat every
        // value other than BUTTON_POSITIVE as a refusal that clears the pending request.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    // the toolbar is shown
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

    // name of the analytics event category
    private static String analyticsEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // let the base class do all the hard work
        super.onCreate(savedInstanceState);

        // allocate a local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio197019_activity_title);

        // inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The play, pause and stop buttons live in radio_controls, so they can only be found after
        // this stub is inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id set in
            // radio_controls instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Lookups stay null-tolerant because the controls layout may have no such button; every
        // later use checks for null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // get the RecyclerView
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if RecyclerView size will not change
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Only filled in once, so a value already set is kept.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean trackInfoPending = false;

        // restore state
        if (savedInstanceState != null) {

            // showingTrackInfo reopens the info dialog contents after recreation; the local copy
            // also sets the playlist age limit below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info read was cut off by recreation counts as showing info, so the
            // playlist is loaded with a zero age limit too.
            if (pendingTrack != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title without waiting for the service.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the intent (could be from the notification)
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The notification can ask for a track index to start playing once the service
            // connects or the list is built.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // do not start playing automatically
        autoPlayFirst = false;

        // build the playlist
        if (!Radio197019_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded or expanded by the playlist manager service; the
            // others are built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio197019_track_types, R.array.Radio197019_track_files);

            // The load uses a 0 ms age limit while track info is showing or being restored,
            // otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
            if (playlistExpandable) {
                // this is an expandable playlist, so listen for save and expand events
                needRefreshAction = true;

                // and trigger a playlist load
                startPlaylistLoad(trackInfoPending || showingTrackInfo ? 0 : 86400000);
            } else {
                // Uses the same path and id as expandPlaylist, so both paths produce playlists
                // with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio197019/radio_playlist_416339_432666_197019";

                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio197019_track_files, R.array.Radio197019_track_titles, R.array.Radio197019_track_descriptions, R.array.Radio197019_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name makes this activity the playlist's owner, which the now-playing
                // notification opens.
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        } else {

            // On recreation these flags come from the saved state; they are only recomputed on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio197019_track_types, R.array.Radio197019_track_files);
                needRefreshAction = playlistExpandable;
            }

            // the playlist manager is still loading, so show that we're busy
            if (Radio197019_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // allocate keyboard keys to the media stream (i.e., media volume will apply)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad into the content ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        //apply the default toolbar theme
        applyToolbarTheme(-1);
    }


    private boolean hasTelephony()
    {
        // determine if this device has telephony
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option stays
        // available in that case.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which only
        // reaches this activity between onStart and onStop.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.action.LOAD", null, this, Radio197019_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197019_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private void showRefreshProgress()
    {
        // Before the options menu exists there is no item to animate, so the request is kept in
        // progressPending and replayed in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even with no menu item, so a menu created later does not start a spinner that is
        // no longer wanted.
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // add the share item based on the share setting
        if (shareMenuEnabled) {
            // get the share menu item
            MenuItem item = menu.findItem(R.id.share);

            // override the Show as Action item
            if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // With sharing off the item is removed from the inflated menu rather than hidden.
            menu.removeItem(R.id.share);
        }

        // if there is no refresh menu item, remove it
        if (needRefreshAction) {
            // save the refresh menu item so we can add/remove a progress action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu was created.
            if (progressPending) showRefreshProgress();
        } else {
            // Without a refresh action no reference is kept, so show/hideRefreshProgress become
            // no-ops apart from the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the item is not handled here and goes on to the base class.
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

            case R.id.share: {
                // Order of fallbacks: the service's now-playing text plus the track's shareable
                // uri, then text built from this playlist's current track, then the station name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    // With nowPlaying "Song A" and a shareable uri U, the message becomes the
                    // listening_to text for "Song A", a space, then U.
                    if (track != null && track.hasShareableUri()) {
                        if (message.length() > 0) message = message + " ";
                        message = message + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Still empty means neither the service nor the playlist gave anything to share.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // create the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;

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

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // convenience function to set the track title
    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so the title is saved in the instance state and
        // restored on recreation.
        statusText = title;

        // try to find trackTitleView
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        // if we found it, set it
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    // convenience function to set the time text view
    private void setTimeText(String text)
    {
        // try to find timeCurrentView
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);

        // if we found it, set it
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    // convenience function to format a playback position
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    // whether the cache state is tracked by this activity
    private static boolean isCachingEnabled()
    {
        return false;
    }

    // whether the playback time is shown
    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    // whether the seek bar is used
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    // whether the now playing text is shown
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    // convenience function to get the current repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPreferences2().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    // convenience function to get the current shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        // the saved mode comes first
        String savedMode = getPreferences2().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // try to get the shuffle mode from the playlist
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else {
                // try to get the shuffle mode from the service playlist
                if (audioService != null)
                    return audioService.getShuffleMode();
                else {
                    // default to Sequential -- might not have even loaded a playlist yet
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    // convenience function to set the shuffle mode on the activity and the service
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to the activity's playlist, the service's playlist and the saved
        // preference, so all three agree.
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;

        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        // This file is shared by name, unlike getPreferences, which is private to this activity
        // and holds the list position.
        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    // convenience function to set the repeat mode on the activity and the service
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // set the playlist, service and saved preference
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        // The service is told through setRepeatMode, while the activity's playlist field is set
        // directly.
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getPreferences2();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    // convenience function to get the shared preferences
    private SharedPreferences getPreferences2()
    {
        // All audio screens that use this file name share the same shuffle and repeat modes.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    // convenience function to check if the service is playing this playlist
    private boolean isPlayingThisPlaylist()
    {
        // False while unbound or before a playlist exists, which blocks every UI update driven by
        // the service.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // convenience function to update the play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // only do this if we are the active service and playlist
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // try to find the playButton
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        // if we found it, show/hide as appropriate
        if (playButton != null) {
            // Exactly one of play and pause is visible; pause only when the service is playing
            // this playlist.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // try to find the pauseButton
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        // if we found it, show/hide as appropriate
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // convenience function to update the playback UI
    private void updatePlaybackUi()
    {
        // only do this if we are the active service and playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // if the service has a track, show its media info, otherwise clear it
            if (audioService.hasTrack()) {
                // if we don't have a title already, set it from the audio service
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                // get the current progress
                int progress = audioService.getPosition();

                // set the time
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // start tracking the progress
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Position updates go on from progressRunnable, which reschedules itself every
                    // 1000 ms while the service plays. A pending tick is dropped first.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                // we are not playing, so clear the time
                setTimeText("0:00");
            }

            // update the play/pause buttons based on the service playing state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // convenience function to show a toast
    private void showToast(String text)
    {
        // One Toast is reused, so a new message replaces the one on screen instead of queueing
        // behind it.
        if (text != null && text.length() > 0) {
            // allocate a toast if it isn't already allocated
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // show the toast
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // used to create the View for the track info dialog box
    private View trackInfoView;

    // the TrackInfoTask
    TrackInfoTask trackInfoTask;

    // the track whose info is being retrieved
    AudioItem pendingTrack;

    // the last stream url for which no metadata could be read
    volatile String lastBadHtml;

    /**
     * Dialog ids INFO_TRACK and DIALOG_PROGRESS_TRACKINFO must stay distinct from any ids the base
     * class creates in super.onCreateDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dlg;

        // The info view is inflated once per dialog creation and kept in trackInfoView, so
        // onPrepareDialog and onSaveInstanceState can reach its fields.
        switch (id) {
            case INFO_TRACK: {

                // create the View for this dialog box
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // build a new dialog
                builder = new android.support.v7.app.AlertDialog.Builder(this);

                // populate the dialog
                builder.

                        setTitle(R.string.track_info_dialog_title).

                        setView(trackInfoView).

                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // Clearing the flag on OK or cancel keeps the dialog from being
                                  // restored after the next recreation.
                                  showingTrackInfo = false;
                              }
                          }

                        ).

                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          }
                        );

                // create the dialog
                dlg =  builder.create();
            }
            break;

            case DIALOG_PROGRESS_TRACKINFO: {
                // The indeterminate spinner stays up until showTrackInfo or the cancel handler
                // removes it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // set a handler for when the user cancels the dialog
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a new one through onCreateDialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            // dismiss the progress dialog (if it hasn't been dismissed already)
                            removeDialog(DIALOG_PROGRESS_TRACKINFO);
                        }
                    }
                });

                dlg = progress;
            }
            break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Runs on every showDialog, not only the first. For INFO_TRACK it refills the fields from the
     * trackInfo* strings; for DIALOG_PROGRESS_TRACKINFO it is where the metadata read for
     * pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // let the base class do what it needs to do
        super.onPrepareDialog(id, dialog);

        // init the title and description
        if (id == INFO_TRACK) {
            // only populate the metadata if we have it already
            if (showingTrackInfo && trackInfoView != null) {

                // the title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                // set the track info
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // the artist heading, line and text
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // show/hide the heading, line and text as appropriate
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    // there's no metadata, so clear/hide the artist heading, line and text
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    // set and show the heading, line and text
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                // the album heading, line and text
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                // Same rule as the artist section: a null or empty value hides heading, line and
                // text together.
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                // the year heading, line and text
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                // the shoutcast heading, line and text
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                // the description heading, line, text and scroll view
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog lays out its content;
                        // scrolling earlier would have no height to scroll within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_TRACKINFO) {
            // Copied into a final local so the callbacks keep this track even if pendingTrack
            // changes.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isStream()) {
                    // this is an internet stream, so get the stream metadata
                    if (hasNewHtml(track.uri)) {
                        // pendingTrack stays set while the read runs, so onSaveInstanceState can
                        // save it.
                        pendingTrack = track;

                        // create the task that will get the track info
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio197019AudioLoadListener(this, track));
                        // Kept so the cancel handler and onDestroy can cancel the read.
                        trackInfoTask = streamInfoTask;

                        // execute the task with the stream to process
                        streamInfoTask.execute(new String[]{track.uri});
                        // Returning here keeps the non-stream code below from starting a second
                        // read.
                        return;
                    }

                    // we've already tried and failed to get metadata for this track, so just show the basic info
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                // Non-stream tracks read their metadata from the asset or remote file instead of
                // the stream.
                pendingTrack = track;

                // this isn't an internet stream, so get the appropriate track metadata
                TrackInfoCallback taskCompleted = new Radio197019TrackInfoCallback(this, track);

                // create the correct type of task to get the relevant audio metadata
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(taskCompleted);
                    trackInfoTask = assetInfoTask;

                    try {
                        // form the correct path to the asset
                        String fromUri = track.uri;
                        // Assets are opened relative to the playlist folder when it is non-empty:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path))
                            path += "/" + fromUri;
                        else
                            path = fromUri;

                        // get the metadata asynchronously
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // If the asset can't be opened, the read is abandoned and the basic info
                        // is shown instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        // Posted like the other outcomes so the dialog is shown after the current
                        // prepare call returns.
                        if (handler != null) handler.post(new Radio197019ShowInfoRunnable(this, track));
                    }
                    return;
                }

                // Any other track is read remotely from its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCompleted);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{track.uri});
                return;
            }

            // there's no pending track
            // With no pending track there is nothing to read, so the progress dialog is removed,
            // and a toast says so, once the current showDialog call has finished.
            if (handler != null) handler.post(new Radio197019ErrorRunnable(this));
        }
    }

    // the handler
    private final Handler handler = new Handler();

    // The track info helpers (Radio197019TrackInfoCallback, Radio197019ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        trackInfoTask = null;
    }

    void refreshTrackInfoState()
    {
        pendingTrack = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // convenience function to determine if the given stream differs from the last one without metadata
    private boolean hasNewHtml(String currentHtml)
    {
        // A null uri is never considered new, so streams without a uri are never queried.
        return (currentHtml != null && !currentHtml.equals(lastBadHtml));
    }

    // used to show/hide the blinking time
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible; blinkVisible starts false, so
     * the first tick hides it. Callers that stop the timer set the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           if (timeCurrentView != null) {
                                                               timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                               blinkVisible = !blinkVisible;
                                                           }
                                                       }
                                                   }
    );

    // convenience function to show the track metadata
    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        // we're no longer trying to create the task and no longer have a pending track
        trackInfoTask = null;
        // Cleared at once, not in the posted runnable, so cancel and onDestroy no longer treat the
        // finished read as running.
        pendingTrack = null;

        // show the metadata via the handler
        if (handler != null) handler.post(new Runnable() {
                                              @Override
                                              public void run()
                                              {
                                                  // remove the ‘getting track info’ progress dialog box
                                                  removeDialog(DIALOG_PROGRESS_TRACKINFO);

                                                  String shoutcast = "";

                                                  // update the fields using the metadata
                                                  if (info == null || info == TrackInfo2.empty()) {
                                                      // Null or the empty TrackInfo2 instance (compared by
                                                      // reference) means no metadata: the title is the
                                                      // track title and the shoutcast section stays empty.
                                                      trackInfoTitle = track.title;
                                                  } else {
                                                      // append the stream title to the track name
                                                      String lineSeparator = System.getProperty("line.separator");
                                                      // With title "Radio A" and stream title "Song B"
                                                      // this gives "Radio A", a blank line, then "Song B";
                                                      // an empty stream title leaves just "Radio A".
                                                      trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;

                                                      // since this is a stream, format the shoutcast metadata nicely
                                                      shoutcast =
                                                              getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                                                      getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                                                      getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                                                      getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                                                      getString(R.string.metadata_bitrate, info.bitrate);
                                                  }

                                                  // Five lines: online or offline status, current and
                                                  // unique listeners, peak, maximum and bitrate; a
                                                  // non-zero status reads as online.
                                                  trackInfoShoutcast = shoutcast;
                                                  // Artist, album and year are always emptied here, so
                                                  // their sections stay hidden in the info dialog.
                                                  trackInfoArtist = "";
                                                  trackInfoAlbum = "";
                                                  trackInfoYear = "";
                                                  trackInfoDescription = track.description;

                                                  // default the scroll position
                                                  trackInfoScrollY = 0;

                                                  // recall that we're showing the track metadata
                                                  showingTrackInfo = true;

                                                  // show the track info dialog box
                                                  showDialog(INFO_TRACK);

                                                  if (hasNewHtml(track.uri) && track.type.isLiveStream()
                                                          && (info == null || info == TrackInfo2.empty())) {
                                                      lastBadHtml = track.uri;
                                                  }
                                              }
                                          }

        );
    }

    @Override
    public void onClick(View v) {
        // v will never be null for buttons
        if (v != null) {

            Intent intent;
            int id = v.getId();

            // The playlist is handed to the service before the play intent is sent, so the service
            // plays this list from its current index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // hand the playlist and the player type to the service
                    audioService.setPlaylist(playlist);
                    // The field and the PLAYER_TYPE extra must carry the same value.
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    // set the player type
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // see if the service is playing this playlist
                if (isPlayingThisPlaylist()) {
                    // go to the previous track
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // service isn't over this playlist, so we'll handle it
                    if (playlist != null) {
                        // When the service is on another playlist, only the local index moves and
                        // the list is redrawn; nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // see if the service is playing this playlist
                if (isPlayingThisPlaylist()) {
                    // go to the next track
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // service isn't over this playlist, so we'll handle it
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven, matching a next button press.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode and let the user know what happened
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through the repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    protected void onStop()
    {
        // onStop saves an expandable playlist unless the manager is already saving it, so no
        // second save is queued.
        super.onStop();

        // save the playlist state
        if (playlistExpandable && !Radio197019_PlaylistManager.isSaving(this)) savePlaylist();

        // stop refreshing the cache status
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound || serviceBinding) {
            // serviceBinding is cleared too, so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // deregister the audio broadcast receiver
        if (audioServiceReceiver != null) {
            // Receivers are registered only while started; broadcasts sent in between are missed,
            // and onStart resyncs through updatePlaybackUi.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // deregister the set ringtone broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next lookup fetch them again; with trackTitleView
        // null, updatePlaybackUi also takes the title from the service.
        trackTitleView = null;

        seekBar = null;

        // Any spinner is stopped; onRestart starts a new expansion or load if the playlist still
        // needs one.
        hideRefreshProgress();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // get the user's preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection completes does not
            // bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service for the bind if it is not already running.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // allocate the broadcast receiver
        if (audioServiceReceiver == null) {
            // register for audio service state changed broadcasts
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // allocate the broadcast receiver
        if (setRingtoneReceiver == null) {
            // register for SetRingtoneService broadcasts
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // allocate the PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            // register for PlaylistManager broadcasts
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the new bind completes. After a restart it refreshes from the service kept
        // from the previous connection; on a first start audioService is null and nothing happens.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // expand/load the playlist if needed
        if (playlistExpandable) {
            AdManager.reset();

            // EXPANDED starts a fresh expansion and SAVED a load with a one-day age limit; any
            // other status leaves the playlist as it is.
            PlaylistStatus status = Radio197019_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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
        // note that we have retained this instance
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        // Saving in onPause keeps the list position and current track even if the process is ended
        // while in the background.
        super.onPause();

        // save the playback state
        savePlaybackState();

        // note that we have not retained this instance
        retainedInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Stops any metadata read still in progress when the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // stop blinking and tracking the progress
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);

        // No unbind here; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // let the base class do it's thing
        super.onSaveInstanceState(savedInstanceState);

        // remember the track whose info is being retrieved
        if (pendingTrack != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        // Saved so recreation does not query a stream that has already failed.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // if the track info dialog is showing, save the scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // none is saved and restoring defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Saved with the menu flags so a spinner requested before recreation comes back once the
        // menu is rebuilt.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // called for activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // restore settings based on request code
        switch (requestCode) {
            // 50 must match the request code requestWriteSettingsPermission passes to
            // startActivityForResult.
            case 50:
                // user was on the screen granting permission to change settings; this does not tell us if we got permission
                if (canWriteSettings()) {
                    // we have permission to write settings, so try again
                    if (permissionRequestCode != -1 && pendingPermissionIndex != -1) {
                        // The retry goes back through setAsSound, which may still have to ask for
                        // the storage permission before any sound is set.
                        setAsSound(permissionRequestCode, pendingPermissionIndex);
                    }
                } else {
                    // user said no
                    permissionRequestCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // called when the back button is pressed
    @Override
    public void onBackPressed()
    {
        // let the base class do its thing
        super.onBackPressed();
    }

    // used to communicate with the audio service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect, a non-empty service playlist with the same identity replaces the activity's,
        // so both share one current index and playback state. A missing or empty one is replaced
        // by the activity's, and a different one is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the actual service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // recall that we've attached
            serviceBound = true;

            isTimeDisplayEnabled();

            // update the playback UI
            updatePlaybackUi();

            // if the service is playing this playlist and is paused, blink the time view
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist shows a blinking time.
                if (blinkTimer != null) blinkTimer.start();
            }

            // sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service hold the same Playlist object,
                        // so index changes made by either are seen by both.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // service doesn't have a playlist -- load it
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this activity uses everywhere it hands a playlist to
                    // the service or starts it; keep these places in step.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // handle a track to autoplay (this is passed in as an intent via the notification)
                if (autoPlayTrack >= 0) {
                    // The notification's track is played once, then cleared so it is not played
                    // again on a later connection. It plays only when the service is stopped, or
                    // paused on another playlist.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // used to communicate with the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared audio cache and this screen's playlist cache are opened as soon as the
            // cache service connects.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio197019_cache.dat");
            isCachingEnabled();
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheStatusListener = null;
            isCachingEnabled();
        }
    };

    // updates the progress display once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the seek bar's handler when a seek bar exists, otherwise the time view's; a
            // position of -1 shows "0:00". It stops rescheduling once the service is no longer
            // playing.
            if (audioService != null) {
                // see if we use a seek bar
                if (seekBar != null) {
                    // get the current progress
                    int progress = audioService.getPosition();

                    // set the progress
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // see if we need to update the progress again
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    isTimeDisplayEnabled();

                    // get the current progress
                    int progress = audioService.getPosition();

                    // set the progress
                    if (progress != -1) {
                        setTimeText(formatTime(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    // see if we need to update the progress again
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // convenience function to set the selected item as a sound event
    private void setAsSound(int requestCode, final int position)
    {
        // remember the request and the selected position
        permissionRequestCode = requestCode;
        pendingPermissionIndex = position;

        // make sure we have the correct permission to write to external storage
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The request code and position are stored first, because the answer may come later
        // through the dialog or onRequestPermissionsResult.
        int checkingPermission = ContextCompat.checkSelfPermission(this, permission);
        if (checkingPermission != PackageManager.PERMISSION_GRANTED) {
            // explain why the permission is needed before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user said OK, so request permission
                                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored field, since the dialog is answered after
                                // setAsSound has returned.
                                ActivityCompat.requestPermissions(Radio197019.this, permission, permissionRequestCode);
                                break;

                            default:
                                // Any button other than OK is a refusal and clears the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(message, onClick, onCancel);
            } else {
                // get permission
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No rationale needed, so the system dialog is shown directly with the same
                // request code.
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        } else {
            // we already have permission, so set ringtone now
            switch (permissionRequestCode) {
                // With the permission held, the sound is set at once and the pending request is
                // reset.
                default:
                    break;

                case REQUEST_SET_RINGTONE:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset the pending request
            permissionRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    // ID for context menu groups
    private static final int CM_TRACK_INFO = 6;
    /**
     * Context menu items use the group id for the action and the item id for the list position, so
     * onContextItemSelected can recover both.
     */
    private static final int CM_SET_RINGTONE = 1;
    private static final int CM_SET_NOTIFICATION_SOUND = 2;
    private static final int CM_SET_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;

    /**
     * 15 is handled the same as CM_PLAY.
     */
    private static final int CM_PLAY = 14;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_RESET = 18;

    private static final int CM_DELETE_CACHED_FILE = 19;

    /**
     * Nothing is added for an invalid position, so the menu stays empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // get the selected item
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                // A null track still gets the set-as-sound and share items, under a generic
                // header, but no track info.
                menu.setHeaderTitle(track.title);

                // add the track info menu item
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add the options based on the settings
            if (ringtoneEnabled && hasTelephony())
                menu.add(CM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            // The ringtone item above also needs telephony; notification and alarm items do not.
            if (notificationEnabled)
                menu.add(CM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(CM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // called to handle a context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the selected item's position
        int position = item.getItemId();
        // The item id carries the list position; -1 goes straight to the base class.
        if (position != -1) {
            // see which menu we're dealing with
            int groupId = item.getGroupId();

            // Track info is handled in the else branch below; every other group goes through the
            // switch.
            if (groupId != CM_TRACK_INFO) {
                Intent intent = null;
                boolean handled = false;

                menuGroups:
                switch (groupId) {
                    case CM_SET_RINGTONE:
                        // The enabled flags are checked again, so a disabled action selected here
                        // is not performed.
                        if (ringtoneEnabled) {
                            if (canWriteSettings())
                                setAsSound(REQUEST_SET_RINGTONE, position);
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                            }
                            // Returns true whether the sound is set at once or the write-settings
                            // request is shown first.
                            return true;
                        }
                        break;

                    case CM_SET_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                setAsSound(REQUEST_SET_NOTIFICATION_SOUND, position);
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                            }
                            return true;
                        }
                        break;

                    case CM_SET_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                setAsSound(REQUEST_SET_ALARM_SOUND, position);
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                            }
                            return true;
                        }
                        break;

                    case CM_SHARE:
                        // A null track or missing playlist shows an error toast, and the method
                        // still returns true below.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String message = buildNowPlayingText(track);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }

                                    // create the share intent
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Only downloadable, non-stream tracks can be downloaded and then
                            // played.
                            case 11:
                                // download the track, then play it
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                                        // Each download gets a fresh request code because
                                        // PendingIntents that differ only in extras count as the
                                        // same one; with flags 0 a reused code would return an
                                        // earlier PendingIntent still carrying another track's
                                        // index and title.
                                        int requestCode = IdGenerator.next();
                                        Playlist trackPlaylist = playlist;
                                        String title = track.title;

                                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                                        if (trackPlaylist != null) {
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", trackPlaylist.id);
                                        }
                                        // The playlist id, manager prefix, title and a load intent
                                        // travel with the play intent, so the service can get this
                                        // playlist when the intent fires.
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197019_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio197019_PlaylistManager.createLoadIntent(this, "Radio197019_playlist.json");
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        // The play PendingIntent goes to the cache service to be
                                        // fired after the download; if it can't be created,
                                        // neither download path runs and the user is told the
                                        // audio service could not be started.
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                                                // A bound cache service downloads directly;
                                                // otherwise a DOWNLOAD intent starts the cache
                                                // service with the same play intent.
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        // Only reached when the play PendingIntent could not be
                                        // created.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Inside the inner switch, a plain break falls through to the
                                // analytics calls below, while break menuGroups leaves the outer
                                // switch and skips them; either way the method then returns true.
                                break menuGroups;

                            case 12:
                                // download the track
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                                        // Queued directly through a bound cache service, or
                                        // started as a DOWNLOAD intent with auto-play off.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            case 13:
                                // cancel the download
                                if (playlist != null && audioCacheService != null) {
                                    // Cancelling needs a bound cache service; otherwise nothing
                                    // happens.
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            case CM_PLAY:
                            case 15:
                                playTrack(position);
                                break;

                            case CM_PAUSE:
                                // Pause and stop only act when the position is the service's
                                // current track on this playlist.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;

                            case CM_STOP:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroups;

                            case CM_RESET:
                                if (audioService != null && playlist != null) {
                                    // On the playing track this stops playback; on any track it
                                    // resets the download progress shown for it to 0.
                                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                                    if (isPlayingThisTrack) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();

                                        if (audioCacheService != null)
                                            audioCacheService.setCount(playlist.getUri(position), 0);

                                        handled = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setCount(playlist.getUri(position), 0);
                                        handled = true;
                                    }

                                    if (handled) {
                                        // true is returned only when the list was redrawn;
                                        // otherwise the outer return still gives true.
                                        RecyclerView.Adapter adapter = trackList.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            case CM_DELETE_CACHED_FILE:
                                // delete the cached file
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            // Deleted directly through a bound cache service, or
                                            // through a DELETE intent to the cache service.
                                            audioCacheService.delete(track.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                // Unknown groups go to the base class.
                                return super.onContextItemSelected(item);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // get the audio item, and show track info for it
                AudioItem track = playlist.getItem(position);
                // pendingTrack must be set before showDialog, because onPrepareDialog reads it to
                // pick the kind of read; with no pending track the progress dialog just removes
                // itself.
                if (track != null) {
                    track.type.isStream();

                    // remember the track until the data is ready
                    pendingTrack = track;

                    // show the ‘getting track info’ progress dialog box (this also starts the asynchronous metadata read)
                    showDialog(DIALOG_PROGRESS_TRACKINFO);
                }
            }
            // Every group handled here counts as consumed, even when nothing was done.
            return true;
        }

        // Reached only for position -1.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;

            // let super deal with it
            default:
                // Codes this activity did not request are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset the pending request
        permissionRequestCode = -1;
        // Reset after every result, granted or not, so a later answer does not reuse an old
        // position.
        pendingPermissionIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // used to set the ringtone
    private void setRingtone(int position, int type)
    {
        // the ringtone file needs external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // make sure we have a playList
            if (playlist != null) {
                // get the track from the playlist
                final AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                // Needs mounted external storage, a playlist, a valid index and a non-stream
                // track; ringtones also need telephony. Each missing condition shows its own
                // toast.
                if (track != null) {
                    // make sure it is a local track
                    boolean isStream = track.type.isStream();
                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // a ringtone needs telephony
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // get a new intent
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // pass along everything the SetRingtoneService needs to find the asset and set the ringtone
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", track);
                            // The service finds the file from the item and the folder; the outcome
                            // returns as a SetRingtoneService broadcast.
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);

                            // set the ringtone
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // convenience method to get the ringtone name
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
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

    // called when the user selects the item at the given position
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;

        // play the track via the service
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // convenience function to play the given track
    private void playTrack(int position)
    {
        // set the track
        if (playlist != null) playlist.setCurrentIndex(position);

        // The track is taken from the adapter by position, so the adapter and the playlist must
        // list tracks in the same order.
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

        AudioItem track = adapter != null ? adapter.getItem(position) : null;

        // Without a bound service only the local index changes and nothing plays.
        if (track != null && audioService != null) {
            // hand the playlist and the player type to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // allocate an intent for playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // The index is sent explicitly, so the service plays this row even if its own index
            // differs.
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);

            startService(intent);

            // ensure that the track title is updated
            trackTitleView = null;

            // bind to the service if we are not already bound
            if (!serviceBound) {
                // If not yet bound, the play intent is reused to bind, and the UI update waits for
                // onServiceConnected.
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }

            // update the playback UI
            updatePlaybackUi();
        }
    }

    // convenience function to check if we can set global settings
    private boolean canWriteSettings()
    {
        boolean writeAllowed = true;
        // Before API 23 writing settings needs no runtime grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    // convenience function to show a dialog to request permission to write to system settings
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // remember the request and the selected position
        permissionRequestCode = requestCode;
        pendingPermissionIndex = position;

        // show the screen where the user can grant permission to set global settings
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user said okay; show the system settings screen for this package
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own page on the write-settings screen.
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        // 50 must match the case handled in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        };

        // show the permission request dialog
        showConfirmDialog(message, onClick, onCancel);
    }

    // called to handle receipt of a broadcast from the service
    public class AudioServiceReceiver extends BroadcastReceiver {
        // received a broadcast from the service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the broadcast
            String action = intent.getAction();

            // only handle broadcasts while the service is playing this playlist
            if (!isPlayingThisPlaylist()) return;

            // handle the state change
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                // handle the state change
                String playbackStateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on null or
                // any other name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                    default:
                        break;

                    case Preparing: {
                        // show the track, default the time view and seek bar
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        // Pause shows as soon as preparing starts, and the time is reset to
                        // "0:00".
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Paused: {
                        // update the play/pause buttons and blink the time
                        updatePlayPauseButtons(false);
                        // A paused track shows a blinking time.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }

                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();

                        // update the time UI and play/pause buttons
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // stop blinking the time
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped: {
                        // default the time view and seek bar
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // The title is cleared unless it already shows no_track.
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // stop blinking the time
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }

                // update the Adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Rows are redrawn after every state change so their indicators follow the
                // service.
                if (adapter != null) adapter.notifyDataSetChanged();
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // handle the progress change
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // get the current progress, and update the seek bar and time view
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    // A missing SEEK_POSITION extra counts as 0.
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    isTimeDisplayEnabled();

                    // get the current progress, and update the time view
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                // handle a text change
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a stopped service clears a non-empty text unless
                // the title already shows no_track.
                if (text != null && text.length() != 0) {
                    // if the service is stopped and the current text is set, clear it
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }

                // set the track title
                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // handle the error message
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // Errors replace the track title; a missing message leaves it as it is.
                if (text != null) setTrackTitle(text);
            }
        }
    }

    // called to handle receipt of a broadcast from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // received a broadcast from the cache service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    // called to handle receipt of a broadcast from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // received a broadcast from the set ringtone service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the broadcast
            String action = intent.getAction();

            // nothing is shown for either result
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // called to handle receipt of a broadcast from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // received a broadcast from the playlist manager
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the broadcast
            String action = intent.getAction();

            // A loaded playlist is handed to the service, shown, and saved again through the
            // manager.
            if ("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the playlist was loaded, so use it
                boolean createIntent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Only take over the service when it has no playlist or already plays this
                    // one; a service playing another playlist keeps it. With no bound service this
                    // stays false, so the setPlaylist below is skipped.
                    createIntent = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // The repeat and shuffle modes are read before the loaded playlist replaces the
                // current one, so the user's modes carry over to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio197019_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // hand the new playlist to the service
                    syncServicePlaylist(playlist);

                    // update the adapter
                    refreshList();
                    // savePlaylist also makes this playlist the manager's loaded playlist.
                    savePlaylist();

                    // audioService is non-null here, since createIntent is only true when a
                    // service was bound.
                    if (createIntent) {
                        // set the playlist and the player type for the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();

                    // set the current playback UI
                    updatePlaybackUi();

                    // if the service is playing this playlist and is paused, blink the time view
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }

                    isCachingEnabled();
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // expanded this playlist, so use the expansion as the playlist
                boolean createIntent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Same takeover rule as for a loaded playlist; no save here, since the
                    // expansion was asked to save itself.
                    createIntent = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // get the shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // reset to the expansion
                Playlist loadedPlaylist = Radio197019_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // set this playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // hand the new playlist to the service
                    syncServicePlaylist(playlist);

                    // update the adapter
                    refreshList();

                    if (createIntent) {
                        // set the playlist and the player type for the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // hide the progress
                hideRefreshProgress();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the error status message
                String messageStatusValue = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (messageStatusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageStatusValue);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion stops the spinner; failed saves and loads leave
                        // the UI unchanged.
                        case ERROR_EXPANDING:
                            // hide the progress
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the service, keeping the service's current track where both playlists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. With one, the service's playback
        // state is copied onto the new playlist before the service is switched to it.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();

                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) return;

                    // find the service's current track in the new playlist
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The service's current track is matched in the new playlist by item first,
                    // then by uri; if neither matches, the index stays -1 and the new playlist
                    // keeps its own current index.
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldTrack);
                            if (oldTrackIndex == -1) oldTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    // use the old index if it's a valid index
                    if (newPlaylist.isValidIndex(oldTrackIndex)) newPlaylist.setCurrentIndex(oldTrackIndex);
                }

                // Copying the state keeps savePlaybackState and the list rows in step with what
                // the service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service is switched over even when it had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // convenience method to expand the playlist
    private void expandPlaylist()
    {
        // expand the playlist
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197019_PlaylistManager.class);

        // Same path and id as the list built in onCreate, so the expanded playlist has the same
        // identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio197019/radio_playlist_416339_432666_197019";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager reads the playlist to expand from this static slot, so it must be set before
        // the service is started.
        Radio197019_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197019_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197019_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197019_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197019_track_types);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197019_playlist.json");
        // The manager saves right after expanding, so the next onRestart can load the saved file
        // instead of expanding again.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // expand (and then save) the playlist
        startService(intent);

        // show the progress
        showRefreshProgress();
    }

    // convenience method to refresh the list based on the current playlist
    private void refreshList()
    {
        // The first call creates the adapter; later calls only swap its playlist.
        if (trackList == null) return;

        // get the adapter and recreate it if it isn't attached
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio197019));
        else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        updateCacheState();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The list goes back to the first fully visible row saved by savePlaybackState, 0 by
            // default.
            int listIndex = preferences.getInt("listIndex", 0);

            // scroll to the last list position
            if (trackLayoutManager != null) trackLayoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a bound service; otherwise it is left for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;

        // start playing automatically if so indicated
        if (autoPlayTrack >= 0) {
            // play if the service is stopped, or paused on another playlist
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play only starts when the service is stopped, or paused on another playlist; a
            // track already playing is never interrupted. The requested track is cleared either
            // way.
            boolean atEnd = audioService.isPaused() && !sameList;
            if (audioService.isStopped() || atEnd) {
                playTrack(autoPlayTrack);
            }

            // clear the auto-play track
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            // play if the service is stopped, or paused on another playlist
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            boolean atEnd = audioService.isPaused() && !sameList;

            if (audioService.isStopped() || atEnd) {
                playTrack(0);
            }
        }

        // clear the flag for autoplay of the first item
        autoPlayFirst = false;
    }

    // convenience method to save the playList
    private void savePlaylist()
    {
        // save the playList
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197019.PlaylistManager.action.SAVE", null, this, Radio197019_PlaylistManager.class);

        // set the filename
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197019_playlist.json");

        // save this Playlist via the service
        Radio197019_PlaylistManager.setLoadedPlaylist(playlist);

        // The manager saves whatever playlist is in its loaded slot, set just above.
        startService(intent);
    }

    // convenience method to save the playback state
    private void savePlaybackState()
    {
        if (trackLayoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0.
            int firstVisibleItemIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == -1) firstVisibleItemIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    // save the scroll position and the current state
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    // remember the playback state
                    if (playlist != null) {
                        // The state is stored by enum name and the track by index, -1 when none is
                        // current.
                        editor.putString("playerState", playlist.playbackState.name());

                        // remember the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // convenience function to build the now playing text
    private String buildNowPlayingText(AudioItem track)
    {
        // build the now playing text
        String trackName = "";
        // Title "T", album "A", year "1999" gives the listening_to text for "T (A, 1999)"; with
        // only an artist "B" it is "T (B)". A shareable uri is added after a space.
        if (track != null) {
            trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                // add the album, artist and year
                String album = track.album;
                String artist = track.artist;
                String shoutcast = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The brackets are only added when at least one of album, artist and year is
                // present.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    // we have at least some stuff we can add, so do that
                    trackName += " (";
                    if (hasAlbum) {
                        // we have an album
                        trackName += album;
                        if (hasArtist) {
                            // we have an artist
                            trackName += ", " + artist;
                        }

                        if (hasShoutcast) trackName += ", " + shoutcast;
                    } else {
                        // no album
                        if (hasArtist) {
                            // we have an artist
                            trackName += artist;

                            if (hasShoutcast) trackName += ", " + shoutcast;
                        } else {
                            // no album or artist
                            if (hasShoutcast) trackName += shoutcast;
                        }
                    }

                    trackName += ")";
                }

                // add the track's link if it has one
                if (track != null && track.hasShareableUri()) trackName += (trackName.length() > 0 ? " " : "") + track.uri;
            } else {
                // we have no name
                if (track != null) {
                    // Without a title the uri stands in, and a null uri becomes an empty name.
                    trackName = track.uri;
                    if (trackName == null || trackName.length() <= 0) trackName = "";
                }
            }
        }

        // build the title
        String nowPlaying = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";

        return nowPlaying;
    }

    // used to create the View for the track info dialog box
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    // whether or not we are currently showing the description dialog
    boolean showingTrackInfo;

    // the cache update task
    private CacheSyncTask cacheSyncTask;

    // runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    // convenience function to check if the cached file exists
    private boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or with a null or empty file name.
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    // convenience task to update the caching status of the adapter
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it from a background thread without a
         * null check.
         */
        Radio197019 host;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // With no cache service nothing is checked, and false is returned.
            Playlist hostPlaylist = host.playlist;
            AudioService hostService = host.audioService;
            AudioCacheService hostCache = host.audioCacheService;
            boolean changed = false;

            if (hostPlaylist != null && hostCache != null) {
                // get the caching settings
                boolean doOnCache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean doQueueCaching = NetworkState.isAvailable();

                if (hostService != null) {
                    // get the current track if the service is playing this playlist
                    boolean isPlaying = hostPlaylist.isSameAs(hostService.getPlaylist());
                    // A service on another playlist uses AudioItem.empty(), so no track here
                    // counts as current.
                    AudioItem currentTrack = isPlaying ? hostService.getCurrentItem() : AudioItem.empty();

                    int size = hostPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled; what was already changed
                    // stays changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = hostPlaylist.getItem(i);
                        if (track != null) {
                            String encodedMediaId = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (hostCache.contains(encodedMediaId)) {
                                CacheItem item = hostCache.getItem(encodedMediaId);
                                // A cached mark is kept only while storage is mounted and the
                                // file still exists; otherwise it is dropped.
                                if (item.cached) {
                                    // if the cached file is gone or storage is unmounted, unmark it
                                    if (!(doOnCache && host.isCachedFileAvailable(item.fileName))) {
                                        hostCache.setDownloaded(encodedMediaId, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when the file is there,
                                    // or goes back to NONE when it is not.
                                    if (doOnCache && host.isCachedFileAvailable(item.fileName)) {
                                        hostCache.setDownloaded(encodedMediaId, true);
                                    } else {
                                        hostCache.setState(encodedMediaId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // Queued downloads are restarted while queue caching is on; a
                                // track marked as playing or streaming that is no longer current
                                // becomes STOPPED.
                                if (doQueueCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    // restart a queued download
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        hostCache.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                    // the track is no longer playing
                                    hostCache.setState(encodedMediaId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // update the state of the current track
                            if (isPlaying && isCurrentTrack) {
                                // The current track gets STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left alone in any other state.
                                CacheItem.CacheState playState;
                                if (hostService.isPlaying()) {
                                    if (hostService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!hostService.isPaused()) continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                hostCache.setState(encodedMediaId, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // we do not have a service: only update the cached state
                    int size = hostPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = hostPlaylist.getItem(i);
                        if (track != null) {
                            String encodedMediaId = track.uri;
                            if (hostCache.contains(encodedMediaId)) {
                                CacheItem item = hostCache.getItem(encodedMediaId);
                                if (item.cached) {
                                    // Without a service only the cached flag is reconciled;
                                    // playing states are left as they are.
                                    if (doOnCache && host.isCachedFileAvailable(item.fileName)) continue;
                                    hostCache.setDownloaded(encodedMediaId, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (doOnCache && host.isCachedFileAvailable(item.fileName)) {
                                        hostCache.setDownloaded(encodedMediaId, true);
                                    } else {
                                        hostCache.setState(encodedMediaId, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            // true tells onPostExecute that at least one cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && host.trackList != null) {
                // notify the Adapter the data set has changed
                RecyclerView.Adapter adapter = host.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means use the text color of the toolbar theme; a theme resource of 0 keeps the current
     * color.
     */
    private void applyToolbarTheme(int toolbarTextColor)
    {
        // use the given text color, or the toolbar theme's text color by default
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.toolbarTextColor = toolbarTextColor;
        }

        // the accent color is derived from the text color
        toolbarAccentColor = this.toolbarTextColor;
        // The accent color follows the text color unless the toolbar theme supplies one.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarTextColor);
        }

        // apply the new text color to the controls
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN paints the icon shape in the text color and keeps its transparency.
        if (play != null) play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) track_title.setTextColor(this.toolbarTextColor);
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) time_current.setTextColor(this.toolbarTextColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int borderColor, int textColor)
    {
        // modify the layout based on the border colors
        if (borderColor != -1) {
            // -1 means no border color, so the controls background is left as it is.
            toolbarColor = borderColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        //apply the custom toolbar theme
        applyToolbarTheme(textColor);
    }

    // handle a delayed ad load
    @Override
    public void onDelayedAdLoad()
    {
        // A late ad goes into the same content layout used in onCreate.
        super.onDelayedAdLoad();

        // load the ad into the content ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }
}
