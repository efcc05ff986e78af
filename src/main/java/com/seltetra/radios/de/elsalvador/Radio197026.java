/*
 * Runs a radio station screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService
 * through start intents. onStart binds the audio and cache services and registers three local
 * broadcast receivers. onStop saves the playlist, cancels the cache task, unbinds the services and
 * unregisters the receivers, so the service fields can be null between those calls. Playlist
 * loading and expansion run in Radio197026_PlaylistManager, whose broadcasts replace the playlist
 * field and push it into the service. CacheSyncTask reconciles each track's cache state with the
 * files on disk and the service's playback state.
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

public class Radio197026 extends AndromoActivity 
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener 
{
	/**
	 * Walks the playlist on a worker thread and rewrites cache states through AudioCacheService,
	 * returning whether anything changed so onPostExecute can redraw the rows. The activity field
	 * must be set before execute; updateCacheState does that and cancels any earlier task, and
	 * both loops stop early once isCancelled turns true.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
        /**
         * Set by updateCacheState right before execute; doInBackground reads the playlist, the
         * cache service and the audio service through it.
         */
        Radio197026 activity = null;
        
		@Override
        protected final Boolean doInBackground(Object... params)
        {
        	// The three references are copied into locals once, so if the main thread reassigns
        	// the activity fields during the run (onStop sets audioCacheService to null), this run
        	// keeps working on the objects it started with.
        	Playlist playlist = activity.playlist;
        	AudioCacheService cache = activity.audioCacheService;
        	AudioService audioService = activity.audioService;
        	boolean changed = false;
        	if (playlist != null && cache != null)
        	{
        		// Read once per run; a QUEUED track starts downloading only when this was true at
        		// the start of the run.
        		boolean wifi = NetworkState.isWifi();
        		
	        	if (audioService != null)
	        	{
		        	// Is current playlist the one that is playing?
		        	boolean last = playlist.isSameAs(audioService.getPlaylist());
		        	// When this playlist is not the one the service holds, AudioItem.empty() is
		        	// used as the current item, so the isSameAs check on each track below compares
		        	// against it instead of a real track.
		        	AudioItem currentItem = last ? 
		        			audioService.getCurrentItem() : 
		        			AudioItem.empty();
		        	int listCount = playlist.size();
		        	for (int i = 0; i < listCount && !isCancelled(); i++)
		        	{
		        		AudioItem audioItem = playlist.getItem(i);
		        		if (audioItem == null)
		        			continue;
		        		String fromUri = audioItem.uri;
		        		// Marks the track the service is currently on. Only this track is given
		        		// PLAYING, STREAMING or PAUSED further down, and tracks other than it are
		        		// moved out of PLAYING or STREAMING.
		        		boolean changingCurrent = audioItem.isSameAs(currentItem);
		        		if (cache.contains(fromUri))
		        		{
		        			CacheItem cacheItem = cache.getItem(fromUri);
		        			if (cacheItem.cached)
		        			{
		        				// A cached flag survives only while the file still exists on disk.
		        				if (!activity.cachedFileExists(cacheItem.fileName))
		        				{
		        					cache.setDownloaded(fromUri, false);
		        					changed = true;
		        				}
		        			}
		        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
		        			{
		        				// A finished download becomes cached only if its file exists.
		        				// Otherwise the entry falls back to NONE.
		        				if (activity.cachedFileExists(cacheItem.fileName))
		        					cache.setDownloaded(fromUri, true);
		        				else
		        					cache.setState(fromUri, CacheItem.CacheState.NONE);
		        				changed = true;
		        			}
		        			
		        			// Read from the CacheItem fetched at the top of this iteration; it is
		        			// not fetched again after the setDownloaded or setState calls above.
		        			CacheItem.CacheState cacheState = cacheItem.state;
		        			// On Wi-Fi a QUEUED track is handed to the cache service for download,
		        			// unless it is a live stream or not downloadable; off Wi-Fi it stays
		        			// QUEUED and a later run can start it.
		        			if (wifi && cacheState == CacheItem.CacheState.QUEUED)
		        			{
		        				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
		        					cache.download(audioItem.uri);
		        			}
		        			else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && 
		        					(!last || !changingCurrent))
		        			{
			        			cache.setState(fromUri, CacheItem.CacheState.STOPPED);
			        			changed = true;
		        			}
		        		}
	
		        		// The remaining steps apply only to the service's current track, and only
		        		// when the service holds this playlist.
		        		if (!last)
		        			continue;
		        		if (!changingCurrent)
		        			continue;
		        		
		        		// The current track mirrors the service: STREAMING or PLAYING while it
		        		// plays, PAUSED while paused; a stopped service leaves the track's state
		        		// as set above.
		        		if (audioService.isPlaying())
		        		{
		        			if (audioService.isStreaming())
		        				cache.setState(fromUri, CacheItem.CacheState.STREAMING);
		        			else
		        				cache.setState(fromUri, CacheItem.CacheState.PLAYING);
		        			changed = true;
		        		} 
		        		else if (audioService.isPaused())
		        		{
		        			cache.setState(fromUri, CacheItem.CacheState.PAUSED);
		        			changed = true;
		        		}
		        	}
	        	}
	        	else
	        	{
		        	// Without a bound audio service only the file checks run; playback states and
		        	// queued downloads are left as they are until a run with the service
		        	// available.
		        	int listCount = playlist.size();
		        	for (int i = 0; i < listCount && !isCancelled(); i++)
		        	{
		        		AudioItem audioItem = playlist.getItem(i);
		        		if (audioItem == null)
		        			continue;
		        		
		        		String fromUri = audioItem.uri;
		        		if (!cache.contains(fromUri))
		        			continue;
		        		
	        			CacheItem cacheItem = cache.getItem(fromUri);
		        		if (cacheItem.cached)
		        		{
		        			if (activity.cachedFileExists(cacheItem.fileName))
		        				continue;
		        			cache.setDownloaded(fromUri, false);
		        			changed = true;
		        		}
		        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
		        		{
		        			if (activity.cachedFileExists(cacheItem.fileName))
		        				cache.setDownloaded(fromUri, true);
		        			else
		        				cache.setState(fromUri, CacheItem.CacheState.NONE);
		        			changed = true;
		        		}
  		        	}
	        	}
        	}
        	
            return new Boolean(changed);
        }

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			boolean changed = result;
			// The rows are redrawn only when this run changed something and was not cancelled; a
			// cancelled run has been replaced by a newer task that reports its own result.
			if (!isCancelled() && changed && activity.recycler != null)
			{
	        	RecyclerView.Adapter adapter = activity.recycler.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
			}
		}
	}

	// ========================================
	// Classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles the audio service's local broadcasts. Every broadcast is dropped unless this
	 * screen's playlist matches the one the service holds, so playback started from another
	 * playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If this is not the playlist that is playing, ignore the intent.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a name that is not a PlaybackState constant and for a
				// missing extra, so the STATE extra has to carry an exact constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				
				switch (playbackState)
				{
					// While preparing, the pause button is shown, any pause blink is stopped, and
					// the seek bar and time text go back to zero for the new track.
					case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (progressBar != null)
								progressBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
						break;
					// On stop the title is cleared, except when it already shows the no_track
					// text, which is kept.
					case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Playing:
						{
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopTimeBlink();
						}
						break;
					// Paused shows the play button and makes the time text blink until playback
					// resumes or stops.
					case Paused:
						{
							updatePlayPauseButtons(false);
							startTimeBlink();
						}
						break;
					default:
						break;
				}
				
            	// After any state change every row is redrawn and a new cache sync runs, so row
            	// icons follow the service's state.
            	RecyclerView.Adapter adapter = recycler.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
            	updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				// progressBar is set to null in onStop, so it is looked up again here; without a
				// seek bar only the time text follows the position.
				if (progressBar == null)
					progressBar = (SeekBar)findViewById(R.id.seekbar);
				if (progressBar != null)
				{
					int seekPosition = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty text is replaced by an empty
				// one while the service is stopped and the title is something other than no_track,
				// so a text broadcast that arrives after stop does not restore the old title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				if (errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Reacts to results from Radio197026_PlaylistManager. A loaded or expanded playlist is taken
	 * from the manager's static current playlist, given the stored repeat and shuffle modes,
	 * synced with the service and shown in the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. The service takes the new
				// playlist only when it holds none or holds one matching the old playlist, so a
				// different playlist playing in the service is not taken over.
				boolean syncWithService = audioService != null ?
						audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) :
						false;
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// REPEAT_MODE is written by setRepeatMode; when it is absent the playlist starts
				// with repeat OFF.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio197026_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and playback state into the new playlist
					// before the list is refreshed, so the highlighted row matches what is
					// playing.
					syncServicePlaylist(playlist);
					
					updateRecyclerView();
					// The loaded playlist is written back through the manager together with the
					// modes just applied.
					savePlaylist();
					if (syncWithService)
					{
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// The blink is restarted because the new playlist may belong to a paused
					// session that the service already holds.
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to use, the playlist is built again by expansion; its
				// result is handled by the PLAYLIST_EXPANDED branch below.
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded playlist, without savePlaylist: expandPlaylist
				// already asks the manager to save after expanding. The refresh spinner started by
				// expandPlaylist is stopped here.
				boolean syncWithService = audioService != null ?
						audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) :
						false;
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio197026_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					updateRecyclerView();
					if (syncWithService)
					{
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
					}
				}
				stopRefreshIndicator();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Enum.valueOf throws for an unknown status name. Only an expansion error
					// stops the refresh spinner; load and save errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshIndicator();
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
	
	// ========================================
	// Variables
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Background color of the playback controls, set when a toolbar swatch arrives.
     */
    private int swatchColor;
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string to decide when a title may be blanked.
	 */
	private String statusText;
	
	private MenuItem refreshItem;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * True when the track resources must be expanded through the playlist manager. It decides
	 * whether a refresh action exists, whether the playlist is saved in onStop, and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) parked while a permission dialog or the
	 * settings screen is open; -1 means no request is parked.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Index passed to StationNames; set from getDefaultIndex in onCreate and used to name the
	 * station in share text.
	 */
	int stationId = -1;
	/**
	 * Color used to tint the play, pause and stop buttons and the text views; applyToolbarColors
	 * replaces it.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	// ========================================
	// Views
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// ========================================
	// Adapter View Items
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;

	private Toast toast = null;

	/**
	 * Row position of the parked ringtone request, paired with pendingRingtoneType and reset to -1
	 * with it.
	 */
	private int pendingTrackIndex = -1;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Current phase of the pause blink; the blink runnable flips it on every tick.
	 */
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created on the main thread with the activity, so posted dialog work runs there after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();
	
	// ========================================
	// Broadcast Receivers
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	// ========================================
	// Local Broadcast Manager
    private LocalBroadcastManager broadcastManager;

	// ========================================
	// Services
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives; serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending and
	 * onStop unbinds in either case.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	
	/**
	 * Latest cache sync task. updateCacheState cancels and replaces it, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private CacheSession cacheHelper;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection;
	/**
	 * Holds the result of bindService, so it is true from the bind request onward; onStop unbinds
	 * while it is true.
	 */
	private boolean cacheBound;
	
	// ========================================
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once
	 * both the service and the playlist exist, in onServiceConnected or updateRecyclerView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played as soon as the service and the
	 * playlist are ready.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
    /**
     * State of the track info dialog (id 2), saved in onSaveInstanceState and restored in onCreate
     * so the dialog can be shown again after recreation.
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
     * Item whose info is being looked up while the progress dialog (id 3) shows; onPrepareDialog
     * reads it to choose the lookup task.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup returned empty info. hasNewHtml compares against
     * it, so asking again for the same stream shows empty info at once without a new lookup.
     */
    volatile String lastErrorHtml;

    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshPending;

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		if (Radio197026.this.timeCurrentView != null)
    		{
    			// Each tick shows or hides the time text and flips the phase; stopTimeBlink stops
    			// the timer and leaves the text visible.
    			Radio197026.this.timeCurrentView.setVisibility(Radio197026.this.timeBlinkVisible ? 
    					View.VISIBLE : View.INVISIBLE);
    			Radio197026.this.timeBlinkVisible = !Radio197026.this.timeBlinkVisible;
    		}
    	}
    });

    // Refreshes the playback position once a second while playing.
    private Runnable positionUpdater = new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		if (Radio197026.this.audioService != null)
    		{
    			if (Radio197026.this.progressBar != null)
    			{
    				int position = Radio197026.this.audioService.getPosition();
    				// A position of -1 means the service has none; the time then reads 0:00.
    				if (position != -1)
    				{
    					Radio197026.this.progressBar.setProgress(position);
    					Radio197026.this.setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
    					Radio197026.this.progressBar.setProgress(position);
    					Radio197026.this.setCurrentTimeText("0:00");
    				}
    				// The runnable reposts itself only while the service is playing, so pausing or
    				// stopping ends the loop; onStop also removes any pending post.
    				if (Radio197026.this.audioService.isPlaying())
    					Radio197026.this.progressBar.postDelayed(Radio197026.this.positionUpdater, 1000L);
    				return;
    			}
    			int position = Radio197026.this.audioService.getPosition();
    			if (position != -1)
    				Radio197026.this.setCurrentTimeText(TimeFormatter.format(position));
    			else
    				Radio197026.this.setCurrentTimeText("0:00");
    			// Without a seek bar the loop is posted through the time view instead.
    			if (Radio197026.this.audioService.isPlaying())
    				Radio197026.this.timeCurrentView.postDelayed(Radio197026.this.positionUpdater, 1000L);
    		}
    	}
    };
    
    // ========================================
	public Radio197026()
	{
        // The cache connection is created here because it refers to this instance. On connect it
        // calls mergeFrom with the shared cache file name, then setCacheFile with this screen's
        // own file name, and starts a cache sync so the rows show the stored states.
        audioCacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceReference.get();
                cacheBound = true;
                
                audioCacheService.mergeFrom("audio_cache.dat");
                audioCacheService.setCacheFile("Radio197026_cache.dat");
                updateCacheState();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // cacheBound stays true here, so onStop still calls unbindService for this
                // connection.
                audioCacheService = null;
                cacheHelper = null;
            }
        };		
	}
	
	// ========================================
	private String buildListeningText(AudioItem item)
	{
		// Builds the share text. For example, title "Song", artist "A", album "B" and year "2001"
		// give "Song (A, B, 2001)". Without an artist they give "Song (B, 2001)". A URL item gets
		// a space and fromUri appended. With no title only fromUri is used; a null item yields an
		// empty string.
		String trackTitle = "";
		if (item != null)
		{
			String name = item.title;
			// With a missing or empty title the text falls back to the item's URI alone, without
			// the bracketed details.
			if (name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					name += " (";
					if (hasArtist)
					{
						name += artist;
						if (hasAlbum)
							name += ", " + album;
						if (hasYear)
							name += ", " + year;
					}
					else
					{
						if (hasAlbum)
							name += album;
						if (hasYear)
						{
							if (hasAlbum)
								name += ", ";
							name += year;
						}
					}
					name += ")";
				}
				if (item.hasShareableUri())
				{
					if (name.length() > 0)
						name += " ";
					name += item.uri;
				}
				trackTitle = name;
			}
			else
			{
				name = item.uri;
				if (name != null && name.length() > 0)
					trackTitle = item.uri;
			}
		}
		// An empty text stays empty, so the caller falls back to the station name.
		if (trackTitle.length() > 0)
			trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}
	
	// ========================================
	// Service connection
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && 
					audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist matching this one, the activity adopts
				// the service's object, so both share one current index; if the service's playlist
				// is empty or missing, this playlist is handed over. A different non-empty
				// playlist in the service is left alone. setAutoPlay(false) is applied on each
				// handover.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
            		if (playlist.isSameAs(audioServicePlaylist))
            		{
            			playlist = audioServicePlaylist;
        	    		audioService.playerType = 3;
        	    		audioService.setAutoPlay(false);
        	    		
                    	AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                    	if (adapter != null)
                    		adapter.setPlaylist(audioServicePlaylist);
            		}
				}
				else
				{
            		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
	        		audioService.setAutoPlay(false);
				}
				// Because && binds before ||, the track plays when the service is stopped, or when
				// it is paused on another playlist. For example AutoPlayTrack=2 with a stopped
				// service calls playTrack(2). The request is consumed in every case.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The audioService field is kept; onDestroy is where it is set to null.
			serviceBound = false;
		}
	};
	
	// ========================================
	// Configuration
	@Override
    public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio197026_activity_title);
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
    protected boolean isParentReachable()
	{
        // Uses the shared static checker to decide whether the parent screen can be reached for
        // the "material" style.
        return parentChecker.isReachable(this, "material");
	}

	// ========================================
	// Event Handlers
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
    {
    	// -1 means no swatch: the controls keep their background, while the toolbar colors are
    	// still applied, from the theme when the text color is also -1.
    	if (swatchColor != -1)
    	{
            this.swatchColor = swatchColor;
            
            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsView != null)
            	controlsView.setBackgroundColor(this.swatchColor);
    	}
    	
        this.applyToolbarColors(toolbarTextColor);
    }

	// View.OnClickListener
    @Override
    public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// The playlist is handed to the service first so the TRACK_INDEX extra refers
					// to it; the index is the playlist's current index, or 0 when there is no
					// playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
    	    		
					Intent intent = new Intent(this.audioService.getPlayAction(), null, 
							this, this.audioService.getClass());
					if (this.playlist != null)
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 
								this.playlist.getCurrentIndex());
					else
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 0);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, 
							this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, 
							this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist the service moves the track. Otherwise only
				// the local current index moves and the rows are redrawn; nothing starts playing.
				if (this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, 
							this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
				    	RecyclerView.Adapter adapter = this.recycler.getAdapter();
				    	if (adapter != null)
				    		adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, 
							this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
				    	RecyclerView.Adapter adapter = this.recycler.getAdapter();
				    	if (adapter != null)
				    		adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = this.getPlaylistShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the current mode
				// counts as OFF, so the next mode stored is ONE_TRACK.
				Playlist.RepeatMode repeatMode = this.playlist != null ? 
						this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, 
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	// CreateContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// Get the playlist and check it.
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			// Add the menu items.
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				int groupId = 6;
				int itemId = position;
				int menuTextId = R.string.audio_context_menu_track_info;
				contextMenu.add(groupId, itemId, 0, menuTextId);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone item is added only when hasPhoneService reports a phone radio, or when
			// no TelephonyManager is available.
			if (this.ringtoneMenuEnabled && this.hasPhoneService())
			{
				int groupId = 1;
				int itemId = position;
				int menuTextId = R.string.audio_context_menu_ringtone;
				contextMenu.add(groupId, itemId, 0, menuTextId);
			}
			
			if (this.notificationMenuEnabled)
			{
				int groupId = 2;
				int itemId = position;
				int menuTextId = R.string.audio_context_menu_notification_sound;
				contextMenu.add(groupId, itemId, 0, menuTextId);
			}
			
			if (this.alarmMenuEnabled)
			{
				int groupId = 3;
				int itemId = position;
				int menuTextId = R.string.audio_context_menu_alarm_sound;
				contextMenu.add(groupId, itemId, 0, menuTextId);
			}
			
			if (this.shareMenuEnabled)
			{
				int groupId = 4;
				int itemId = position;
				int menuTextId = R.string.audio_context_menu_share;
				contextMenu.add(groupId, itemId, 0, menuTextId);
			}
		}
	}

	// On clicking list item.
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items with id -1 carry no row position, so they go to the superclass unchanged.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		Intent intent = null;
		AudioItem audioItem = null;
		boolean submit = false;
		switch (groupId)
		{
			// Groups 1 to 3 need two grants: writing system settings (a runtime grant from API 23)
			// and then storage access. Without the first, the request is parked and the settings
			// screen opened; onActivityResult with code 50 continues from there.
			case 1:
				if (this.ringtoneMenuEnabled)
				{
					if (this.canWriteSettings())
						this.saveTrackWithPermission(1, itemId);
					else
						this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (this.notificationMenuEnabled)
				{
					if (this.canWriteSettings())
						this.saveTrackWithPermission(2, itemId);
					else
						this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (this.alarmMenuEnabled)
				{
					if (this.canWriteSettings())
						this.saveTrackWithPermission(3, itemId);
					else
						this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (this.shareMenuEnabled)
				{
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							// An empty share text, which buildListeningText returns for an item
							// with neither title nor URI, is replaced by the station name.
							String trackTitle = this.buildListeningText(audioItem);
							if (trackTitle.length() == 0)
								trackTitle = this.getString(R.string.listening_to, 
										StationNames.getName(this, this.stationId));
							
			    			intent = new Intent(Intent.ACTION_SEND);
			    			intent.setType("text/plain");
			    			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		    			}
		    			else
		    			{
		    				int errorId = R.string.error_could_not_get_selected_item;
		    				Toast.makeText(this, errorId, 
		    						Toast.LENGTH_LONG).show();
		    			}
					}
					else
					{
	    				int errorId = R.string.error_no_playlist;
	    				Toast.makeText(this, errorId, 
	    						Toast.LENGTH_LONG).show();
					}					    			
	    			
	    			if (intent != null)
	    				this.startActivity(intent);
				}
				break;
			case 6:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog(3): onPrepareDialog for that
						// dialog reads it to start the lookup, and with null it posts the error
						// runnable instead.
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator; Android
						// matches PendingIntents on request code and intent without extras, so a
						// shared code would return the same PendingIntent.
						final int requestCode = IdGenerator.next();
						
    	    			final Playlist currentPlaylist = this.playlist;
    	    			final String title = audioItem.title;
    	    			intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, 
    	    					this, AudioService.class);
    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
    	    			if (currentPlaylist != null)
    	    				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", 
    	    					Radio197026_PlaylistManager.getPrefsName());
    	    			if (title != null && !title.isEmpty())
    	    				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
    	    			// The play intent carries a second PendingIntent that reloads the playlist
    	    			// from its JSON file. The play intent itself is wrapped as a PendingIntent
    	    			// that goes with the download request, either to the bound cache service
    	    			// or as AUTOPLAY_INTENT in a DOWNLOAD start intent.
    	    			Intent playlistLoadIntent = 
    	    					Radio197026_PlaylistManager.createLoadIntent(this, 
    	    							"Radio197026_playlist.json");
    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", 
    	    					PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
    	    			PendingIntent pendingIntent = 
    	    					PendingIntent.getService(this, requestCode, intent, 
    	        						0);
    	    			if (pendingIntent != null)
    	    			{
    	    				// A bound cache service is called directly; otherwise the same request
    	    				// is sent as a DOWNLOAD start intent on the application context.
    	    				if (this.audioCacheService != null)
    	    					this.audioCacheService.download(audioItem.uri, false, 
    	    							true, pendingIntent);
    	    				else
    	    				{
    	    	    			intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, 
    	    	    					this.getApplicationContext(), AudioCacheService.class);
    	    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
    	    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
    	    	    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", 
    	    	    					pendingIntent);
    	    	    			this.startService(intent);
    	    				}
    	    				submit = true;
    	    			}
    	    			else
    	    			{
    	    				int errorId = R.string.error_unable_to_start_audio_service;
    	    				Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
    	    			}
					}
				}
				break;
			case 12:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (this.audioCacheService != null)
							this.audioCacheService.download(audioItem.uri);
						else
						{
							intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, 
			    	    					this.getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
			    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
			    			this.startService(intent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null)
				{
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
						this.audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				this.playTrack(itemId);
				submit = true;
				break;
			case 16:
				if (this.audioService != null && this.playlist != null)
				{
					// Pause and stop act only on the row that is the current track of the playlist
					// the service holds; any other row is ignored.
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && 
							this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
    					this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, 
								this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null)
				{
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && 
							this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
    					this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, 
								this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					// For the service's current track, playback stops and the count is zeroed when
					// the cache is bound. For another row, only the count is zeroed, and only with
					// the cache bound. Rows are redrawn only if something was reset.
					boolean reset = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && 
							this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
    					this.audioService.setAutoPlay(false);
    					this.audioService.stopPlayback();
						if (this.audioCacheService != null)
							this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
						reset = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
    					reset = true;
					}
					if (reset)
					{
    					RecyclerView.Adapter adapter = this.recycler.getAdapter();
    					if (adapter != null)
    						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletion goes through the bound cache service, or as a DELETE start
						// intent when it is not bound.
						if (this.audioCacheService != null)
							this.audioCacheService.delete(audioItem.uri);
						else
						{
							intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, 
			    	    					this.getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
			    			this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
	    // Only the play actions (groups 11, 14 and 15) set submit and reach the analytics calls.
	    if (submit)
	    {
			getEventName();
			this.getActivityTitleForAnalytics();
	    }
		return true;
	}

	private boolean hasNewHtml(String html)
	{
		// Returns false for null and for the URI stored in lastErrorHtml; any other non-null value
		// returns true.
		return html != null && !html.equals(this.lastErrorHtml);
	}

	// The track info helpers (Radio197026TrackInfoCallback, Radio197026ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		this.pendingTask = null;
	}

	void refreshTrackInfoState()
	{
		// No lookup is pending any more
		this.pendingItem = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		this.trackInfoScrollY = 0;
	}

    @Override
    public void onBackPressed()
    {
   		super.onBackPressed();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// resultCode is not used; the grant is checked again with canWriteSettings. If
				// granted and a request is parked, it goes on to the storage permission step; if
				// not granted, the parked request is dropped.
				boolean canWrite = this.canWriteSettings();
				if (canWrite)
				{
					if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
					{
						this.saveTrackWithPermission(this.pendingRingtoneType, 
								this.pendingTrackIndex);
					}
				}
				else
				{
					this.pendingRingtoneType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
    	
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Radio197026_activity_title);
        
        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
        	viewStub.setLayoutResource(R.layout.radio_controls);
        	viewStub.setInflatedId(ViewStub.NO_ID);
        	View view = viewStub.inflate();
        	if (view == null)
        		viewStub.setVisibility(View.GONE);
        }
        
		// Buttons
        if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        
        if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        
        if (this.stopButton == null)
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        
		// The RecyclerView must exist in audio_main; later code calls recycler.getAdapter()
		// without a null check.
		this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        
        if (this.stationId == -1)
            this.stationId = StationNames.getDefaultIndex(this);
        
        boolean gettingTrackInfo = false;
        // Restores the dialog fields, the title, the refresh flags and the pending lookup item
        // under the keys onSaveInstanceState writes. A restored pending item marks an info lookup
        // in progress.
        if (state != null)
		{
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = state.getString("LastBad7Html");

            this.pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            	gettingTrackInfo = true;
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            
			this.statusText = state.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			
            this.refreshPending = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
        
        Intent intent = this.getIntent();
        // Launch extras are read only on first creation, so recreating the screen does not repeat
        // the autoplay.
        if (intent != null && state == null)
        {
        	this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        this.autoPlayPending = false;
        // When the manager is not busy: an expandable playlist is loaded from its saved file, and
        // a fixed one is built at once from the track resources. When the manager is busy, its
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Radio197026_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio197026_track_types, 
                    R.array.Radio197026_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is used unless a track info dialog is being restored.
                boolean reload = !showingTrackInfo && !gettingTrackInfo;
                this.loadPlaylist(reload ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio197026/radio_playlist_416339_432666_197026";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, 
                        R.array.Radio197026_track_files, 
                        R.array.Radio197026_track_titles, 
                        R.array.Radio197026_track_descriptions, 
                        R.array.Radio197026_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.updateRecyclerView();
            }
        }
        else
        {
            // A recreated instance keeps the restored flags; only a fresh start computes them. The
            // spinner is started if an expansion is still running.
            if (state == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio197026_track_types, 
                        R.array.Radio197026_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio197026_PlaylistManager.isExpanding(this))
               this.startRefreshIndicator();
        }
        
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, 
				(LinearLayout)this.findViewById(R.id.contentAdLayout));
        
        // The rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	this.displayRotation = display.getRotation();
        
        this.applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The do-while(false) block runs once; ids 2 and 3 return from inside it, and every other
		// id goes to the superclass.
		Dialog retval = null;
		do
		{
			switch (id)
			{
				case 2:
					{
						// The inflated view is kept in trackInfoView so onPrepareDialog and
						// onSaveInstanceState can reach its fields and scroll view.
						this.trackInfoView = LayoutInflater.from(this).
								inflate(R.layout.audio_track_info, null);
				        return new AlertDialog.Builder(this)
				        	.setTitle(R.string.track_info_dialog_title)
				        	.setView(this.trackInfoView)
	    					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    					{
					            @Override
								public void onClick(DialogInterface dialog, int which)
					            {
					            	// Clearing showingTrackInfo on OK or cancel keeps the dialog
					            	// from being shown again after recreation.
					            	Radio197026.this.showingTrackInfo = false;
					            }
	        				})
	        				.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
					            	Radio197026.this.showingTrackInfo = false;
								}
	        				})
	    					.create();
					}
				case 3:
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(this.getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the lookup, clears the
							// pending state and removes the dialog, so the next showDialog(3)
							// builds a new one and prepares it again.
							if (Radio197026.this.pendingTask != null)
							{
								Radio197026.this.pendingTask.cancel(true);
								Radio197026.this.pendingTask = null;
								Radio197026.this.pendingItem = null;
								Radio197026.this.removeDialog(3);
							}
						}
					});
					return dialog;
				default:
					break;
			}
			retval = super.onCreateDialog(id);
		}
		while (false);
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean advanceToNextMenu = false;
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now that the item is available.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending)
            	this.startRefreshIndicator();
        }
        else
        {
        	this.refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, advanceToNextMenu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, 
				(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Any running info lookup is cancelled and the service reference dropped; unbinding
		// already took place in onStop.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
        this.audioService = null;
        
        super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		do
		{
			if (id == R.id.refresh)
			{
				// Refresh first stores the list position and current track, then starts a new
				// expansion.
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
			}				
			else if (id == R.id.share)
			{
		        String trackTitle = "";
		        // Share text prefers the service's now-playing text (unless it is no_track)
		        // followed by the current item's shareable URI. Without a service track it uses
		        // the playlist's current item, and as a last resort the station name.
		        if (this.audioService != null && this.audioService.hasTrack())
		        {
					String name = this.audioService.getNowPlayingText();
		        	if (name != null && name.length() > 0 && 
		        			!name.equals(this.getString(R.string.no_track)))
		        		trackTitle = this.getString(R.string.listening_to, name);
		        	AudioItem audioItem = this.audioService.getCurrentItem();
		            if (audioItem != null && audioItem.hasShareableUri())
		            {
		                if (trackTitle.length() > 0)
		                    trackTitle += " ";
		                trackTitle += audioItem.uri;
		            }
		        }
		        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
		        	trackTitle = this.buildListeningText(this.playlist.getCurrentItem());
		        if (trackTitle.length() == 0)
		        	trackTitle = this.getString(R.string.listening_to, 
		        			StationNames.getName(this, this.stationId));
		        Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
	            this.startActivity(intent);
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
		            Intent intent = new Intent(this.audioService.getStopAction(), null, 
		            		this, this.audioService.getClass());
		            this.startService(intent);
				}
			}
			else if (id == R.id.goto_current_track)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.repeat_mode_off)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				// Repeat items go to the superclass when there is no playlist to apply them to.
				if (this.playlist != null)
					this.setRepeatMode(repeatMode, null);
				else
					handled = false;
			}
			else if (id == R.id.repeat_mode_single)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (this.playlist != null)
					this.setRepeatMode(repeatMode, null);
				else
					handled = false;
			}
			else if (id == R.id.repeat_mode_all)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (this.playlist != null)
					this.setRepeatMode(repeatMode, null);
				else
					handled = false;
			}
			else if (id == R.id.shuffle_mode_off)
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				// The shuffle mode is applied, and then handled stays false, so the item also goes
				// to the superclass.
				handled = false;
			}
			else if (id == R.id.shuffle_mode_on)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
			}
			else
				handled = false;
		}
		while(false);
		
		if (!handled)
			return super.onOptionsItemSelected(item);
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stores the list position and current track each time the screen leaves the foreground.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each optional section (artist, album, year, stream status, description) is shown
				// with its heading and divider when its text is non-empty, and hidden otherwise.
				// The title falls back to track_has_no_title.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
			        TextView trackInfoTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			        if (trackInfoTitleView != null)
			        	trackInfoTitleView.setText( 
			        			(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? 
			        					this.trackInfoTitle : 
			        					this.getString(R.string.track_has_no_title));

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingDivider = this.trackInfoView.findViewById(R.id.artist_line);
			        TextView artistTitleView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)				
							artistHeading.setVisibility(View.VISIBLE);
						if (artistHeadingDivider != null)				
							artistHeadingDivider.setVisibility(View.VISIBLE);
						if (artistTitleView != null)
						{
							artistTitleView.setText(this.trackInfoArtist);
							artistTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)				
							artistHeading.setVisibility(View.GONE);
						if (artistHeadingDivider != null)				
							artistHeadingDivider.setVisibility(View.GONE);
						if (artistTitleView != null)
							artistTitleView.setVisibility(View.GONE);
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingDivider = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTitleView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)				
							albumHeading.setVisibility(View.VISIBLE);
						if (albumHeadingDivider != null)				
							albumHeadingDivider.setVisibility(View.VISIBLE);
						if (albumTitleView != null)
						{
							albumTitleView.setText(this.trackInfoAlbum);
							albumTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)				
							albumHeading.setVisibility(View.GONE);
						if (albumHeadingDivider != null)				
							albumHeadingDivider.setVisibility(View.GONE);
						if (albumTitleView != null)
							albumTitleView.setVisibility(View.GONE);
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingDivider = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTitleView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)				
							yearHeading.setVisibility(View.VISIBLE);
						if (yearHeadingDivider != null)				
							yearHeadingDivider.setVisibility(View.VISIBLE);
						if (yearTitleView != null)
						{
							yearTitleView.setText(this.trackInfoYear);
							yearTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)				
							yearHeading.setVisibility(View.GONE);
						if (yearHeadingDivider != null)				
							yearHeadingDivider.setVisibility(View.GONE);
						if (yearTitleView != null)
							yearTitleView.setVisibility(View.GONE);
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTitleView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)				
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastHeadingDivider != null)				
							shoutcastHeadingDivider.setVisibility(View.VISIBLE);
						if (shoutcastTitleView != null)
						{
							shoutcastTitleView.setText(this.trackInfoShoutcast);
							shoutcastTitleView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)				
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastHeadingDivider != null)				
							shoutcastHeadingDivider.setVisibility(View.GONE);
						if (shoutcastTitleView != null)
							shoutcastTitleView.setVisibility(View.GONE);
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingDivider = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTitleView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)				
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionHeadingDivider != null)				
							descriptionHeadingDivider.setVisibility(View.VISIBLE);
						if (descriptionTitleView != null)
						{
							descriptionTitleView.setText(this.trackInfoDescription);
							descriptionTitleView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the scroll
								// view knows its content height; the value is the saved offset, or
								// 0 for new info.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Radio197026.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)				
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionHeadingDivider != null)				
							descriptionHeadingDivider.setVisibility(View.GONE);
						if (descriptionTitleView != null)
							descriptionTitleView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				{
					// Chooses the lookup. A live stream uses StreamInfoTask unless its URI is in
					// lastErrorHtml, in which case empty info is shown at once. An asset uses
					// AssetInfoTask on its file descriptor; any other item uses RemoteInfoTask on
					// its URI.
					final AudioItem pendingItem = this.pendingItem;
					if (pendingItem != null)
					{
						if (pendingItem.type.isLiveStream())
						{
							if (this.hasNewHtml(pendingItem.uri))
							{
								this.pendingItem = pendingItem;
								StreamInfoTask task = new StreamInfoTask(new Radio197026AudioLoadListener(this, pendingItem));
								this.pendingTask = task;
								task.execute(new String[] { pendingItem.uri });
							}
							else
								this.showTrackInfo(pendingItem, TrackInfo2.empty());
						}
						else
						{
							this.pendingItem = pendingItem;
							TrackInfoCallback listener = new Radio197026TrackInfoCallback(this, pendingItem);
							if (pendingItem.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(listener);
								this.pendingTask = task;
								try
								{
				                    String fromUri = pendingItem.uri;
				                    String assetFolder = this.playlist != null ? this.playlist.folder : null;
									// The asset path is the playlist folder joined with the URI:
									// folder "music" and URI "a.mp3" give "music/a.mp3". A null or
									// empty folder uses the URI alone.
									String assetPath = assetFolder != null && !"".equals(assetFolder) ? 
											assetFolder + "/" + fromUri : 
											fromUri;
									task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
								}
								catch (IOException e)
								{
									e.printStackTrace();
									this.pendingTask = null;
									this.pendingItem = null;
									if (this.handler != null)
									{
										this.handler.post(new Radio197026ShowInfoRunnable(this, pendingItem));
									}
								}
							}
							else
							{
								RemoteInfoTask task = new RemoteInfoTask(listener);
								this.pendingTask = task;
								task.execute(new String[] { pendingItem.uri });
							}
						}
					}
					else
					{
						// With nothing pending, the progress dialog is removed, and the failure told,
						// in a later message, after this prepare call returns.
						if (this.handler != null)
						{
							this.handler.post(new Radio197026ErrorRunnable(this));
						}
					}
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
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults)
	{
		// The request codes are the ringtone types passed by saveTrackWithPermission (1, 2, 3),
		// mapped here to the RingtoneManager types. The parked request is cleared after any
		// result, granted or not.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, 
						grantResults);
				break;
		}
		
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	// Called after the activity has been stopped >= once and before it is started.
	@Override
    protected void onRestart()
	{
    	super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED expands again and
        // SAVED reloads the file if it is at most a day old.
        if (this.playlistExpandable)
        {
    		AdManager.reset();
            PlaylistStatus status = Radio197026_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            	this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            	this.loadPlaylist(86400000L);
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
    	// Set when the activity is kept across a configuration change; onPause sets it back to
    	// false.
    	this.retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	// Called as part of the activity lifecycle when an activity is going into the background, 
	// but has not (yet) been killed.
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
        if (this.pendingItem != null)
        	state.putParcelable("GettingTrackInfo", this.pendingItem);
        
        state.putString("LastBad7Html", this.lastErrorHtml);
        
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
			View contentView = this.trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null)
			{
				this.trackInfoScrollY = contentView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
        }
        
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        
        state.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
		state.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
    	// The player type preference is read again on each start.
    	this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Start and bind the AudioService.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, 
            		Radio197026.this, AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!this.cacheBound)
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters it and sets the field back to null, so there is one
		// registration per start.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
    		if (this.audioServiceReceiver != null)
    			this.broadcastManager.registerReceiver(this.audioServiceReceiver, 
    					intentFilter);
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
    		if (this.ringtoneReceiver != null)
    			this.broadcastManager.registerReceiver(this.ringtoneReceiver, 
    					intentFilter);
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
    		if (this.playlistReceiver != null)
    			this.broadcastManager.registerReceiver(this.playlistReceiver, 
    					intentFilter);
		}
		
		// Has no effect until the service is bound; onServiceConnected runs it again.
		this.updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        // Save the playlist to file.
        if (this.playlistExpandable && !Radio197026_PlaylistManager.isSavingOrExpanding(this))
        	this.savePlaylist();
		
        if (this.cacheTask != null)
        {
        	this.cacheTask.cancel(true);
        	this.cacheTask = null;
        }

		// unbindService is called even when only a bind request is pending, since the connection
		// was handed to bindService.
		if (this.serviceBound || this.serviceBindRequested)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheBound)
		{
			this.unbindService(this.audioCacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// The blink and the position updater start again once the service is bound again.
		this.stopTimeBlink();
		if (this.timeCurrentView != null)
			this.timeCurrentView.removeCallbacks(this.positionUpdater);
		
		this.trackTitleView = null;
		this.progressBar = null;
		this.stopRefreshIndicator();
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

	private void applyToolbarColors(int toolbarColor)
	{
		// -1 means take the text color of the toolbar theme. The accent color is derived from the
		// same theme, starting from the text color. The color is then applied as a tint to the
		// controls and as text color to the title and time.
		if (toolbarColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			this.toolbarColor = toolbarColor;
		this.toolbarAccentColor = this.toolbarColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
		
		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(this.toolbarColor);

		TextView curtimeTextView = (TextView)this.findViewById(R.id.time_current);
		if (curtimeTextView != null)
			curtimeTextView.setTextColor(this.toolbarColor);
		
		ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	private void expandPlaylist()
	{
		// The manager's static current playlist is seeded with an empty playlist carrying the
		// name, source and modes. The EXPAND request then carries the resource ids and file name,
		// with SAVE_AFTER_EXPANDING set. The result reaches PlaylistManagerReceiver as
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.EXPAND", null, 
				this.getApplicationContext(), Radio197026_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio197026/radio_playlist_416339_432666_197026";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio197026_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio197026_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio197026_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio197026_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio197026_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio197026_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshIndicator();
	}

	private SharedPreferences getPrefs()
	{
        // A named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
        // getPreferences file, which savePlaybackState and updateRecyclerView use for the list
        // position.
        return this.getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		// Order of sources: the stored PLAYLIST_MODE, then the current playlist, then the service,
		// then SEQUENTIAL. Enum.valueOf throws for an unknown stored name.
		String stored = this.getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		do
    	{
	    	if (shuffleMode != null)
	    		break;
	    	if (this.playlist != null)
	    	{
	    		shuffleMode = this.playlist.shuffleMode;
	    		break;
	    	}
	    	if (this.audioService != null)
	    	{
	    		shuffleMode = this.audioService.getShuffleMode();
	    		break;
	    	}
	    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	while (false);
    	return shuffleMode;
	}
	
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = 
				(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available. A device reporting PHONE_TYPE_NONE,
		// such as a Wi-Fi-only tablet, gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23; below that the method returns true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				canWrite = false;
		}
		return canWrite;
	}

	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.LOAD", null, 
				this, Radio197026_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio197026_playlist.json");
		// maxAgeMs is passed on as MAX_AGE_MILLISECS; callers use 86400000, which is 24 hours, or
		// 0.
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		this.startService(intent);
	}

	private void playTrack(int position)
	{
		// The current index is set before the playlist is handed to the service, so the service
		// and the rows agree. The item is taken from the adapter at the same position; without an
		// item or a service nothing plays.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
    		this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, 
					this, this.audioService.getClass());
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
			this.startService(intent);
			
			// trackTitleView is cleared so that updatePlaybackUi, which sets the title only when
			// that field is null, writes the new track's title.
			this.trackTitleView = null;
			// If not yet bound, the play intent is also used to bind; the UI is then refreshed in
			// onServiceConnected.
			if (!this.serviceBound)
			{
				this.serviceBindRequested = true;
	            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);				
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		// Parks the request, then asks for confirmation. OK opens the system write-settings page
		// for this package with request code 50; Cancel, back, or any other button drops the
		// parked request.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = 
											new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
									Radio197026.this.startActivityForResult(intent, 50);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio197026.this.pendingRingtoneType = -1;
								Radio197026.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio197026.this.pendingRingtoneType = -1;
						Radio197026.this.pendingTrackIndex = -1;
					}
				});
    }

	private void savePlaybackState()
	{
		do
		{
			if (this.layoutManager == null)
				break;
			// The first fully visible row is stored, or 0 when none is. It is stored with the
			// playlist's playback state and current index; commit writes synchronously.
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (pos == RecyclerView.NO_POSITION)
        		pos = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs == null)
				break;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null)
				break;
			editor.putInt("listIndex", pos);
		    if (this.playlist != null)
		    {
				editor.putString("playerState", this.playlist.playbackState.name());
				editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		    }
			editor.commit();
		}
		while (false);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197026.PlaylistManager.action.SAVE", null, 
				Radio197026.this, Radio197026_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
				"Radio197026_playlist.json");
		// The SAVE intent carries only the file name; the playlist goes through the manager's
		// static setCurrentPlaylist before the service is started.
		Radio197026_PlaylistManager.setCurrentPlaylist(this.playlist);
		Radio197026.this.startService(intent);
	}
	
	private void saveTrackWithPermission(int ringtoneType, int trackIndex)
	{
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		// With storage access granted, the ringtone service starts at once and the parked request
		// is cleared. Otherwise a rationale dialog or a direct request asks for it, using the
		// ringtone type (1 to 3) as the request code that onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (ringtoneType)
			{
				case 1:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(this.getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener()
						{
							@Override
			                public void onClick(DialogInterface dialog, int which)
			                {
			                	switch (which)
			                	{
			                        case DialogInterface.BUTTON_POSITIVE:
			        		            ActivityCompat.requestPermissions(Radio197026.this, 
			        		            		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
			        		            		Radio197026.this.pendingRingtoneType);
					        			break;
			                        case DialogInterface.BUTTON_NEGATIVE:
			                        default:
										Radio197026.this.pendingRingtoneType = -1;
										Radio197026.this.pendingTrackIndex = -1;
			                        	break;
			                	}
			                }
	        			}, 
	        			new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Radio197026.this.pendingRingtoneType = -1;
								Radio197026.this.pendingTrackIndex = -1;
							}
	        			});
			}
			else
		    {
		        ActivityCompat.requestPermissions(this, 
		        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
		        		ringtoneType);
		    }
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The time view is looked up on first use and after onStop has cleared it.
		if (this.timeCurrentView == null)
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(text);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String found)
	{
		// Applied to the service, the playlist and the stored preference. A toast follows only for
		// a non-empty message; the options menu passes null.
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
    	if (this.playlist != null)
    		this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
            	editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    	if (found != null && found.length() > 0)
    		this.showToast(found);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String found)
	{
		if (this.playlist != null)
			this.playlist.shuffleMode = shuffleMode;
    	// The mode is written straight onto the service's playlist object, which may differ from
    	// this screen's playlist.
    	Playlist audioServicePlaylist = this.audioService != null ? 
    			this.audioService.getPlaylist() :
    			null;
    	if (audioServicePlaylist != null)
    		audioServicePlaylist.shuffleMode = shuffleMode;
    	SharedPreferences prefs = this.getPrefs();
    	if (prefs != null)
    	{
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();        	
        	}
    	}
    	if (found != null && found.length() > 0)
    		this.showToast(found);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds a playlist matching this one, whether or not it is playing.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when no title view exists, so the text is still saved with
		// the instance state.
		this.statusText = trackTitle;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(trackTitle);
	}

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, 
    		DialogInterface.OnCancelListener cancelListener)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
		// One listener serves both buttons; its which argument tells OK from Cancel.
		builder
			.setMessage(msg)
        	.setPositiveButton(android.R.string.ok, buttonListener)
        	.setNegativeButton(android.R.string.cancel, buttonListener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
    }
    
    private void showToast(String text)
    {
    	if (text == null || text.length() <= 0)
    		return;
    	// One Toast is reused, so rapid mode toggles replace its text instead of queueing several
    	// toasts.
    	if (this.toast == null)
    		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (this.toast != null)
		{
			this.toast.setText(text);
	    	this.toast.show();
		}
    }
    
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The pending state is cleared at once. The dialog steps are posted to the handler: remove
		// the progress dialog, fill the fields, show dialog 2.
		this.pendingTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio197026.this.removeDialog(3);
					Radio197026.this.populateTrackInfo(item, trackInfo);
					Radio197026.this.trackInfoScrollY = 0;
					Radio197026.this.showingTrackInfo = true;
					Radio197026.this.showDialog(2);
					// A live stream that returned no info has its URI recorded, so the next
					// request for it skips the lookup.
					if (Radio197026.this.hasNewHtml(item.uri) && item.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty()))
					{
						Radio197026.this.lastErrorHtml = item.uri;
					}
				}
			});
		}
	}

	private void populateTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String trackInfoShoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String LINE_SEPARATOR = System.getProperty("line.separator");
			// With info, the song title is placed after two line separators: item "Radio X" and
			// song "Song" give "Radio X", a blank line, then "Song". An empty song title leaves
			// the item title alone.
			this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? 
					item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle() : 
					item.title;
			// Five lines: online if status is non-zero (offline otherwise), then current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(this.getString(trackInfo.status != 0 ? 
							R.string.metadata_status_online : 
							R.string.metadata_status_offline))
					.append(LINE_SEPARATOR)
					.append(this.getString(R.string.metadata_current_listeners, 
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(LINE_SEPARATOR)
					.append(this.getString(R.string.metadata_peak_listeners, 
							Integer.valueOf(trackInfo.peakListeners)))
					.append(LINE_SEPARATOR)
					.append(this.getString(R.string.metadata_max_listeners, 
							Integer.valueOf(trackInfo.maxListeners)))
					.append(LINE_SEPARATOR)
					.append(this.getString(R.string.metadata_bitrate, 
							Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		// Artist, album and year are set to empty strings here, so onPrepareDialog hides those
		// sections; the description comes from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void startRefreshIndicator()
	{
        // Without the menu item yet, refreshPending stays true and onCreateOptionsMenu starts the
        // spinner later.
        this.refreshPending = true;
        if (this.refreshItem != null)
        {
        	MenuItemCompat.expandActionView(this.refreshItem);
        	this.refreshPending = false;
        }
	}

	private void stopRefreshIndicator()
	{
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem);
		this.refreshPending = false;
	}

	private void startSetRingtone(int position, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and phone support for a ringtone. The first failure shows a toast; if all pass,
		// SetRingtoneService gets the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			do
			{
				if (this.playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				AudioItem audioItem = this.playlist.isValidIndex(position) ?
						this.playlist.getItem(position) : 
						null;
				if (audioItem == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					break;
				}
				if (audioItem.type.isLiveStream())
				{
					int errorFormatId = R.string.unable_to_set_live_stream;
					String errorMsg = 
							this.getString(errorFormatId, this.getSoundTypeName(ringtoneType));
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					break;
				}
				if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					int errorId = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					break;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
    			intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
    			intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", 
    					this.playlist.folder);
    			intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);				
			}
			while(false);
		}
		else
		{
			int errorFormatId = R.string.unable_to_set_no_external_storage;
			String errorMsg = this.getString(errorFormatId, this.getSoundTypeName(ringtoneType));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int nameId;
		// Takes RingtoneManager types: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2, TYPE_ALARM is
		// 4; any other value throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 4:
				nameId = R.string.alarm_sound;
				break;
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(nameId);
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void updateRecyclerView()
	{
		if (this.recycler == null)
			return;
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the playlist.
		if (this.recycler.getAdapter() == null)
		{
			this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, 
					R.layout.audio_list_row_radio197026));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		// Runs a cache sync for the new rows, then scrolls to the listIndex stored by
		// savePlaybackState, 0 when absent.
		this.updateCacheState();
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
		if (this.playlist != null && this.audioService != null)
		{
			// Autoplay follows the same rule as onServiceConnected: play when stopped, or when
			// paused on another playlist. Returning early leaves autoPlayPending set for the
			// service connection to handle.
			if (this.autoPlayTrack >= 0)
			{
				boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis)
					this.playTrack(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			}
			else
			{
				if (!this.autoPlayPending)
					return;
				boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis)
					this.playTrack(0);
			}
			this.autoPlayPending = false;
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing and while the service holds this playlist;
		// otherwise the play button shows.
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void updatePlaybackUi()
	{
		// Does nothing while the service is unbound or holds another playlist.
		if (this.audioService != null && this.isPlayingThisPlaylist())
		{
			if (this.audioService.hasTrack())
			{
				if (this.trackTitleView == null)
					this.setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the position loop while playing; the loop then reposts itself once a
				// second.
				if (this.audioService.isPlaying() && this.timeCurrentView != null)
					this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
			}
			else
				this.setCurrentTimeText("0:00");
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService cache = this.audioCacheService;
		// Returns false when the cache service is unbound or the name is null or empty; otherwise
		// checks the path built by the cache service.
		return cache != null && fileName != null && fileName.length() > 0 && 
				new File(cache.getFilePath(fileName)).exists();
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				// This runs only when the service holds a different Playlist object from
				// newPlaylist. Callers assign the new playlist to this.playlist before calling,
				// so a shared instance needs no index transfer.
				if (audioServicePlaylist != newPlaylist)
				{
					// Returns without calling setPlaylist when the service holds a non-matching
					// playlist, so that playback is not replaced.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;
					int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept if the item at that index is the service's
					// current item. Otherwise the current item is searched in the new playlist by
					// item and then by URI; if still not found, the index stays unchanged.
					if (audioServiceTrackIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), 
									this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							audioServiceTrackIndex = newPlaylist.indexOf(currentItem);
							if (audioServiceTrackIndex == -1)
							{
								// See if the playlist contains an item with the same fromUri.
								audioServiceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
							audioServiceTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(audioServiceTrackIndex))
						newPlaylist.setCurrentIndex(audioServiceTrackIndex);
				}
				// The playback state is copied whenever the service holds a playlist, including
				// when it holds this same object.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void startTimeBlink()
	{
		if (this.blinkTimer != null)
			this.blinkTimer.start();
	}

	private void stopTimeBlink()
	{
		// Stops the timer only when the time view exists, and makes the view visible so a pause
		// does not leave it hidden.
		if (this.blinkTimer != null && this.timeCurrentView != null)
		{
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Runs the cache state task again, in place of one still running
	private void updateCacheState()
	{
		if (this.cacheTask != null)
			this.cacheTask.cancel(true);
		// AsyncTask instances run once, so each sync needs a new task; cancel(true) on the old one
		// may interrupt its worker thread.
		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * Looks up the seek bar if needed, then sets the bar to 0 and the time to 0:00.
	 */
	private void resetProgress()
	{
		if (this.progressBar == null)
			this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.progressBar != null)
			this.progressBar.setProgress(0);
		this.setCurrentTimeText("0:00");
	}
}
