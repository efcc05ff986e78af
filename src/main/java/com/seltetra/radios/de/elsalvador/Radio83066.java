/*
 * Runs a radio playlist screen. It builds a playlist or has one loaded, shows it in a
 * RecyclerView, and sends play, pause, stop, download and ringtone requests as intents to
 * AudioService, AudioCacheService and SetRingtoneService. onStart binds the two services and
 * registers three local broadcast receivers, and onStop saves the playlist, cancels the cache
 * sync, unbinds and unregisters, so callbacks must cope with audioService or audioCacheService
 * being null outside that window. Player broadcasts drive the buttons, seek bar, time text and
 * title. Playlist manager broadcasts swap in a loaded or expanded playlist and pass it to the
 * service. CacheSyncTask matches each track's cache record against disk and player state in the
 * background, then redraws the list.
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

public class Radio83066
    extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
    {
    /**
     * In-process broadcast manager, fetched in onCreate. onStart registers the three receivers
     * through it and onStop unregisters them, so the activity gets player and playlist news only
     * while it is started.
     */
    private LocalBroadcastManager bc;
    /**
     * The playlist shown in the list. It is null until onCreate builds it or a manager broadcast
     * delivers it, and onServiceConnected may replace it with the service's own copy when both are
     * the same playlist.
     */
    private Playlist playlist;

    /**
     * One background pass over the playlist that makes each track's cache record agree with the
     * files on disk and, when the player is bound, with what the player is doing. doInBackground
     * returns whether it changed any record, and onPostExecute redraws the list only in that case.
     * updateCacheState sets radio before execute and cancels any earlier pass first.
     */
    final class CacheSyncTask
        extends AsyncTask
        {
        /**
         * Back-reference to the activity, assigned before execute. doInBackground reads the
         * playlist, both services and the file check through it from the worker thread.
         */
        Radio83066 radio;

        @Override
        protected final Object doInBackground(Object[] params)
            {
            // Take a snapshot of the playlist, in case it gets changed or
            // even set to null before we're done.
            Playlist pl = radio.playlist;
            // Both service references are copied once because onStop and the disconnect callbacks
            // null the fields on the UI thread while this pass runs; the locals keep one view of
            // them for the whole loop.
            AudioService audioService = radio.audioService;
            AudioCacheService audioCacheService = radio.audioCacheService;
            // Becomes true as soon as any setDownloaded or setState call is made, whatever the old
            // value was, so the list is redrawn after the pass.
            boolean retVal = false;
            if ((pl != null) && (audioCacheService != null))
                {
                // Read once per pass.
                boolean wifiOK = NetworkState.isWifi();
                // With the player bound, the pass also starts queued downloads and mirrors play
                // state. Without it, only the file checks in the else branch run, and no download
                // or play state is touched.
                if (audioService != null)
                    {
                    // When the service holds another playlist, the current-item checks below are
                    // made against AudioItem.empty() instead of the service's item, so no track of
                    // this list is given the player's state.
                    final boolean isThisPlaylist = pl.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = pl.size();
                    // The loop checks isCancelled before each item, so a pass cancelled by a newer
                    // updateCacheState call stops at the next item rather than finishing the list.
                    for (int i = 0; (i < nItems) && !isCancelled(); ++i)
                        {
                        AudioItem ai = pl.getItem(i);
                        if (ai != null)
                            {
                            String fromUri = ai.uri;
                            boolean isCurrentItem = ai.isSameAs(currentItem);

                            // Tracks without a cache record skip the cache checks and go straight
                            // to the player-state step below.
                            if (audioCacheService.contains(fromUri))
                                {
                                CacheItem ci = audioCacheService.getItem(fromUri);
                                // Two repairs. A record flagged cached whose file is gone is
                                // marked not downloaded. A record in state DOWNLOADED but not
                                // flagged cached is flagged cached if its file exists, and reset
                                // to NONE if it does not. For example, a deleted file behind a
                                // DOWNLOADED record ends as NONE.
                                if (ci.cached)
                                    {
                                    boolean fileExists = radio.isCachedFileAvailable(ci.fileName);
                                    if (!fileExists)
                                        {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        retVal = true;
                                        }
                                    }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // Check if the file is still there.
                                    boolean fileExists = radio.isCachedFileAvailable(ci.fileName);
                                    if (fileExists)
                                        audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    retVal = true;
                                    }

                                // cs comes from the record fetched before the repairs above. A
                                // QUEUED item starts downloading only when the wifiOK value read
                                // at the top of the pass is true, the item is downloadable, and it
                                // is not a live stream.
                                final CacheItem.CacheState cs = ci.state;
                                if (wifiOK && (cs == CacheItem.CacheState.QUEUED))
                                    {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream())
                                        audioCacheService.download(ai.uri);
                                    }

                                // Otherwise, fix dangling playing/streaming requests
                                // for items that are not the one currently playing.
                                else if ((cs == CacheItem.CacheState.PLAYING) ||
                                        (cs == CacheItem.CacheState.STREAMING))
                                    {
                                    // A PLAYING or STREAMING mark is kept only on the service's
                                    // current item of this same playlist. For example, if track 2
                                    // is marked PLAYING while the service plays track 5 of this
                                    // list, track 2 becomes STOPPED.
                                    if (!isThisPlaylist || !isCurrentItem)
                                        {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        retVal = true;
                                        }
                                    }
                                }

                            // Reflect the player state on the current item.
                            if (isThisPlaylist && isCurrentItem)
                                {
                                // Playing is tested before paused, and isStreaming chooses
                                // STREAMING over PLAYING. When the player is neither playing nor
                                // paused, the current item's state is left as the cache steps
                                // above set it.
                                if (audioService.isPlaying())
                                    {
                                    CacheItem.CacheState cs = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setState(fromUri, cs);
                                    retVal = true;
                                    }
                                else if (audioService.isPaused())
                                    {
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Service-less pass. It makes the same two file repairs as above but starts no
                    // downloads and sets no play states, since there is no player to compare
                    // against.
                    int nItems = pl.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); ++i)
                        {
                        AudioItem ai = pl.getItem(i);
                        if (ai != null)
                            {
                            String fromUri = ai.uri;

                            if (audioCacheService.contains(fromUri))
                                {
                                CacheItem ci = audioCacheService.getItem(fromUri);
                                if (ci.cached)
                                    {
                                    boolean fileExists = radio.isCachedFileAvailable(ci.fileName);
                                    if (!fileExists)
                                        {
                                        audioCacheService.setDownloaded(fromUri, false);
                                        retVal = true;
                                        }
                                    }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // Check if the file is still there.
                                    boolean fileExists = radio.isCachedFileAvailable(ci.fileName);
                                    if (fileExists)
                                        audioCacheService.setDownloaded(fromUri, true);
                                    else
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    retVal = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else
                {
                if (radio.playlist != null)
                    {
                    AudioCacheService cacheService = radio.audioCacheService;
                    }
                }

            // The raw AsyncTask passes Object between its stages, so the flag is boxed here and
            // cast back to Boolean in onPostExecute.
            return new Boolean(retVal);
            }

        @Override
        protected final void onPostExecute(Object result)
            {
            // Runs on the UI thread. The list is redrawn only if the pass was not cancelled, some
            // record changed, and the RecyclerView still exists. An unchanged pass leaves the list
            // alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (radio.recyclerView != null))
                {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }

        /**
         * AsyncTask calls this in place of onPostExecute after cancel, so a pass cut short by a
         * newer one never redraws the list.
         */
        @Override
        protected final void onCancelled()
            {
            // Nothing to do.
            }
        }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
        {
        // cancel(true) may interrupt the old pass, whose loop also checks isCancelled per item,
        // and AsyncTask skips its onPostExecute. Only the newest pass can redraw the list.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        // Started with no arguments; the task reads everything through radio. Callers are
        // refreshPlaylistView, the STATE_CHANGED broadcast and the cache service connection, all
        // of which run on the UI thread as AsyncTask.execute requires.
        cacheTask.execute();
        }

    /**
     * Receives the player's five broadcast actions through bc while the activity is started. Every
     * action is dropped unless the bound service is playing this screen's playlist. Each handled
     * branch updates the controls and returns.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();

            // isPlayingThisPlaylist is false when audioService is null (before binding or after
            // onStop) or when playlist is null, so broadcasts arriving then change nothing.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
                {
                String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException for a
                // missing extra.
                switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops, and the seek bar and time text go back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Radio83066.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the seek bar and time are reset and the play button shows. A title
                    // other than the no-track text is cleared, so the no-track message survives a
                    // stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If status text is being shown and it's not just "No track", then clear it.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On pause the play button comes back and blinkTimer starts toggling the time
                    // text. Any other playback state only reaches the list refresh below.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }

                // Update the track list to show the state of the played item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // updateCacheState restarts CacheSyncTask, which writes PLAYING, STREAMING or
                // PAUSED onto the current item and STOPPED onto stale ones. Its own onPostExecute
                // redraws again when that changed anything.
                updateCacheState();
                return;
                }
            // Position updates carry the player position in the SEEK_POSITION extra, with 0 when
            // it is missing. The seek bar is looked up again because onStop nulls the field. With
            // no seek bar in the layout, only the time text changes.
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
                {
                // Update the seek bar and the current time display.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                    {
                    int currentPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    Radio83066.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    return;
                    }
                int currentPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                Radio83066.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                return;
                }
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                // Update the status text.
                String track = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // A non-empty now-playing text is shown unless the player is stopped and the title
                // holds something other than the no-track text, in which case the title is
                // blanked. Empty or missing text shows the no-track string.
                if ((track != null) && (track.length() != 0))
                    {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        track = "";
                    }
                else
                    track = getString(R.string.no_track);
                Radio83066.this.setTrackTitle(track);
                return;
                }
            // Only ERROR changes the screen here. TRACK_CHANGED and any other action reaching this
            // point finish with no update.
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
                {
                // A null error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // Update the status text to the error message.
                if (errorMessage != null)
                    Radio83066.this.setTrackTitle(errorMessage);
                }
            }
        }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
                {

                }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
                {

                }
            }
        }

    /**
     * Handles Radio83066_PlaylistManager results. LOADED and EXPANDED both take the manager's
     * static current playlist, apply the stored repeat and shuffle modes, show it and pass it to
     * the service. NOT_LOADED falls back to expanding from resources. An expansion error only
     * hides the refresh indicator.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            final String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Decided before playlist is replaced. It is true when the bound service has no
                // playlist or holds one matching the list this screen showed, so a service playing
                // another playlist keeps it.
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist starts with the stored REPEAT_MODE (off when none is stored),
                // whatever repeat mode was saved with it. Shuffle comes from getPlaylistMode().
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                // setRepeatMode stores mode.name(), which round-trips through valueOf here. Any
                // other stored string would make valueOf throw.
                Playlist.RepeatMode rm = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getPlaylistMode();
                // The manager hands its result through a static slot. A null here means nothing is
                // applied, and the screen keeps its current playlist.
                Playlist pl = Radio83066_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                    {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // setPlaylistFromManager carries the service's current track into the new list
                    // and gives the list to the service, but returns early when the service holds
                    // a different playlist. startPlaying, taken from the old list, is a separate
                    // test.
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back with the modes just applied. The EXPANDED
                    // branch does not save here, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();

                    // If the audio service was playing this playlist,
                    // hand it the newly loaded playlist.
                    if (startPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }

                    updateNowPlaying();
                    // Replacing the list resets the displayed state, so the blinking time text is
                    // started again when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                    }
                }
            else if ("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // When the manager reports that nothing was loaded, the list is rebuilt from
                // resources by expandPlaylist. Its PLAYLIST_EXPANDED broadcast then arrives in the
                // next branch.
                expandPlaylist();
                }
            else if ("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist));
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode rm = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist pl = Radio83066_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                    {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();

                    // If the audio service was playing this playlist,
                    // hand it the newly expanded playlist.
                    if (startPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }
                    }
                // The refresh indicator is hidden even when the manager returned no playlist, so a
                // failed expansion does not leave it spinning.
                hideRefreshProgress();
                }
            else if ("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
            else if ("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // The STATUS extra must hold a PlaylistStatus constant name, or valueOf throws. A
                // missing extra skips the switch.
                final String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (statusString != null)
                    {
                    switch (PlaylistStatus.valueOf(statusString))
                        {
                        // Only an expansion error clears the refresh indicator. Load and save
                        // errors leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Yields "radio_event", lower-casing the type name on each call.
     */
    private static String getAnalyticsEventName()
        {
        return "Radio".toLowerCase() + "_event";
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override // MenuActivity
    protected String getActivityTypeForAnalytics()
        { return "Radio"; }

    @Override // MenuActivity
    protected String getActivityTitleForAnalytics()
        { return getString(R.string.Radio83066_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor()
        { return false; }

    @Override
    protected boolean isDetailActivity()
        { return false; }

    /**
     * Asks the shared static ActivityChecker whether the parent screen can be reached, passing the
     * fixed "material" key.
     */
    @Override
    protected boolean isParentReachable()
        { return parentNavigation.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled()
        { return true; }

    /**
     * The menu group id picks the action and the item id carries the track index, as
     * onCreateItemContextMenu adds them with menu.add(group, index, ...). Handled groups consume
     * the event by returning true; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int id = item.getItemId();

        // An item id of -1 carries no track index, so the event goes straight to the superclass.
        if (id != -1)
            {
            int groupId = item.getGroupId();
            if (groupId == 6)
                {
                // Track info.
                if (playlist != null)
                    {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null)
                        {
                        ai.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for id 3 reads it to choose and start the matching lookup task.
                        pendingItem = ai;
                        showDialog(3);
                        }
                    }
                }

            else switch (groupId)
                {
                case 1:
                    // Each sound choice is allowed only by its flag. It then needs system
                    // write-settings access: if granted, the sound is set now; if not, the request
                    // is stored and the user is sent to settings, and onActivityResult resumes it.
                    if (ringtoneAllowed)
                        {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                        }
                    break;
                case 2:
                    if (notificationAllowed)
                        {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                        }
                    break;
                case 3:
                    if (alarmAllowed)
                        {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                        }
                    break;
                case 4:
                    if (shareAllowed)
                        {
                        Intent shareIntent = null;
                        if (this.playlist != null)
                            {
                            AudioItem ai = this.playlist.getItem(id);
                            if (ai != null)
                                {
                                // buildNowPlayingText already wraps its text in listening_to. An
                                // empty result falls back to listening_to with the station name
                                // from stationId.
                                String description = Radio83066.this.buildNowPlayingText(ai);

                                if (description.length() == 0)
                                    description = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                }
                            else
                                {
                                Toast.makeText(Radio83066.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                        else
                            {
                            Toast.makeText(Radio83066.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                        }
                    break;
                case 11:
                    // Download and play.
                    if (this.playlist != null)
                        {
                        AudioItem ai = this.playlist.getItem(id);
                        if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream())
                            {
                            // Each play request gets a fresh request code. PendingIntents that
                            // differ only in extras would otherwise match and be reused, so tracks
                            // picked one after another could share one play intent.
                            int requestCode = IdGenerator.next();
                            Playlist pl = this.playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83066_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            // The play intent also carries a PendingIntent that runs a LOAD of
                            // Radio83066_playlist.json, built with its own fresh request code.
                            Intent loadIntent = Radio83066_PlaylistManager.createLoadIntent(this, "Radio83066_playlist.json");
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playTrack = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playTrack != null)
                                {
                                // With the cache bound, the download is requested directly along
                                // with the play PendingIntent. Otherwise the same request goes out
                                // as a DOWNLOAD intent with AUTOPLAY set to true and the
                                // PendingIntent as AUTOPLAY_INTENT.
                                if (this.audioCacheService != null)
                                    {
                                    this.audioCacheService.download(ai.uri, false, true, playTrack);
                                    }
                                else
                                    {
                                    Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playTrack);
                                    startService(downloadIntent);
                                    }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                }
                            // If the PendingIntent could not be created...
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    break;
                case 12:
                    // Download.
                    if (this.playlist != null)
                        {
                        AudioItem ai = this.playlist.getItem(id);
                        // Live streams and non-downloadable items are ignored with no message.
                        // Without a bound cache, the download is asked for through an intent with
                        // AUTOPLAY false.
                        if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream())
                            {
                            if (this.audioCacheService != null)
                                {
                                this.audioCacheService.download(ai.uri);
                                }
                            else
                                {
                                Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(intent);
                                }
                            }
                        }
                    break;
                case 13:
                    // Cancel download.
                    if ((this.playlist != null) && (this.audioCacheService != null))
                        {
                        AudioItem ai = this.playlist.getItem(id);
                        if (ai != null)
                            this.audioCacheService.cancelDownload(ai.uri);
                        }
                    break;
                case 19:
                    // Delete.
                    if (this.playlist != null)
                        {
                        AudioItem ai = this.playlist.getItem(id);
                        if (ai != null)
                            {
                            // Deleting uses the bound cache when present and otherwise sends a
                            // DELETE intent carrying the item's URI.
                            if (this.audioCacheService != null)
                                this.audioCacheService.delete(ai.uri);
                            else
                                {
                                Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                                }
                            }
                        }
                    break;
                // Both group ids start the track the same way as a tap on its row, through
                // playTrack.
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17:
                    // Stop.
                    if ((audioService != null) && (playlist != null))
                        {
                        // Only stop if this is the playing item of the current playlist.
                        boolean performIt =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        // Acts only when this screen's playlist is the service's and the chosen
                        // index is its current track; stop on any other row is ignored. autoplay
                        // is switched off before the stop intent goes out.
                        if (performIt)
                            {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Radio83066.this,
                                    audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;
                case 16:
                    // Pause.
                    if ((audioService != null) && (playlist != null))
                        {
                        // Only pause if this is the playing item of the current playlist.
                        boolean performIt =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        // Same guard as stop: only the current track of the playlist the service
                        // is playing can be paused from its row.
                        if (performIt)
                            {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio83066.this,
                                    audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;
                case 18:
                    // Delete download.
                    int changedIndex = -1;
                    // When the chosen row is the playing track, playback stops and its cache count
                    // becomes 0. Otherwise only the count is reset, and only if the cache is
                    // bound. For example, id 3 playing gives stopPlayback, setCount(uri, 0) and
                    // changedIndex 3, and then a redraw.
                    if ((audioService != null) && (playlist != null))
                        {
                        boolean performIt =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id);
                        if (performIt)
                            {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setCount(playlist.getUri(id), 0);
                            changedIndex = id;
                            }
                        else if (audioCacheService != null)
                            {
                            audioCacheService.setCount(playlist.getUri(id), 0);
                            changedIndex = id;
                            }
                        if (changedIndex != -1)
                            {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }

            // Every handled group, including ones whose guards stopped them, reports the event as
            // consumed.
            return true;
            }
        else
            return super.onContextItemSelected(item);
        }

    /**
     * Sets up the controls and list, restores saved fields, then either asks the playlist manager
     * to load or expand the list or builds a fixed list from resources. recyclerView and
     * layoutManager must be set before any path reaches refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager.
        bc = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83066_activity_title);

        // Add the audio controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id of their own layout root
            // instead of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
            }

        // Play, pause and stop are looked up once and share this activity as their click listener;
        // onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize the list which will contain the playlist.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station as unset, so the default index from StationNames is used.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // Restore track info dialog if showing, and other state.
        boolean needToGetTrackInfo;
        if (savedInstanceState != null)
            {
            needToGetTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            showingTrackInfo = needToGetTrackInfo;
            lastBadHtml = savedInstanceState.getString(BAD_7_HTML_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved lookup item also counts as pending track info. That sets the load max age to
            // 0 below, rather than accepting a copy up to a day old.
            if (pendingItem != null)
                needToGetTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
            }
        else
            needToGetTrackInfo = false;

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
            {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
            }
        autoPlayPending = false;

        // While the manager is still loading, no second load is started. A fresh start only
        // recomputes expandability, and the refresh progress is shown if an expansion is running.
        if (!Radio83066_PlaylistManager.isLoading(this))
            {
            // Calculate whether there are non-asset files and thus the
            // playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83066_track_types,
                    R.array.Radio83066_track_files);
            if (playlistExpandable)
                {
                // needRefresh keeps the refresh item in the options menu. The load result arrives
                // later through PlaylistManagerReceiver.
                needRefresh = true;

                // Load the saved playlist; accept a day-old copy unless
                // track info is being restored.
                loadPlaylist(!showingTrackInfo && !needToGetTrackInfo ? 86400000L : 0L);
                }
            else
                {
                // A list with only asset files is built directly from the four resource arrays
                // under a fixed name, with no manager round trip, so the playlist is ready before
                // refreshPlaylistView runs.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio83066/radio_playlist_416339_432666_83066";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio83066_track_files,
                        R.array.Radio83066_track_titles,
                        R.array.Radio83066_track_descriptions,
                        R.array.Radio83066_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                // The built list starts with repeat off; only lists arriving through the manager
                // take the stored REPEAT_MODE.
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
                }
            }
        else
            {
            // Keep the expandable state when coming back from an orientation
            // change (savedInstanceState is non-null), otherwise compute it.
            if (savedInstanceState == null)
                {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // computed value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83066_track_types,
                        R.array.Radio83066_track_files);
                }
            if (Radio83066_PlaylistManager.isExpanding(this))
                updateRefreshItem();
            }

        // Let the volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is saved into displayRotation when a default display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no text color was reported, so applyToolbarTheme resolves one from the toolbar
        // theme.
        applyToolbarTheme(-1);
        }

    @Override
    protected Dialog onCreateDialog(int id)
        {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog discards it, and
        // onPrepareDialog runs before each showing. Id 2 is the info dialog and id 3 the lookup
        // progress.
        switch (id)
            {
            case 2:
                // Track info dialog.
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open, so it is not reopened after recreation.
                                showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .create();
            case 3:
                {
                // Track info look-up progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Only a running lookup is cancelled and forgotten. With no task pending,
                        // cancelling just closes the dialog and pendingItem keeps its value.
                        if (pendingTask != null)
                            {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build a new one,
                            // whose onPrepareDialog starts a fresh lookup.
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

    @Override // AndromoActivity
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    @Override // AndromoActivity
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean result = true;

        // The share item is kept and pinned to the action bar with its icon when shareVisible is
        // set; otherwise it is removed from the menu.
        if (shareVisible)
            {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
                {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // The refresh item exists only for expandable playlists. Its reference is kept for
        // updateRefreshItem and hideRefreshProgress, and an expansion started before the menu
        // existed shows its progress now.
        if (needRefresh)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshItem();
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        }

    @Override
    protected void onDestroy()
        {
        // Stops any running lookup and the blink timer. The service link itself was already ended
        // in onStop.
        if (pendingTask != null)
            {
            pendingTask.cancel(true);
            pendingTask = null;
            }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
        }

    @Override // AndromoActivity
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean result = false;

        // Handle item selection.
        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                {
                // The item only shows the no-current-track message and reports the event as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                }
                break;
            case R.id.share:
                {
                String description = "";
                // Share text precedence. If the service has a track, the text is listening_to plus
                // its title, then the shareable URI after a space. Otherwise it is the playlist's
                // current item built by buildNowPlayingText. If still empty, it is listening_to
                // with the station name.
                if ((audioService != null) && audioService.hasTrack())
                    {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        {
                        description = getString(R.string.listening_to,
                                trackTitle);
                        }
                    final AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.hasShareableUri())
                        {
                        if (description.length() > 0)
                            description += " ";
                        description += ai.uri;
                        }
                    }
                else
                    {
                    // A current index of -1 means no track is selected, so the text stays empty
                    // and the station fallback below applies.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        description = buildNowPlayingText(playlist.getCurrentItem());
                    }

                if (description.length() == 0)
                    {
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                }
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists, and pass no toast text.
                if (playlist != null)
                    {
                    final Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    result = true;
                    }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    final Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    result = true;
                    }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    result = true;
                    }
                break;
            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequentialMode, null);
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the expansion replaces
                // the list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Radio83066.this, audioService.getClass());
                    startService(serviceIntent);
                    }
                result = true;
                break;
            default:
                break;
            }

        // Items not handled above, or whose guard failed, go on to the superclass.
        if (result == false)
            result = super.onOptionsItemSelected(item);

        return result;
        }

    @Override // AndromoActivity
    protected void onPause()
        {
        super.onPause();

        // Save where the playlist was last time we were visible.
        savePlaybackState();

        // resumedFlag marks that the activity is no longer resumed;
        // onRetainCustomNonConfigurationInstance sets it back to true.
        resumedFlag = false;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        // Id 2 fills the info views from the trackInfo fields. Id 3 starts the lookup for
        // pendingItem or posts an error when there is none.
        switch (id)
            {
            case 2:
                {
                // The views are filled only when the dialog is marked as showing and its view
                // exists; otherwise they keep their previous text.
                if (showingTrackInfo && (trackInfoView != null))
                    {
                    TextView tv;

                    // Set the values for the views in the dialog.
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        {
                        // An empty or missing title shows the track_has_no_title text rather than
                        // a blank line.
                        String title = (trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                        }

                    View tvHeader;
                    View tvLine;
                    tvHeader = trackInfoView.findViewById(R.id.artist_heading);
                    tvLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream stats, description) hides
                    // its heading, rule and text together when its field is null or empty, and
                    // shows all three otherwise.
                    if (!((trackInfoArtist != null) && (trackInfoArtist.length() > 0)))
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                        }
                    else
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                            {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                            }
                        }
                    tvHeader = trackInfoView.findViewById(R.id.album_heading);
                    tvLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (!((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)))
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                        }
                    else
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                            {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                            }
                        }
                    tvHeader = trackInfoView.findViewById(R.id.year_heading);
                    tvLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (!((trackInfoYear != null) && (trackInfoYear.length() > 0)))
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                        }
                    else
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                            {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                            }
                        }
                    tvHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)))
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                        }
                    else
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                            {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                            }
                        }
                    tvHeader = trackInfoView.findViewById(R.id.description_heading);
                    tvLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (!((trackInfoDescription != null) && (trackInfoDescription.length() > 0)))
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                        }
                    else
                        {
                        if (tvHeader != null) tvHeader.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                            {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text. Scrolling earlier would be limited by a view that has no
                                // height yet.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run()
                                        {
                                        sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null)
                    {
                    // Live streams get a stream-info lookup unless this URI's lookup came back
                    // empty last time; then an empty info dialog opens at once.
                    if (item.type.isLiveStream())
                        {
                        // Don't look up the stream info again if it failed last time.
                        if (isDifferentFromLastBad(item.uri))
                            {
                            pendingItem = item;
                            // The task is stored in pendingTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(new Radio83066AudioLoadListener(this, item));
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                            }
                        showTrackInfoDialog(item, TrackInfo2.empty());
                        return;
                        }

                    pendingItem = item;
                    TrackInfoCallback cb = new Radio83066TrackInfoCallback(this, item);
                    // Assets are opened by path, prefixed with the playlist folder when set. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3", and an empty
                    // folder gives "a.mp3". openFd throws IOException when the asset cannot be
                    // opened.
                    if (item.isAsset())
                        {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        pendingTask = task;
                        try
                            {
                            String fromUri = item.uri;
                            String pathTo = playlist != null ? playlist.folder : null;
                            String path = (pathTo != null) && !"".equals(pathTo) ?
                                    pathTo + "/" + fromUri : fromUri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                            }
                        catch (IOException ioe)
                            {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                {
                                // On failure the pending task and item are cleared and a
                                // Radio83066ShowInfoRunnable for the item is posted, so the
                                // progress dialog does not wait on a task that never started.
                                handler.post(new Radio83066ShowInfoRunnable(this, item));
                                }
                            return;
                            }
                        }
                    // Items that are neither live streams nor assets go to RemoteInfoTask with
                    // their URI.
                    RemoteInfoTask task = new RemoteInfoTask(cb);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                    }
                // No item to look up, e.g. after recreation without a lookup: close the progress
                // dialog once this preparation is done, and say so.
                if (handler != null)
                    {
                    handler.post(new Radio83066ErrorRunnable(this));
                    }
                break;
            default:
                break;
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
        // Request codes 1 to 3 are the menu group ids stored by setRingtoneWithPermission, mapped
        // to the ringtone, notification and alarm types. A denial or an empty result array sets
        // nothing.
        switch (requestCode)
            {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        // Reset the pending request information whether the permission was granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Returning from the write settings screen.
        if (requestCode == 50)
            {
            if (canWriteSettings())
                {
                // Back from the settings screen with access granted, the stored request runs
                // again. If access is still missing, it is dropped.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            else
                {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A manager status of EXPANDED
        // triggers a new expansion, SAVED reloads a copy up to 86,400,000 ms (24 hours) old, and
        // any other status does nothing.
        if (playlistExpandable)
            {
            AdManager.reset();

            PlaylistStatus status = Radio83066_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                return;
                }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
            }
        }

    @Override // AndromoActivity
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    @Override // AndromoActivity
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Marks the activity as resumed while it hands its non-configuration state across
        // recreation.
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override // AndromoActivity
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        // Save track info if a dialog is running.
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
            {
            // Save the ScrollView's Y value.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                // The dialog's scroll offset is read from the live view only while the info dialog
                // is showing; otherwise no scroll value is written to the bundle.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        // Save the status text.
        outState.putString(STATUS_TEXT_KEY, statusText);
        }

    @Override // AndromoActivity
    protected void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending;
        // onServiceConnected then sets serviceBound.
        if (!serviceBound && !serviceBinding)
            {
            serviceBinding = true;
            final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            // The START intent with player type 3 is used to bind, and BIND_AUTO_CREATE creates
            // AudioService if it is not already running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create broadcast receivers.
        if (audioServiceReceiver == null)
            {
            // Each receiver is registered only when its field is null, and onStop nulls the fields
            // after unregistering, so repeated onStart calls do not register twice.
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                bc.registerReceiver(audioServiceReceiver, filter);
            }
        if (ringtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                bc.registerReceiver(ringtoneReceiver, filter);
            }
        if (playlistReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                bc.registerReceiver(playlistReceiver, filter);
            }

        // Update the player state if the audio service is still around and
        // it's what we're showing.
        updateNowPlaying();
        }

    @Override // AndromoActivity
    protected void onStop()
        {
        super.onStop();

        // An expandable list is saved unless the manager is already saving one.
        if (playlistExpandable && !Radio83066_PlaylistManager.isSaving(this))
            savePlaylist();

        // The cache pass is cancelled first, because it reads both service fields that are about
        // to be cleared.
        if (cacheTask != null)
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }

        if (serviceBound || serviceBinding)
            {
            // Unbinds even while a bind is still pending, so the connection is never left attached
            // after stop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        if (cacheBound)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            // onServiceDisconnected is not called on a normal unbind, so the cache reference is
            // cleared here by hand.
            audioCacheService = null;
            }

        if (audioServiceReceiver != null)
            {
            bc.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }
        if (ringtoneReceiver != null)
            {
            bc.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }
        if (playlistReceiver != null)
            {
            bc.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // The cached views are dropped; setTrackTitle and the seek bar code look them up again.
        // Because updateNowPlaying sets the title only when trackTitleView is null, the next call
        // refreshes it.
        trackTitleView = null;
        seekBar = null;

        // Stop the "waiting for refresh" progress indicator.
        hideRefreshProgress();
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    /**
     * Builds share text for an item, in R.string.listening_to unless empty. Title "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". Album "B" without an artist gives "Song
     * (B, 1999)", and a year alone gives "Song (1999)". The URI is appended when the item allows
     * it. An item with no title falls back to its URI, and a null item to an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
        {
        String retVal = "";
        if (item != null)
            {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                    {
                    // Track name (artist, album, year)
                    String bracketInfo = title + " (";
                    if (haveArtist)
                        {
                        bracketInfo += artist;
                        if (haveAlbum)
                            bracketInfo += ", " + album;
                        if (haveYear)
                            bracketInfo += ", " + year;
                        }
                    else if (!haveAlbum)
                        {
                        if (haveYear)
                            bracketInfo += year;
                        }
                    else
                        {
                        bracketInfo += album;
                        if (haveYear)
                            bracketInfo += ", " + year;
                        }
                    bracketInfo += ")";
                    title = bracketInfo;
                    }

                // The shareable URI follows the title after one space. For example, "Song (A,
                // 1999)" plus its URI gives "Song (A, 1999) <uri>".
                if (item.hasShareableUri())
                    {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                    }

                retVal = title;
                }
            else if ((item.uri != null) && (item.uri.length() > 0))
                retVal = item.uri;
            }
        // Non-empty text is wrapped in listening_to; an empty result is returned as the empty
        // string, so callers test its length to choose a fallback.
        return retVal.length() > 0 ? getString(R.string.listening_to, retVal) : retVal;
        }

    /**
     * Sets the chosen item as ringtone (1), notification sound (2) or alarm (3, passed on as 4)
     * once external storage may be written. Until the permission answer arrives,
     * pendingRequestCode and pendingTrackIndex hold the request. Every path that finishes or
     * abandons the request sets them back to -1.
     */
    private void setRingtoneWithPermission(int type, int position)
        {
        // Save which item and request we're handling so we can respond
        // again later.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // WRITE_EXTERNAL_STORAGE is checked before the sound is set. If a rationale should be
        // shown, a dialog explains first; otherwise the system request goes out directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                switch (which)
                                    {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult maps it back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio83066.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                }
                        });
                return;
                }
            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
            }

        // We already have permission; set the sound now.
        switch (type)
            {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    private void loadPlaylist(long expirationTimeMillis)
        {
        // Asks the manager service to load Radio83066_playlist.json, accepting a saved copy no
        // older than the given milliseconds. The answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.action.LOAD", null,
                this, Radio83066_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83066_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationTimeMillis);
        startService(intent);
        }

    @Override // AudioListAdapter.ItemClickListener
    public final void onItemClick(int position)
        {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        }

    @Override // AudioListAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int i)
        {
        // Menu items use the track index as item id and the group ids that onContextItemSelected
        // switches on. The ringtone entry also needs telephony, and the info entry appears only
        // when the item exists.
        if ((playlist != null) && playlist.isValidIndex(i))
            {
            AudioItem ai = playlist.getItem(i);
            if (ai != null)
                {
                menu.setHeaderTitle(ai.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
                }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }

    // The stream info helper (Radio83066AudioLoadListener) hands its result here
    void showStreamInfo(AudioItem item, TrackInfo2 trackInfo)
        {
        // A null or empty result records this URI as the last failed stream, so the next info
        // request for it skips the network lookup.
        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
            lastBadHtml = item.uri;
        showTrackInfoDialog(item, trackInfo);
        }

    // The track info helpers (Radio83066TrackInfoCallback, Radio83066ShowInfoRunnable) call these while they fill the info dialog's fields
    void cancelTrackInfoTimeout()
        {
        // Forget the info task
        pendingTask = null;
        }

    void stopTrackInfoTask()
        {
        // No lookup is pending any more
        pendingItem = null;
        }

    void updateTrackInfoText()
        {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
        }

    /**
     * Called from lookup callbacks, so the dialog work is posted to the UI handler. There it drops
     * the progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item,
            final TrackInfo2 passedTrackInfo)
        {
        // Clear the pending item references.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
            {
            handler.post(new Runnable() {
                @Override
                public void run()
                    {
                    removeDialog(3);
                    setTrackInfo(item, passedTrackInfo);
                    trackInfoScrollY = 0;

                    // Show the track info.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                    }
                });
            }
        }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
        {
        String shoutcastInfo;
        // For stream info the title becomes the item title, a blank line, then the song title; for
        // example "Station", "", "Tune" on three lines. The stats show online or offline (status
        // nonzero means online), listeners, peak, max and bitrate, one per line.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
            {
            // For a SHOUTcast stream, start with the item title and add
            // the station statistics.
            String nl = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + nl + nl + trackInfo.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
            }
        else
            {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
            }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared, so their sections are hidden, and the item's own
        // description fills the description section.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        }

    /**
     * The onClick() handler for the player controls.
     */
    @Override
    public void onClick(View v)
        {
        // Dispatches by view id. Play, pause and stop need a bound service. Previous and next fall
        // back to moving the local list cursor when the service plays another list. The two
        // indicators toggle shuffle and repeat.
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play)
            {
            if (audioService != null)
                {
                // The service receives this playlist and starts at its current index, or at index
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                }
            }
        else if (viewId == R.id.pause)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                }
            }
        else if (viewId == R.id.stop)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                }
            }
        else if (viewId == R.id.prev)
            {
            // When the service plays this list, the skip goes to the service. Otherwise only the
            // local cursor moves and the list redraws, and with no playlist a message is shown.
            if (isPlayingThisPlaylist())
                {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
                }
            else if (playlist != null)
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if (viewId == R.id.next)
            {
            if (isPlayingThisPlaylist())
                {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
                }
            else if (playlist != null)
                {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if (viewId == R.id.indicator_shuffle)
            {
            // Shuffle flips from the stored mode that getPlaylistMode returns, not from the list's
            // own field, and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_on));
                }
            else
                {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_off));
                }
            }
        else if (viewId == R.id.indicator_repeat)
            {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
            // A missing playlist counts as OFF, so the first press picks ONE_TRACK.
            Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rm)
                {
                case OFF:
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    private boolean isPlayingThisPlaylist()
        {
        // True only when the service is bound, a playlist exists, and the two playlists match by
        // isSameAs.
        boolean rval =
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()));
        return rval;
        }

    private void showPermissionDialog(String reason,
            DialogInterface.OnClickListener listenerOK,
            DialogInterface.OnCancelListener listenerCancel)
        {
        // Both buttons call listenerOK, so each caller's listener tells OK from Cancel by the
        // which argument. Dismissing with back calls listenerCancel.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok, listenerOK)
            .setNegativeButton(android.R.string.cancel, listenerOK)
            .setOnCancelListener(listenerCancel)
            .create()
            .show();
        }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
        {
        // Change the background of the music_controls layout to the toolbar color.
        if (color != -1)
            {
            // -1 means no swatch color. Otherwise the color is kept and painted behind the music
            // controls before the text color is applied.
            toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
            }

        applyToolbarTheme(textColor);
        }

    private void applyToolbarTheme(int textColor)
        {
        // Without a reported text color, take it from the toolbar theme.
        if (textColor == -1)
            {
            // Without a reported text color, the color comes from the toolbar theme attribute. If
            // the theme has none, toolbarTextColor keeps its last value.
            int themeResId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0)
                {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = textColor;
                }
            }
        else
            {
            toolbarTextColor = textColor;
            }

        // The alternate color defaults to the text color and becomes the theme accent when a
        // toolbar theme is set.
        toolbarTextColorAlt = toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0)
            {
            toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
            }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the same color.
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)this.findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(toolbarTextColor);
        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(toolbarTextColor);
        ImageView iconImage = (ImageView)this.findViewById(R.id.stop);
        if (iconImage != null)
            {
            iconImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        }

    private void setRingtoneFromItem(int position, int ringtoneType)
        {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony present for ringtones. Each failure shows its own message; the
        // item, folder and type then go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (ai != null)
                    {
                    // Live streams can't be used as sounds.
                    if (ai.type.isLiveStream())
                        {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                        }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                        }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", ai);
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

    /**
     * Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM only; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
        {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
            {
            switch (ringtoneType)
                {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        else
            resId = R.string.alarm_sound;
        return getString(resId);
        }

    private void playTrack(int position)
        {
        // The list cursor moves first, even without a service, so the row is marked current.
        // Playback starts only when the adapter has the item and the service is bound.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem ai = (adapter != null) ? adapter.getItem(position) : null;
        if ((ai != null) && (audioService != null))
            {
            // Copy the active playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes updateNowPlaying set the title from the service, since it
            // writes the title only when trackTitleView is null.
            trackTitleView = null;

            if (!serviceBound)
                {
                serviceBinding = true;
                // When the service is not bound, the same PLAY intent is used to bind, and
                // updateNowPlaying waits for onServiceConnected.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
                }
            updateNowPlaying();
            }
        }

    private void setShuffleMode(Playlist.ShuffleMode mode, String extra)
        {
        // The mode goes to this list, the service's list and the PLAYLIST_MODE preference that
        // getPlaylistMode reads first.
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            }

        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null)
            list.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                }
            }

        // Toast a message that shuffle is on or off.
        if ((extra != null) && (extra.length() > 0))
            showToast(extra);
        }

    private void setRepeatMode(Playlist.RepeatMode mode, String extra)
        {
        // The mode goes to the service, this list and the REPEAT_MODE preference, which lists
        // arriving through the manager read on load.
        if (audioService != null)
            {
            audioService.setRepeatMode(mode);
            }

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
                }
            }

        // Toast a message that repeat was set.
        if ((extra != null) && (extra.length() > 0))
            showToast(extra);
        }

    private void showToast(String message)
        {
        if ((message != null) && (message.length() > 0))
            {
            // A single Toast is reused, so quick repeated toggles replace its text instead of
            // queueing several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    private void updatePlayPauseButtons(boolean isPlaying)
        {
        // The pause button shows only while playing this screen's playlist; any other state shows
        // play.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
            }
        }

    private boolean isDifferentFromLastBad(String uri)
        {
        // A null URI counts as not different, so no stream lookup starts for it.
        return (uri != null) && !uri.equals(lastBadHtml);
        }

    private boolean isCachedFileAvailable(String filename)
        {
        AudioCacheService cache = audioCacheService;
        // False when the cache is unbound or the name is null or empty. Otherwise the name is
        // resolved through the cache's file path and checked on disk.
        return (cache != null) && (filename != null) && (filename.length() > 0) &&
                new File(cache.getFilePath(filename)).exists();
        }

    private void requestWriteSettingsPermission(int type, int position)
        {
        // The request is stored before the dialog. OK opens this package's write-settings screen
        // with request code 50, which onActivityResult watches; Cancel or dismissing clears the
        // stored request.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        }
                });
        }

    private void setPlaylistFromManager(Playlist newPlaylist)
        {
        // If the audio service is playing a matching playlist, carry its current
        // track over to the incoming list, then hand the new list to the service.
        if ((audioService != null) && (newPlaylist != null))
            {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
                {
                Playlist.isLoggingEnabled();
                if (pl != newPlaylist)
                    {
                    // If the service holds a different playlist, the method returns here and the
                    // service is left untouched.
                    if (!pl.isSameAs(newPlaylist))
                        return;

                    int oldCurrentTrack = pl.getCurrentIndex();
                    // If the old index is -1 or no longer names the service's current item, the
                    // track is found again in the new list, first by item, then by URI. For
                    // example, a track at index 4 that moved to 2 makes the new list's current
                    // index 2.
                    if ((oldCurrentTrack == -1) ||
                            !AudioItem.areSame(pl.getItem(oldCurrentTrack), audioService.getCurrentItem()))
                        {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                            {
                            oldCurrentTrack = newPlaylist.indexOf(ai);
                            if (oldCurrentTrack == -1)
                                oldCurrentTrack = newPlaylist.indexOfUri(ai.uri);
                            }
                        else
                            oldCurrentTrack = -1;
                        }
                    if (newPlaylist.isValidIndex(oldCurrentTrack))
                        newPlaylist.setCurrentIndex(oldCurrentTrack);
                    }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
                }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
            }
        }

    private void setCurrentTimeText(String value)
        {
        // The time view is looked up on first use and cached in a field.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(value);
        }

    private void setTrackTitle(String title)
        {
        // statusText is stored even when no view exists yet, so onSaveInstanceState and a later
        // lookup can restore the title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
        }

    private void expandPlaylist()
        {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83066_PlaylistManager.class);
        // The manager's static current playlist is seeded with an empty list carrying the name and
        // modes. The EXPAND request then gives the four resource array ids and asks for a save
        // after expanding; the result comes back as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio83066/radio_playlist_416339_432666_83066";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83066_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83066_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83066_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83066_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83066_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83066_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress at once, or marks it to start when the menu is created.
        updateRefreshItem();
        }

    private void refreshPlaylistView()
        {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its click and menu listener. Later
        // calls only swap its playlist, which keeps the RecyclerView's scroll state.
        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83066));
            }
        else
            {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }

        updateCacheState();

        // Scroll to where the list was last time.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            // Scrolls to the first fully visible row that savePlaybackState stored under
            // listIndex, or 0 when nothing was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
            }

        if ((playlist != null) && (audioService != null))
            {
            if (autoPlayTrack >= 0)
                {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service playing, or paused on this same list, is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                }
            else
                {
                // Without a requested track or a pending autoplay, the method ends here.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                }
            autoPlayPending = false;
            }
        }

    private SharedPreferences getAudioPreferences()
        {
        // One preference file holds the PLAYLIST_MODE and REPEAT_MODE values that setShuffleMode,
        // setRepeatMode, getPlaylistMode and the playlist receiver share.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
        }

    private Playlist.ShuffleMode getPlaylistMode()
        {
        // The stored mode wins; a bad stored name makes valueOf throw. With nothing stored, the
        // playlist's mode is used, then the service's, then SEQUENTIAL.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
            {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        return mode;
        }

    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            // -1 means no row is fully visible, so 0 is stored instead. The playback state name
            // and current track are added only when a playlist exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                        {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    editor.commit();
                    }
                }
            }
        }

    private boolean canWriteSettings()
        {
        // Before Android M (API 23) no per-app write-settings grant exists, so access counts as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
        }

    private boolean hasTelephony()
        {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
        // without calls.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    private void updateRefreshItem()
        {
        // Show the refresh progress now, or once the menu item exists.
        boolean startWhenReady;
        // progressWhenReady is saved in the instance bundle, so a pending indicator also survives
        // recreation and starts in onCreateOptionsMenu.
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
            }
        else
            startWhenReady = true;
        progressWhenReady = startWhenReady;
        }

    private void hideRefreshProgress()
        {
        // Collapses the refresh action view when the menu exists and clears the pending-start flag
        // either way.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
        }

    private void savePlaylist()
        {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83066.PlaylistManager.action.SAVE", null,
                this, Radio83066_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83066_playlist.json");
        // The manager reads the list to save from its static slot, so the slot must be set before
        // the SAVE intent starts.
        Radio83066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    private void startBlinking()
        {
        if (blinkTimer != null)
            blinkTimer.start();
        }

    private void stopBlinking()
        {
        // Blinking stops only when the time view exists. The view is then made visible, because
        // the timer may have left it hidden.
        if ((blinkTimer != null) && (timeCurrentView != null))
            {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

    private void resetSeekBar()
        {
        // Zeroes the seek bar, if the layout has one, and always resets the time text to "0:00".
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
        }

    protected void updateNowPlaying()
        {
        // Runs only while the service plays this list. A track with a position of -1 shows "0:00".
        // Playback reschedules progressUpdater after 1000 ms, and removeCallbacks keeps only one
        // tick pending however often this runs.
        if ((audioService != null) && isPlayingThisPlaylist())
            {
            if (audioService.hasTrack())
                {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Set the current time text.
                int millis = audioService.getPosition();
                setCurrentTimeText(millis != -1 ? TimeFormatter.format(millis) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                    {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    private static boolean controlsEnabled = true;
    private static AndromoActivity.ActivityChecker parentNavigation = new AndromoActivity.ActivityChecker();

    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's content between onPrepareDialog calls. Each is
     * written to the instance bundle, so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the stream whose info lookup last came back empty. It is saved in the bundle and
     * compared by isDifferentFromLastBad.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean resumedFlag;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    boolean showingTrackInfo;

    private CacheSession idleTask;
    /**
     * The single running cache sync pass. updateCacheState and onStop cancel it.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Station index used for share text. -1 until onCreate picks the default.
     */
    int stationId = -1;
    private TextView trackTitleView;
    private String statusText;
    /**
     * A ringtone request waiting on a permission or settings answer; -1 in both fields means none
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorAlt = -536870913;

    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent. -1 means no autoplay; it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
            {
            // The binder holds a reference to the service. The null checks below cover the case
            // where get() yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Hand the playlist to the service, or take over the service's
            // copy if it is the same playlist.
            if ((playlist != null) && (audioService != null))
                {
                // An empty or missing service list receives this screen's list. A matching
                // non-empty one replaces this screen's list, so both share one object and its
                // current track.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                    {
                    if (playlist.isSameAs(serviceList))
                        {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                        }
                    }
                else
                    {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    }

                if (autoPlayTrack >= 0)
                    {
                    // Same precedence as in refreshPlaylistView: the requested track plays when
                    // the service is stopped, or paused on another list.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;  // Keep us from doing this again.
                    autoPlayPending = false;
                    return;
                    }
                if (autoPlayPending)
                    {
                    playTrack(0);
                    autoPlayPending = false;
                    }
                }
            }

        @Override
        public final void onServiceDisconnected(ComponentName className)
            {
            serviceBound = false;
            }
        };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
            {
            // Merges the shared audio_cache.dat records, switches the service to this screen's own
            // cache file, then runs a cache pass.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83066_cache.dat");
            updateCacheState();
            }

        @Override
        public final void onServiceDisconnected(ComponentName className)
            {
            // The cache reference is cleared when the process link is lost, so later passes see no
            // cache.
            audioCacheService = null;
            idleTask = null;
            }
        };

    /**
     * Bundle keys used by onCreate and onSaveInstanceState; the two must use the same strings.
     */
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Each timer tick flips the time text between visible and invisible, which makes it blink
     * while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
            {
            // Blink the current time display.
            if (timeCurrentView != null)
                {
                timeCurrentView.setVisibility((blinkVisible ?
                        View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Runs about once a second while playing and reposts itself. A position of -1 shows "0:00",
     * and ProgressBar clamps setProgress(-1) to its minimum. Without a seek bar it reposts on the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
            {
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        Radio83066.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(position);
                        Radio83066.this.setCurrentTimeText("0:00");
                        }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio83066.this.progressUpdater, 1000L);
                    return;
                    }
                int position = audioService.getPosition();
                if (position != -1)
                    Radio83066.this.setCurrentTimeText(TimeFormatter.format(position));
                else
                    Radio83066.this.setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    Radio83066.this.timeCurrentView.postDelayed(Radio83066.this.progressUpdater, 1000L);
                }
            }
        };
    }
