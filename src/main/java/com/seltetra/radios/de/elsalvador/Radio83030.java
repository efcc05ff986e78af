/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache records. onCreate either
 * builds the playlist at once from four parallel resource arrays or asks
 * Radio83030_PlaylistManager to load or expand it. In the second case the result arrives as a
 * local broadcast handled by PlaylistManagerReceiver. Buttons and context-menu choices send
 * explicit intents to the audio or cache service, and the audio service's broadcasts update the
 * buttons, the title, the seek bar and a blinking time display. onStart binds both services and
 * registers the three receivers, and onStop undoes all of it, so service-dependent fields are only
 * reliable between those two calls.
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
 * The activity is its own click listener for the transport buttons and, through refreshList, the
 * item-click and context-menu listener of the AudioListAdapter. The adapter reports track indexes
 * into the activity's playlist field.
 */
public class Radio83030 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. Its only use is in isParentReachable, which
     * passes this activity and the key "material".
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio83030_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isReachable( this, "material" );
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request code 50 is the one requestWriteSettings passes to startActivityForResult when it
     * opens the system write-settings screen. If the permission was granted there, the stored
     * ringtone, notification or alarm request is retried through requestSetAudio. If it was not
     * granted, the request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both pending values are set together and reset together. A -1 in either
                    // means the dialog was cancelled or the request already ran, so there is
                    // nothing to resume.
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        requestSetAudio( pendingType, pendingIndex );
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                
                break;
            
            default:
                break;
        }
        
        // The superclass still sees every result, including code 50, after the pending request has
        // been handled here.
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick( View v )
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // The activity's playlist goes to the service before the PLAY intent, so the
                // TRACK_INDEX extra refers to that list. Without a playlist the start index is 0.
                if (audioService != null)
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", startIndex );
                    serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
                    startService( serviceIntent );  // Calls audioService.onStartCommand()
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );  // Calls audioService.onStartCommand()
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );  // Calls audioService.onStartCommand()
                }
            }
            else if (id == R.id.prev)
            {
                // isCurrentPlaylistPlaying only checks that the service holds this list, so the
                // service moves to the previous track even while paused or stopped. When the
                // service holds another list, only the local current index moves, and the redraw
                // makes the highlight follow it.
                if (isCurrentPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );  // Calls audioService.onStartCommand()
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    // This branch is reached only when isCurrentPlaylistPlaying returned true,
                    // which already required audioService to be non-null.
                    Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks this as a step the user asked for. It moves the selection
                        // without starting playback.
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between exactly these two. setShuffleMode also stores the choice in preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the cycle starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Negative indexes are ignored. Any other index is passed to playTrack, which sends a PLAY
     * only if the adapter has an item there and the service is connected.
     */
    @Override
    public void onItemClick( int index )
    {
        if (index < 0) {
            return;
        }

        playTrack( index );
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The group id of each entry is the action code and the item id is the track index, and
     * onContextItemSelected reads both back. The ringtone entry also needs a phone-capable device,
     * and every other action entry is added only when its can* flag is true.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        if (playlist != null && playlist.isValidIndex( index ))
        {
            AudioItem audioItem = playlist.getItem( index );
            if (audioItem != null)
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            
            // hasPhone treats a missing TelephonyManager as a phone, so the ringtone entry then
            // depends on canSetRingtone alone.
            if (canSetRingtone && hasPhone())
            {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if (canSetNotification)
            {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }
            if (canSetAlarm)
            {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (canShare)
            {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * The item id carries the track index set by onCreateItemContextMenu, and -1 marks an entry
     * without a track, which goes to the superclass. Groups 11 to 19 are not added by
     * onCreateItemContextMenu, but they are read with the same index convention.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected( item );
        }
        
        switch (item.getGroupId())
        {
            // Setting a ringtone first needs WRITE_SETTINGS. If it is missing, the user is sent to
            // the system screen, and onActivityResult resumes the request with the stored type and
            // index. The item counts as consumed either way.
            case 1:     // Ringtone
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudio( 1, index );
                    }
                    else
                    {
                        requestWriteSettings( 1, index );
                    }
                    return true;
                }
                break;
            
            case 2:     // Notification
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudio( 2, index );
                    }
                    else
                    {
                        requestWriteSettings( 2, index );
                    }
                    return true;
                }
                break;
            
            // Menu group 3 is passed on as type 3. requestSetAudio and onRequestPermissionsResult
            // both turn it into setAudioAs type 4, the value getRingtoneTypeName accepts for the
            // alarm sound.
            case 3:     // Alarm
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudio( 3, index );
                    }
                    else
                    {
                        requestWriteSettings( 3, index );
                    }
                    return true;
                }
                break;
            
            // The shared text comes from getNowPlayingText, which already wraps the title in
            // listening_to. For an item with neither title nor uri, the text falls back to
            // listening_to with the current station's name.
            case 4:     // Share
                if (canShare)
                {
                    int errID;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText( audioItem );
                            
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );
                            }
                            
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                        }
                        else
                        {
                            errID = R.string.error_could_not_get_selected_item;
                            Toast.makeText( this, errID, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        errID = R.string.error_no_playlist;
                        Toast.makeText( this, errID, Toast.LENGTH_LONG ).show();
                    }
                    
                    // When no intent was built, a toast has already explained why, and the break
                    // still leads to the final return true.
                    if (shareIntent != null)
                    {
                        startActivity( shareIntent );
                        return true;
                    }
                }
                break;
            
            // Storing the item before showDialog matters because onPrepareDialog for
            // DIALOG_ID_GET_TRACK_INFO reads trackInfoItem to choose and start the lookup task.
            case 6:     // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if (audioItem != null)
                    {
                        audioItem.type.isStream();
                        trackInfoItem = audioItem;
                        showDialog( DIALOG_ID_GET_TRACK_INFO );
                    }
                }
                break;
            
            // Streams and non-downloadable items are skipped. The cache service receives a ready
            // PLAY PendingIntent to fire once the download finishes. It carries the track index,
            // the playlist id and the manager's action prefix, plus a nested PendingIntent that
            // loads Radio83030_playlist.json.
            case 11:    // Download to cache and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        // The two PendingIntents get separate request codes from IdGenerator.
                        // PendingIntents whose request codes and intents both match are treated as
                        // the same one, so distinct codes keep the nested load intent and the play
                        // intent apart.
                        int requestCode = IdGenerator.next();
                        
                        Playlist autoPlaylist = playlist;
                        String autoTrackTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent( "com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class );    // This is an explicit intent
                        autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index );
                        autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
                        if (autoPlaylist != null)
                        {
                            autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", autoPlaylist.id );
                        }
                        autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83030_PlaylistManager.getActionPrefix() );
                        if (autoTrackTitle != null && !autoTrackTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TITLE", autoTrackTitle );
                        }
                        
                        Intent autoPlayLoadPlaylistIntent = Radio83030_PlaylistManager.buildLoadIntent( this, "Radio83030_playlist.json" );
                        autoPlayIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), autoPlayLoadPlaylistIntent, 0 ) );
                        
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService( this, requestCode, autoPlayIntent, 0 );
                        
                        if (autoPlayPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise an explicit
                            // DOWNLOAD intent with the same uri, the AUTOPLAY flag and the play
                            // PendingIntent starts the service, so the request still goes out
                            // before the binding completes or after it is gone.
                            if (cacheService != null)
                            {
                                cacheService.download( audioItem.uri, false, true, autoPlayPendingIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayPendingIntent );
                                startService( downloadIntent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
                
            // Same guard and same two routes as the download-and-play case, with AUTOPLAY false
            // and no play intent, so the file is only stored.
            case 12:    // Download to cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download( audioItem.uri );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri );
                            downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }
                break;
            
            // Cancelling has no intent fallback, so it is ignored while the cache service is
            // unbound.
            case 13:    // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            
            // Both groups play the chosen track, by the same path as a normal row tap.
            case 14:
            case 15:    // Play the track
                playTrack( index );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            // Pausing applies only when the service holds this playlist and the chosen row is its
            // current track. A pause chosen on any other row does nothing. Auto-play is turned off
            // first.
            case 16:    // Pause
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                    if (isPlaylistItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( serviceIntent );  // Calls audioService.onStartCommand()
                    }
                }
                break;
                
            case 17:    // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                    if (isPlaylistItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( serviceIntent );  // Calls audioService.onStartCommand()
                    }
                }
                break;
                
            // The cache play count for the track's uri goes back to 0 whenever the cache service
            // is bound. The service is stopped only if this row is the current track of the shared
            // list. The list is redrawn only if one of those changes happened.
            case 18:    // Reset the playback position
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                    boolean isReset = false;
                    
                    if (isPlaylistItem)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        audioService.stopPlayback();
                        
                        if (cacheService != null)
                        {
                            cacheService.setCount( playlist.getUri( index ), 0 );
                        }
                        isReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setCount( playlist.getUri( index ), 0 );
                        isReset = true;
                    }
                    
                    if (isReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            
            // With the cache service unbound, deletion is sent as an explicit DELETE intent, so it
            // is carried out even before binding completes.
            case 19:    // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete( audioItem.uri );
                        }
                        else
                        {
                            // Ask the cache service to delete the cached file
                            Intent deleteIntent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri );
                            startService( deleteIntent );
                        }
                    }
                }
                break;
            
            default:
                return super.onContextItemSelected( item );
        }
        // Every handled group ends here with true, including those whose preconditions failed. So
        // an entry from these groups is never passed on to the superclass.
        return true;
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Inherited method calls setContentView()
        super.onCreate( savedInstanceState );
        
        // The broadcast manager must exist before onStart, which registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        
        setToolbarTitle( R.string.Radio83030_activity_title );
        
        // The stub is replaced by the radio_controls layout. NO_ID as the inflated id lets the
        // inflated root keep its own id, and the buttons are then found by id within the activity.
        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if (viewStub != null)
        {
            viewStub.setLayoutResource( R.layout.radio_controls );
            viewStub.setInflatedId( View.NO_ID );
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility( View.GONE );
            }
        }
    
        // Each button lookup runs only when the field is still null. All three buttons send their
        // clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null)
        {
            playButton.setOnClickListener( this );
        }
            
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener( this );
        }
    
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener( this );
        }
    
        // Later code such as onClick, playTrack and AudioServiceReceiver uses recyclerView without
        // a null check. So it has to be set here before any service or broadcast callback can
        // arrive.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
    
        // The station index set here is used only for the share fallback text, through
        // StationNames.getName.
        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex( this );
        }
        
        // A pending lookup also counts as getting track info. For example, a saved trackInfoItem
        // with showingTrackInfo false still sets this to true, so the playlist load further down
        // ignores the age limit.
        boolean bGettingTrackInfo;
        if (savedInstanceState != null)
        {
            bGettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = bGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if (trackInfoItem != null)
            {
                bGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            
            // The saved status line is shown again at once, before the audio service is bound.
            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null)
            {
                setTrackTitle( statusText );
            }
            
            // If we were previously expanding the playlist, we will have stored this here in onSaveInstanceState()
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
    
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            bGettingTrackInfo = false;
        }
    
        // Check to see if we are supposed to be starting by auto-playing a track
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch. After recreation the saved state
        // wins, and -1 means no track was requested. The index is consumed once, by
        // onServiceConnected or by refreshList, whichever finds the playlist and the service
        // together.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
    
        // autoPlayFirst is cleared here and set nowhere else, so track 0 is never started
        // automatically from this path.
        autoPlayFirst = false;
    
        // When the manager is idle, an expandable playlist is loaded through the manager and a
        // fixed one is built here from the resource arrays and shown at once. When the manager is
        // busy, its result arrives later through PlaylistManagerReceiver.
        if (!Radio83030_PlaylistManager.isLoading( this ))
        {
            playlistExpandable = Playlist.isExpandable( this,
                                                        R.array.Radio83030_track_types,
                                                        R.array.Radio83030_track_files );
        
            if (playlistExpandable)
            {
                // needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item, so
                // it is set before the menu is built.
                needRefreshAction = true;
            
                // Showing or fetching track info bypasses the playlist age check (one day otherwise)
                loadPlaylist( !showingTrackInfo && !bGettingTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // The fixed playlist combines four parallel arrays: files, titles, descriptions
                // and types. Repeat starts OFF, and shuffle comes from getShuffleMode, so the
                // stored user choice applies.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Radio83030/radio_playlist_416339_432666_83030";
                Playlist.PlaylistExpander tracks = expander.fromResources( this, R.array.Radio83030_track_files, R.array.Radio83030_track_titles, R.array.Radio83030_track_descriptions, R.array.Radio83030_track_types );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                
                refreshList();
            }
        }
        else
        {
            // After recreation, playlistExpandable and needRefreshAction keep their saved values.
            // Both are computed from the resource arrays only on a fresh start.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                                                                                R.array.Radio83030_track_types,
                                                                                R.array.Radio83030_track_files );
            }
            
            // If the manager is already expanding, the refresh spinner is started. If the menu
            // does not exist yet, startRefreshProgress only sets a flag that onCreateOptionsMenu
            // acts on.
            if (Radio83030_PlaylistManager.isExpanding( this ))
            {
                startRefreshProgress();
            }
        }
            
        // With this stream set, the hardware volume keys control music volume while the activity
        // is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adContainer );
        
        // Remember the initial display orientation
        Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Apply the default colors from the toolbar theme
        applyColors( -1 );
    }
    
    /**
     * The info view is inflated once per dialog and kept in trackInfoView so onPrepareDialog can
     * fill it. OK and cancel both clear showingTrackInfo, so a dismissed dialog is not saved as
     * showing.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
            }
            
            // Cancelling the progress dialog stops the running lookup and forgets its item.
            // removeDialog means the next showDialog builds a fresh dialog and goes through
            // onPrepareDialog again. Nothing is cleared if no task is running.
            case DIALOG_ID_GET_TRACK_INFO:
            {
                ProgressDialog d = new ProgressDialog( this );
                d.setMessage( getString( R.string.getting_track_info ) );
                d.setIndeterminate( true );
                d.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( DIALOG_ID_GET_TRACK_INFO );
                        }
                    }
                } );
                return d;
            }
            
            default:
                return super.onCreateDialog( id );
        }
    }
    
    /**
     * The share item becomes an always-visible toolbar action when showShareAction is set, and is
     * removed otherwise. The refresh item is kept only for an expandable playlist, and its
     * reference is stored so startRefreshProgress can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if (showShareAction)
        {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null)
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (item != null)
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        
        if (needRefreshAction)
        {
            refreshItem = menu.findItem( R.id.refresh );
            // A spinner requested before the menu existed, for example by onCreate during an
            // expansion, is started now that refreshItem is available.
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        
        return super.onCreateOptionsMenu( inflater, menu, false );    // False so we can do our own thing with the inflater
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adContainer );
    }
    
    /**
     * Only the track-info lookup is cancelled here. The service bindings and receivers are
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * A choice left unhandled here falls through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            
            case R.id.refresh:
                // savePrefs stores the list scroll position before expandPlaylist replaces the
                // playlist.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            
            // Each repeat option needs a playlist. Without one the choice is left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            // The share text prefers the service's now-playing text whenever the service is
            // active, and drops the no_track placeholder. For example, title "Song" with a
            // shareable uri "u" gives listening_to("Song") followed by " u". Without an active
            // service it uses the playlist's current item, and the station name comes last.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ))
                    {
                        nowPlayingText = getString( R.string.listening_to, title );
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = getNowPlayingText( playlist.getCurrentItem() );
                }
                
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString( R.string.listening_to, StationNames.getName( this, stationIndex ) );
                }
                    
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( shareIntent );
                handled = true;
                break;
            }
            
            // Both shuffle options leave handled false, so super.onOptionsItemSelected also
            // receives the item after the mode has been stored.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            
            // Stop is sent through the same explicit STOP action as the stop button, and the item
            // counts as handled even with no service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( serviceIntent );  // Calls audioService.onStartCommand()
                }
                handled = true;
                break;
            
            default:
                handled = false;
                break;
        }
        
        if (!handled)
        {
            handled = super.onOptionsItemSelected( item );
        }
        
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        // The scroll position and playback state are saved on every pause, so they survive the
        // process ending while in the background.
        super.onPause();
    
        savePrefs();
        
        // This undoes the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }
    
    /**
     * Both managed dialogs are filled here on every showDialog. For the info dialog, each of the
     * artist, album, year, stream and description sections hides its heading, divider and text
     * together when its field is null or empty.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
                // Filling is skipped unless the info dialog is flagged as showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update the view
                    TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if (titleText != null)
                    {
                        String title;
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle == null || (trackInfoTitle.length() == 0))
                        {
                            title = getString( R.string.track_has_no_title );
                        }
                        else
                        {
                            title = trackInfoTitle;
                        }
                        titleText.setText( title );
                    }
                    
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if (trackInfoArtist == null || (trackInfoArtist.length() == 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility( View.GONE );
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if (artistText != null)
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if (trackInfoAlbum == null || (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility( View.GONE );
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if (albumText != null)
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear == null || (trackInfoYear.length() == 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility( View.GONE );
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if (yearText != null)
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if (trackInfoShoutcast == null || (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    
                    View descHeading = trackInfoView.findViewById( R.id.description_heading);
                    View descLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descText = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if (trackInfoDescription == null || (trackInfoDescription.length() == 0))
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility( View.GONE );
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility( View.GONE );
                        }
                        if (descText != null)
                        {
                            descText.setVisibility( View.GONE );
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility( View.VISIBLE );
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility( View.VISIBLE );
                        }
                        if (descText != null)
                        {
                            descText.setText( trackInfoDescription );
                            descText.setVisibility( View.VISIBLE );
                            
                            // Posting the scroll defers it until the view has been laid out with
                            // the new text. trackInfoScrollY is 0 for fresh info and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null)
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                }
                break;
    
            // The lookup is chosen by item type. A stream is queried by uri through
            // StreamInfoTask, unless it is the uri in lastBadHtml, which gets empty info straight
            // away. A packaged asset is read through a file descriptor, and any other item is
            // fetched remotely by uri.
            case DIALOG_ID_GET_TRACK_INFO:
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isStream())
                    {
                        // It's a radio stream
                        if (isNewUrl( item.uri ))
                        {
                            trackInfoItem = item;
                            
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            StreamInfoTask task = new StreamInfoTask( new Radio83030AudioLoadListener( this, item ) );
                            trackInfoTask = task;
                            
                            task.execute( item.uri );
                        }
                        else
                        {
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        
                        // The asset and remote tasks share this one callback, which receives both
                        // the activity and the item.
                        TrackInfoCallback listener = new Radio83030TrackInfoCallback( this, item );
                        
                        boolean bInPackage = item.isAsset();
                        if (bInPackage)
                        {
                            AssetInfoTask task = new AssetInfoTask( listener );
                            trackInfoTask = task;
    
                            try
                            {
                                String fileName = item.uri;
                                // Asset names are relative to playlist.folder when one is
                                // set. For example, folder "music" with uri "a.mp3" opens
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals( folder ))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd( fileName );
                                task.execute( afd );
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                
                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (handler != null)
                                {
                                    handler.post( new Radio83030ShowInfoRunnable( this, item ) );
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask( listener );
                            trackInfoTask = task;
                            task.execute( item.uri );
                        }
                    }
                }
                else
                {
                    // Preparing the progress dialog with no item, for example after the item was
                    // cleared, posts Radio83030ErrorRunnable instead of starting a task.
                    if (handler != null)
                    {
                        handler.post( new Radio83030ErrorRunnable( this ) );
                    }
                }
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }
    
    /**
     * The request code is the pending type that requestSetAudio used: 1 ringtone, 2 notification,
     * 3 alarm. Code 3 becomes setAudioAs type 4, as in requestSetAudio. An empty grantResults, as
     * on a cancelled request, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs( pendingIndex, 1 );
                }
                break;
            
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs( pendingIndex, 2 );
                }
                break;
            
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs( pendingIndex, 4 );
                }
                break;
            
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        
        // The pending request is cleared whatever the outcome, even for request codes passed on to
        // the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }
    
    /**
     * Only an expandable playlist is checked on return. If the manager reports EXPANDED,
     * expandPlaylist runs again and returns early. A SAVED status reloads the file with the
     * one-day age limit, and other statuses leave the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.reset();
            
            PlaylistStatus status = Radio83030_PlaylistManager.readStatus( this );
            if (status == PlaylistStatus.EXPANDED)
            {
                // The playlist was expanded while we weren't looking
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist( 86400000L );
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears this flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
     * live dialog only while it is showing. Otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    
        // trackInfoItem is written only when a lookup is pending, so onCreate can read its
        // presence as an unfinished lookup.
        if (trackInfoItem != null)
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
    
        outState.putString( "LastBad7Html", lastBadHtml );
        
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // If we're in the process of expanding the playlist, we need to preserve this state
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    
        outState.putString( "StatusText", statusText );
    }
    
    /**
     * Each step is guarded, so a second onStart without onStop does not bind or register twice.
     * refreshPlaybackUi runs at the end in case the service is already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Get the player type
        playerType = PodcastPreferences.getPlayerType( this );
        
        // audioServiceBinding is set before bindService because onServiceConnected comes later. It
        // stops a second bind in the meantime and tells onStop to unbind a binding that has not
        // completed.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
    
            Intent intent =  new Intent( "com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class );    // This is an explicit intent
            intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
            
            // The START intent carries player type 3, the same value later written to
            // audioService.playerType.
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound)
        {
            // bindService returns whether the bind was accepted, so a refused bind leaves
            // cacheServiceBound false and onStop skips unbinding.
            cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }
        
        if (audioServiceReceiver == null)
        {
            // These are the five broadcasts from the audio service, which AudioServiceReceiver
            // handles for this playlist only.
            IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new Radio83030.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new Radio83030.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error results from Radio83030_PlaylistManager
            // all go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new Radio83030.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }
        
        refreshPlaybackUi();
    }
    
    /**
     * onStop undoes onStart in reverse. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers and stops
     * the blinker and the progress ticker.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Radio83030_PlaylistManager.isSaving( this ))
        {
            requestSavePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        
        // The audio binding is released even if only requested, since bindService was already
        // called for it.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService( audioServiceConnection );
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        
        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        stopBlinking();
        if (timeCurrent != null)
        {
            timeCurrent.removeCallbacks( progressUpdater );
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks( progressUpdater );
        }
        
        // Clearing trackTitle makes refreshPlaybackUi set the title again after the next onStart.
        // The seek bar and title are looked up again on their next use.
        trackTitle = null;
        seekBar = null;
        
        stopRefreshProgress();
    }
    
    /**
     * -1 means the toolbar produced no swatch. The controls background is recoloured only for a
     * real colour, while applyColors always runs, using the theme text colour when the window
     * swatch is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int windowSwatchColor)
    {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById (R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor( toolbarColor );
            }
        }
        applyColors( windowSwatchColor );
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * super.onCreate calls this, and audio_main must supply the music_controls stub, the recycler
     * and contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }
    
    /**
     * Set in onCreate and read by most UI paths. refreshList is the only method that checks it for
     * null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    // The stored mode first; without one, the playlist's, the service's, then sequential
    private Playlist.ShuffleMode getShuffleMode()
    {
        // setShuffleMode stores the value as mode.name(), so valueOf reads it back as the same
        // constant. A stored string that matches no constant would throw IllegalArgumentException.
        String stored = getAudioPreferences().getString( "PLAYLIST_MODE", null );
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf( stored ) : null;
        
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /**
     * The ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2 is the result
     * dialog and 3 the progress dialog shown during a lookup.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    
    /**
     * Holds the last live-stream uri whose lookup came back with no info. isNewUrl rejects it, so
     * that stream is answered with empty info instead of being queried again. It is saved in the
     * instance state and can be read from another thread.
     */
    volatile String lastBadHtml;
    
    private boolean retainingInstance;
    
    /**
     * True when the playlist is expandable. onCreateOptionsMenu uses it to keep or remove the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before refreshItem existed. onCreateOptionsMenu starts the
     * spinner and clears the flag, and it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    
    /**
     * The info fields are package-private so the track-info helper classes can reach them.
     * onPrepareDialog reads them to fill the dialog, and onSaveInstanceState keeps them across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * The auto-play requests, consumed by onServiceConnected or refreshList: a specific index,
     * with -1 for none, or the first track.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    
    /**
     * The ringtone, notification or alarm request (1, 2 or 3) and its track index, kept across the
     * permission and settings round trips. Both are -1 when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    private MenuItem refreshItem;
    
    private boolean playlistExpandable;
    
    /**
     * Null until it is built or loaded. It may be swapped for the service's own instance in
     * onServiceConnected, after which the activity and the service share one object, including its
     * current index.
     */
    private Playlist playlist;
    private CacheSession cacheTracker;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast is reused by showToast, so a new message replaces the text shown instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    private int toolbarColor;
    private String statusText;
    /**
     * The starting tint colours, replaced by applyColors during onCreate.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    
    int stationIndex = -1;
    
    /**
     * The bound flag is set in onServiceConnected. The binding flag covers the gap between
     * bindService and that callback.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    
    private LocalBroadcastManager broadcastManager;
    private Radio83030.AudioServiceReceiver audioServiceReceiver;
    
    private Radio83030.PlaylistManagerReceiver playlistManagerReceiver;
    
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    
    private boolean canShare = true;
    
    private boolean showShareAction = true;
    
    /**
     * Created with the activity on the main thread, so runnables posted through it, such as
     * showTrackInfo's, run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    private Radio83030.CacheSyncTask cacheSyncTask;
    
    /**
     * Brings the cache service's records in line with the files on disk and with what the audio
     * service is playing. It runs in the background, returns whether anything changed, and
     * triggers a list redraw when it did. updateCacheState sets radio before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio83030 radio;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Object doInBackground( Object[] params )
        {
            Playlist currentList = radio.playlist;
            AudioCacheService cache = radio.cacheService;
            AudioService audioService = radio.audioService;
            boolean updated = false;
            
            if (currentList != null && cache != null)
            {
                // A cached file counts only while external storage is mounted, and queued
                // downloads are started only with a network.
                boolean playModeAllowsCaching = "mounted".equals( Environment.getExternalStorageState() );
                boolean playModeAllowsDownloads = NetworkState.isAvailable();
                
                if (audioService != null)
                {
                    boolean currentPlaylist = currentList.isSameAs( audioService.getPlaylist() );
                    // When the service holds another list, the now-playing item is
                    // AudioItem.empty(), which is what each row is compared against.
                    AudioItem nowPlayingItem = (currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = currentList.size();
                    // The loop checks isCancelled on every item, so a task replaced by
                    // updateCacheState stops early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentList.getItem( i );
                        if (audioItem == null)
                        {
                            continue;
                        }
    
                        String from = audioItem.uri;
                        boolean isNowPlayingItem = audioItem.isSameAs( nowPlayingItem );
                        
                        if (cache.contains( from ))
                        {
                            CacheItem cacheItem = cache.getItem( from );
                            
                            // A record whose file is gone from the cache, or that exists while
                            // storage is not mounted, is marked as having no file.
                            if (cacheItem.cached)
                            {
                                if (!(playModeAllowsCaching && radio.isFileInCache( cacheItem.fileName )))
                                {
                                    // Data disappeared
                                    cache.setDownloaded( from, false );
                                    updated = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if (playModeAllowsCaching && radio.isFileInCache( cacheItem.fileName ))
                                {
                                    cache.setDownloaded( from, true );
                                }
                                else
                                {
                                    // Data disappeared
                                    cache.setState( from, CacheItem.CacheState.NONE );
                                }
                                updated = true;
                            }
                                
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With a network, a QUEUED record is downloaded again, but only for a
                            // downloadable non-stream item.
                            if ( playModeAllowsDownloads && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                // Kick the file download, if possible
                                if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                {
                                    cache.download( audioItem.uri );
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                     && (!currentPlaylist || !isNowPlayingItem))
                            {
                                // Repair the audio cache
                                cache.setState( from, CacheItem.CacheState.STOPPED );
                                updated = true;
                            }
                        }
    
                        // Reflect the playback state of the now-playing item
                        if (currentPlaylist && isNowPlayingItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cache.setState( from, CacheItem.CacheState.STREAMING );
                                }
                                else
                                {
                                    cache.setState( from, CacheItem.CacheState.PLAYING );
                                }
                            }
                            else
                            {
                                if (!audioService.isPaused())
                                {
                                    continue;
                                }
                                cache.setState( from, CacheItem.CacheState.PAUSED );
                            }
                            updated = true;
                        }
                    }
                }
                else
                {
                    int itemCount = currentList.size();
                    for ( int i = 0; i < itemCount && !isCancelled(); ++i )
                    {
                        AudioItem audioItem = currentList.getItem( i );
                        if (audioItem == null)
                        {
                            continue;
                        }
                        
                        String from = audioItem.uri;
                        
                        if (cache.contains( from ))
                        {
                            CacheItem cacheItem = cache.getItem( from );
                            
                            if (cacheItem.cached)
                            {
                                if (playModeAllowsCaching && radio.isFileInCache( cacheItem.fileName ))
                                {
                                    continue;
                                }
                                // Data disappeared
                                cache.setDownloaded( from, false );
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (playModeAllowsCaching && radio.isFileInCache( cacheItem.fileName ))
                                {
                                    cache.setDownloaded( from, true );
                                }
                                else
                                {
                                    // Data disappeared
                                    cache.setState( from, CacheItem.CacheState.NONE );
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            else if (currentList != null)
            {
                AudioCacheService service = radio.cacheService;
            }
            
            return new Boolean( updated );
        }
        
        /**
         * The list is redrawn only when the background pass reported a change and the recycler
         * still exists.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean updated = (Boolean)result;
            
            if ( !isCancelled() && updated && radio.recyclerView != null )
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals( action ))
            {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals( action );
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }
    
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio83030_PlaylistManager and makes the resulting playlist the activity's own.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            
            if ("com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
            {
                // Checked before the playlist field is replaced, so it compares the service with
                // the old list. A service with no list at all also counts as current.
                boolean bPlaylistIsCurrent = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )))
                {
                    bPlaylistIsCurrent = true;
                }
                
                // A loaded list starts with the stored repeat mode (OFF when none is stored) and
                // the activity's shuffle mode, whatever was saved with it.
                String storedRepeatMode = getAudioPreferences().getString( "REPEAT_MODE", null );
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through its static current playlist, not
                // through an intent extra.
                Playlist loadedPlaylist = Radio83030_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Apply the activity settings to the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // injectPlaylist moves the service's current track and state into the new list
                    // before the adapter is given it. The save request then stores the list with
                    // the activity's modes applied.
                    injectPlaylist( playlist );
                    refreshList();
                    requestSavePlaylist();
                    
                    if (bPlaylistIsCurrent)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    
                    refreshPlaybackUi();
                    
                    // A track still paused in the reloaded list gets its blinking time display
                    // back.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
            {
                // Get the distribution expanded
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Same adoption as for a loaded list, but no save is requested here, because
                // expandPlaylist already sent SAVE_AFTER_EXPANDING true. The spinner stops in any
                // case.
                boolean bPlaylistIsCurrent = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )))
                {
                    bPlaylistIsCurrent = true;
                }
    
                String storedRepeatMode = getAudioPreferences().getString( "REPEAT_MODE", null );
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio83030_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // Apply the activity settings to the expanded playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    
                    injectPlaylist( playlist );
                    refreshList();
                    
                    if (bPlaylistIsCurrent)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                
                stopRefreshProgress();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
            {
                // Nothing to do
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.broadcast.ERROR".equals( action ))
            {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String statusText = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS" );
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusText );
                    
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Every broadcast is dropped unless the service holds this activity's playlist, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals( action ))
            {
                String state = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.STATE" );
                intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0 );
                // Preparing shows the title and the pause button and zeroes the progress. Stopped
                // zeroes the progress and clears a real title. Playing refreshes the whole
                // playback UI, and Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf( state ))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText( "0:00" );
                        break;
                    
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // The Stopped case leaves the no_track placeholder and a null status text
                        // in place. Any other title is blanked.
                        if (statusText != null && !statusText.equals( getString( R.string.no_track ) ))
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    
                    default:
                        break;
                }
                
                // After every state change the rows are redrawn and the cache sync runs again, so
                // row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
                return;
            }
            
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals( action ))
            {
                // onStop sets seekBar to null, so it is found again here. Without a seek bar only
                // the time text moves.
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById( R.id.seekbar );
                }
                if (seekBar != null)
                {
                    int position = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setTimeText( TimeFormatter.format( position ) );
                    return;
                }
                int position = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0 );
                setTimeText( TimeFormatter.format( position ) );
                return;
            }
            
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                String nowPlayingText = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT" );
                // Empty or missing text shows the no_track placeholder. Non-empty text arriving
                // while the service is stopped and a real title is shown blanks it instead, so a
                // late update cannot bring back a stopped track's name.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals( getString( R.string.no_track ) ))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                setTrackTitle( nowPlayingText );
                return;
            }
            
            // TRACK_CHANGED needs no action here. An ERROR broadcast with a message replaces the
            // title with it.
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals( action )
                && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals( action ))
            {
                String errorMessage = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE" );
                if (errorMessage != null)
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }
    
    // Merges the service's playback state into the given playlist and hands it to the service
    private void injectPlaylist( Playlist expandedPlaylist )
    {
        if (audioService != null && expandedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // If the service already holds this very playlist, only its player state is
                // copied. Otherwise the current track is carried into the new list, but only when
                // the service's list passes isSameAs against it.
                if (currentPlaylist != expandedPlaylist)
                {
                    // Example: the service's list has index 2 on item A but the service is playing
                    // B. B is looked up in the new list, first by item and then by uri, and if
                    // found at 5 that becomes the current index. If it is not found, the new list
                    // keeps its own index.
                    if (!currentPlaylist.isSameAs( expandedPlaylist ))
                    {
                        return;
                    }

                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame( currentPlaylist.getItem( currentTrackIndex ), audioService.getCurrentItem() ))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrackIndex = expandedPlaylist.indexOf( currentItem );
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = expandedPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    if (expandedPlaylist.isValidIndex( currentTrackIndex ))
                    {
                        expandedPlaylist.setCurrentIndex( currentTrackIndex );
                    }
                }
                // The service's playback state is copied into the new list in every case where the
                // service had a list.
                expandedPlaylist.playbackState = audioService.getState();
            }
            // With no list in the service, the new one is handed over directly without any
            // merging.
            audioService.setPlaylist( expandedPlaylist );
            audioService.playerType = 3;
        }
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    /**
     * Each tick shows or hides the current time and flips blinkOn, which makes a paused position
     * blink. stopBlinking stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Toggle the visibility of the time display
                                    if (timeCurrent != null)
                                    {
                                        timeCurrent.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                                        blinkOn = !blinkOn;
                                    }
                                }
                            } );
    
    /**
     * While the service is playing, the position is refreshed once a second and the runnable posts
     * itself again. It prefers the seek bar as the host view and falls back to the time text. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setTimeText( "0:00" );
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // Repost the runnable to be run again in one second
                        seekBar.postDelayed( Radio83030.this.progressUpdater, 1000L );
                    }
                    return;
                }
                
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText( TimeFormatter.format( position ) );
                }
                else
                {
                    setTimeText( "0:00" );
                }
                
                if (audioService.isPlaying())
                {
                    // Repost the runnable to be run again in one second
                    timeCurrent.postDelayed( Radio83030.this.progressUpdater, 1000L );
                }
            }
        }
    };
    
    /**
     * Runs only when the service holds this playlist. The title is taken from the service only
     * when the trackTitle reference was dropped, by onStop or playTrack. Any earlier progress loop
     * is removed before a new one is posted, so only one runs.
     */
    private void refreshPlaybackUi()
    {
        // Set the player buttons and track info in the activity
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                if (trackTitle == null)
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                
                int position = audioService.getPosition();
                setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
                
                if (audioService.isPlaying() && timeCurrent != null)
                {
                    // Repost the runnable to be run again in one second
                    timeCurrent.removeCallbacks( progressUpdater );
                    timeCurrent.postDelayed( progressUpdater, 1000L );
                }
            }
            else
            {
                setTimeText( "0:00" );
            }
            
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder gives the service through serviceReference.get(). A null result leaves
            // audioService null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            
            refreshPlaybackUi();
            
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                
                // If the service already holds a non-empty list that matches this one, the
                // activity adopts the service's instance so both share the current index and
                // state. An empty or missing list gets the activity's playlist. A different
                // non-empty list is left as it is.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // The service already has a playlist; switch to it if it is ours
                    if (playlist.isSameAs( currentPlaylist ))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist( currentPlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                
                // Check if and what we have to autostart
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ))
                    {
                        playTrack( autoPlayTrackIndex );
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack( 0 );
                    autoPlayFirst = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            audioServiceBound = false;
        }
    };
    private boolean blinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheServiceBound;
    /**
     * When the cache service connects, records from audio_cache.dat are merged in before it
     * switches to this station's Radio83030_cache.dat, and then the cache sync runs with the
     * service available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            cacheService.mergeFrom( "audio_cache.dat" );
            cacheService.setCacheFile( "Radio83030_cache.dat" );
            updateCacheState();
        }
        
        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheService = null;
            cacheTracker = null;
        }
    };
    
    /**
     * Looked up lazily by their setters and by the receivers. onStop sets seekBar and trackTitle
     * back to null.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    
    /**
     * True whenever the service's list passes isSameAs against this one. Whether audio is
     * actually playing is not checked.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }
    
    /**
     * For example, title "Song" with album "Live" and artist "Band" gives "Song (Live, Band)";
     * with the artist only, "Song (Band)". A web item adds a space and its uri. An item without a
     * title falls back to its uri. A non-empty result is wrapped in listening_to; with neither
     * title nor uri the result is empty.
     */
    private String getNowPlayingText( AudioItem item )
    {
        String title = "";
        if (item != null)
        {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // More examples: album and year give "Song (Live, 1999)", and the year alone gives
                // "Song (1999)". The parts always appear in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = trackName + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    trackName = details + ")";
                }
                
                if (item.hasShareableUri())
                {
                    title = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
                }
                else
                {
                    title = trackName;
                }
            }
            else
            {
                String from = item.uri;
                if (from != null && from.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        
        return title.length() > 0 ? getString( R.string.listening_to, title ) : title;
    }
    
    /**
     * Package-private so the info helpers can reach them. A non-null item means a lookup is
     * pending, and onSaveInstanceState keeps it.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    
    /**
     * False for null and for the uri recorded in lastBadHtml, so that uri is not queried again.
     */
    // Runs the cache state task again, in place of one still running
    private void updateCacheState()
    {
        // The old task gets a cancel request that may interrupt it, and it stops at its next
        // isCancelled check without redrawing. Only the newest task's result reaches the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel( true );
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Example: after the live stream at uri u came back with no info, isNewUrl(u) is false, so the
     * next request for u shows empty info at once. Any other uri returns true.
     */
    private boolean isNewUrl( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }
    
    /**
     * The pending task and item are cleared at once. The dialog switch is posted to the handler:
     * the progress dialog is removed, the info is stored, and the dialog opens at the top.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null)
        {
            handler.post( new Runnable() {
                
                @Override
                public void run()
                {
                    removeDialog( DIALOG_ID_GET_TRACK_INFO );
                    setTrackInfo( item, info );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_ID_TRACK_INFO );
                    // Only a live stream that returned no info is recorded, so files and on-demand
                    // streams are always queried again.
                    if (isNewUrl( item.uri ) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
                
            } );
        }
    }
    
    /**
     * Example: item "Radio X" with song "Tune" gives a title of "Radio X", a blank line, then
     * "Tune". The stream block has five lines: online or offline status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void setTrackInfo( AudioItem item, TrackInfo2 info )
    {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty())
        {
            String CRorLF = System.getProperty( "line.separator" );
            
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + CRorLF + CRorLF + info.getSongTitle() : item.title;
            
            // Any non-zero status counts as online.
            shoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + CRorLF
                        + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + CRorLF
                        + getString( R.string.metadata_peak_listeners, info.peakListeners ) + CRorLF
                        + getString( R.string.metadata_max_listeners, info.maxListeners ) + CRorLF
                        + getString( R.string.metadata_bitrate, info.bitrate );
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
     * A missing TelephonyManager is treated as a phone, so ringtone options are not hidden on that
     * basis.
     */
    private boolean hasPhone()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Accepts the setAudioAs codes 1, 2 and 4. This is why callers turn the alarm menu value 3
     * into 4, since 3 would throw here.
     */
    private String getRingtoneTypeName( int type )
    {
        int nameId;
        switch (type)
        {
            case 1:
                nameId = R.string.ringtone;
                break;
            
            case 2:
                nameId = R.string.notification_sound;
                break;
            
            case 4:
                nameId = R.string.alarm_sound;
                break;
            
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( nameId );
    }
    
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Setting a sound also needs external storage write access. With it granted the type is
     * applied at once, 3 becoming setAudioAs type 4, and the pending request is cleared. Without
     * it the type and index stay pending until onRequestPermissionsResult.
     */
    private void requestSetAudio( int type, int index )
    {
        this.pendingType = type;
        this.pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, the user confirms first. Cancel and dismissal
            // clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ))
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Radio83030.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType );
                                        break;
                                    
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        } );
                return;
            }
            ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type );
            return;
        }
        
        switch (type)
        {
            case 1:
                setAudioAs( index, 1 );
                break;
            
            case 2:
                setAudioAs( index, 2 );
                break;
            
            case 3:
                setAudioAs( index, 4 );
                break;
            
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }
    
    /**
     * Stores the request, then asks the user before opening the system write-settings screen for
     * this app's package. The answer comes back through onActivityResult with code 50. Declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettings( int type, int index )
    {
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData( Uri.parse( "package:com.seltetra.radios.de.elsalvador" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            }
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                } );
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which value. Dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }
    
    /**
     * The manager replies by broadcast with either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * maxAgeMillis is 0 when the age should be ignored, or 86400000, one day, otherwise.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.action.LOAD", null,
                                    this, Radio83030_PlaylistManager.class );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83030_playlist.json" );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }
    
    /**
     * The mode is set on both the activity's list and the service's list, which may be the same
     * object. It is stored as PLAYLIST_MODE, which getShuffleMode reads before anything else.
     * commit writes synchronously.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast( message );
        }
    }
    
    /**
     * Repeat goes to the service through its setter and to the local list directly, and is stored
     * as REPEAT_MODE for the next loaded or expanded playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if (audioService != null)
        {
            audioService.setRepeatMode( mode );
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast( message );
        }
    }
    
    private void updatePlayPauseButtons( boolean playing )
    {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this playlist. The stop button is not touched.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null)
        {
            playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
        }
    }
    
    /**
     * Looks for the cache file at the path the cache service gives. It is false without the
     * service or without a file name.
     */
    private boolean isFileInCache( String fileName )
    {
        final AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
               && new File( cache.getFilePath( fileName ) ).exists();
    }
    
    private void showToast( String message )
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null)
            {
                toast.setText( message );
                toast.show();
            }
        }
    }
    
    /**
     * -1 means use the toolbar theme's text colour. If the theme attribute is unset, textColor
     * keeps its previous value. The play, pause and stop icons are tinted and the title and time
     * text recoloured.
     */
    private void applyColors( int color )
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarTheme ), textColor );
        }
        ImageView playView = (ImageView) findViewById( R.id.play );
        if (playView != null)
        {
            playView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if (pauseView != null)
        {
            pauseView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleView = (TextView) findViewById( R.id.track_title );
        if (titleView != null)
        {
            titleView.setTextColor( textColor );
        }
        TextView timeView = (TextView) findViewById( R.id.time_current );
        if (timeView != null)
        {
            timeView.setTextColor( textColor );
        }
        ImageView stopView = (ImageView) findViewById( R.id.stop );
        if (stopView != null)
        {
            stopView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
        }
    }
    
    /**
     * Each failure is reported by toast: storage not mounted, no playlist, an invalid index, a
     * live stream, or a ringtone on a device without a phone. The type's name comes from
     * getRingtoneTypeName. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAudioAs( int index, int type )
    {
        if ("mounted".equals( Environment.getExternalStorageState() ))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex( index ))
                {
                    audioItem = playlist.getItem( index );
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
                                        Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if (!hasPhone() && type == 1)
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
                        Toast.LENGTH_LONG ).show();
    }
    
    private void setTimeText( String text )
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById( R.id.time_current );
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText( text );
        }
    }
    
    /**
     * The current index is set even when nothing is sent. A PLAY goes out only if the adapter has
     * an item at the index and the service is connected. trackTitle is dropped so the next UI
     * refresh fetches the new title.
     */
    private void playTrack( int index )
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex( index );
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem( index ) : null) != null && audioService != null)
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index );
            startService( intent );
            trackTitle = null;
            // If the service is not yet bound, binding starts with the same intent, and
            // onServiceConnected refreshes the UI once it arrives.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlaybackUi();
        }
    }
    
    /**
     * The text is kept in statusText even when the view is missing, so it is saved with the
     * instance state and restored by onCreate.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById( R.id.track_title );
        }
        if (trackTitle != null)
        {
            trackTitle.setText( text );
        }
    }
    
    /**
     * The manager's current playlist is set to a list built only from the expander's name and
     * modes. The track arrays are sent as resource ids, along with the file to save into, and the
     * spinner starts until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio83030_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Radio83030/radio_playlist_416339_432666_83030";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83030_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Radio83030_track_files );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Radio83030_track_titles );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio83030_track_descriptions );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Radio83030_track_types );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83030_playlist.json" );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshProgress();
    }
    
    /**
     * The adapter is created once and later only given the new playlist, and a cache sync follows.
     * The scroll position saved by savePrefs is restored. The auto-play rules match
     * onServiceConnected but run only when the service is already connected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio83030 ) );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist( playlist );
            }
        }
        updateCacheState();
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if (preferences != null)
        {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
                // Example: with auto-play index 3 and the service paused on this same list,
                // nothing starts. If the service is stopped, track 3 plays. The request is used up
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrack( autoPlayTrackIndex );
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrack( 0 );
                }
            }
            autoPlayFirst = false;
        }
    }
    
    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE. The scroll position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE );
    }
    
    private void savePrefs()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and 0 is stored instead so refreshList can still
            // scroll to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt( "listIndex", firstVisible );
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored next to the scroll
                        // position.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility( View.VISIBLE );
        }
    }
    
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if (seekBar != null)
        {
            seekBar.setProgress( 0 );
        }
        setTimeText( "0:00" );
    }
    
    private boolean canWriteSettings()
    {
        // Before Android 6.0 the write-settings permission is granted at install, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite( this );
        }
        return true;
    }
    
    /**
     * Expands the refresh action view as a progress indicator. Without the menu item yet, only the
     * flag is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            pending = false;
        }
        else
        {
            // Start once the refresh action is available
            pending = true;
        }
        startProgressWhenReady = pending;
    }
    
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        startProgressWhenReady = false;
    }
    
    /**
     * The save intent carries only the file name, so the manager's current playlist is set to this
     * list before the service starts.
     */
    private void requestSavePlaylist()
    {
        Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio83030.PlaylistManager.action.SAVE", null,
                                    this, Radio83030_PlaylistManager.class );
        intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83030_playlist.json" );
        Radio83030_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

}
