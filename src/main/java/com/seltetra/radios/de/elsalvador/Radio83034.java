/*
 * An Android activity that lists a radio playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. onCreate
 * gets the playlist in one of two ways: it builds a fixed one at once from resource arrays, or it
 * asks Radio83034_PlaylistManager to load or expand one, and that result comes back as a local
 * broadcast to PlaylistManagerReceiver. The receiver installs the new list, hands it to the
 * service and redraws the rows. onStart binds both services and registers three local receivers,
 * and onStop undoes all of that. Player broadcasts drive the title, time text, seek bar and play
 * or pause buttons, while CacheSyncTask reconciles each row's cache state in the background before
 * the list is redrawn. Context and options menu picks lead to playback, sharing, a track info
 * dialog, or setting a ringtone behind storage and write-settings permission prompts.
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
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistSource;
import com.seltetra.radios.de.elsalvador.Playlist.RepeatMode;
import com.seltetra.radios.de.elsalvador.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener, so the
 * AudioListAdapter created in refreshPlaylistView is given this activity for all three roles.
 */
public class Radio83034 extends AndromoActivity
                     implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                     AudioListAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, using the key "material".
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	private static boolean initialized = true;
	/**
	 * Set when a refresh animation is requested before the options menu has produced refreshItem.
	 * onCreateOptionsMenu starts the animation once the item exists. The flag is saved and
	 * restored, so a rotation during an expand keeps the indicator.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when the playlist is expandable. onCreateOptionsMenu reads it to decide whether to
	 * keep the refresh item or remove it from the menu.
	 */
	private boolean needRefreshAction;

	// Refresh action in the options menu
	private MenuItem refreshItem;

	// Media controls
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

	// Playlist
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Indicator to auto play whenever the playlist is loaded
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
	 * consumed once, either by the service connection or by refreshPlaylistView, whichever first
	 * has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	// Services
	private LocalBroadcastManager localBroadcast;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set once
	 * onServiceConnected arrives. onStart checks both so it never binds twice, and onStop unbinds
	 * when either one is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Holds bindService's own return value, so it becomes true as soon as binding starts, before
	 * cacheConnection reports a connection.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}
	private CacheSession serviceHolder;
	/**
	 * Handles the playlist manager's result broadcasts on the main thread. The LOADED and EXPANDED
	 * branches install a new playlist with the same steps. Only LOADED also saves the list and
	 * restarts the pause blink, and only EXPANDED ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced. The service counts as using this
				// screen's list if it has no list yet, or holds one that isSameAs the old
				// playlist; in that case it is switched to the new instance further down.
				boolean serviceUsesPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				final String storedRepeatMode = getAudioPreferences().getString(PREF_REPEAT_MODE, null);
				// A missing preference falls back to OFF. A stored text that is not a RepeatMode
				// name makes valueOf throw IllegalArgumentException.
				final RepeatMode newRepeatMode = storedRepeatMode != null ? RepeatMode.valueOf(storedRepeatMode) : RepeatMode.OFF;
				final ShuffleMode newShuffleMode = getPlaylistMode();
				// The manager hands over its result through a static current playlist. When that
				// is null, this screen's playlist, the rows and the service are all left as they
				// were.
				Playlist newPlaylist = Radio83034_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Transfer over the new playlist
					// Assign the current repeat and shuffle modes
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					// Transfer the state and current playlist to the service
					transferPlaylistToService(playlist);

					// Redraws with the new instance and also runs any pending auto-play against
					// it.
					refreshPlaylistView();

					// Save the new playlist
					savePlaylist();

					// Needed because transferPlaylistToService returns without setting anything
					// when the service's list is not isSameAs the new one. Checking against the
					// old playlist still lets a service that followed this screen switch to the
					// reloaded copy.
					if (serviceUsesPlaylist) {
						// Replace the service's copy of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Set the player state
		        	updatePlayerState();
		        	// For a service paused on this playlist, the time display starts blinking
		        	// again, matching what the Paused state broadcast does.
		        	if (audioService != null && isPlayingPlaylist()
	        				&& (audioService.getState() == PlaybackState.Paused)) {

	            		if (blinkTimer != null) {
	            			blinkTimer.start();
	            		}
	            	}
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A stored playlist that could not be loaded is rebuilt from the resource arrays
				// through an expand request, and that request also starts the refresh animation.
				expandPlaylist();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				final String storedRepeatMode = getAudioPreferences().getString(PREF_REPEAT_MODE, null);
				final RepeatMode newRepeatMode = storedRepeatMode != null ? RepeatMode.valueOf(storedRepeatMode) : RepeatMode.OFF;
				final ShuffleMode newShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio83034_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Transfer over the new playlist
					// Assign the current repeat and shuffle modes
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					// Transfer the state and current playlist to the service
					transferPlaylistToService(playlist);

					refreshPlaylistView();

					if (serviceUsesPlaylist) {
						// Replace the service's copy of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist arrived, so the refresh indicator started by
				// expandPlaylist is stopped at the end of every expand result.
				stopRefreshAnimation();
			} else if ("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name. Only an expand failure needs action
				// here, which is to stop the refresh animation. Load and save failures are
				// ignored.
				String status = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_LOADING:
					case ERROR_SAVING:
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
	private PlaylistManagerReceiver playlistReceiver;
	private boolean configChanging;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		// Receive broadcasts when the AudioService state changes or new
		// track metadata is available.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts from the shared player are dropped unless it is playing this screen's
			// playlist, so playback started by another screen never changes these controls.
			boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist == false) {
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = null;
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateName);

	        	switch (state) {
	        	case Stopped:
	            	// onStop clears seekBar, so the first Stopped broadcast after a restart looks
	            	// it up again.
	            	if (seekBar == null) {
	            		seekBar = (SeekBar)findViewById(R.id.seekbar);
	            	}
	            	if (seekBar != null) {
	            		seekBar.setProgress(0);
	            	}
	            	setTimeText(DEFAULT_TIME_TEXT);
		            updatePlayControls(false);
		            if (blinkTimer != null && timeView != null) {
		            	blinkTimer.stop();
		            	timeView.setVisibility(View.VISIBLE);
		            }
		            // Stopping blanks the title only when it shows something other than the
		            // no-track string, so that placeholder stays visible.
		            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		            	// Clear on stop
		    	    	setTrackTitle("");
		            }
	        		break;
	        	case Preparing:
	        		if (audioService != null) {
			    		// While preparing, the title switches to the service's now-playing text
			    		// and the time resets to 0:00 until positions arrive.
			    		setTrackTitle(audioService.getNowPlayingText());
	        		}
		            updatePlayControls(true);
		            if (blinkTimer != null && timeView != null) {
		            	blinkTimer.stop();
		            	timeView.setVisibility(View.VISIBLE);
		            }
	            	if (seekBar != null) {
	            		seekBar.setProgress(0);
	            	}
		            setTimeText(DEFAULT_TIME_TEXT);
	        		break;
	        	case Playing:
	        		// updatePlayerState restarts the one-second progress polling for a playing
	        		// service. The blink is stopped and the time view is forced visible, because a
	        		// blink may have left it hidden.
	        		updatePlayerState();
		            updatePlayControls(true);
		            if (blinkTimer != null && timeView != null) {
		            	blinkTimer.stop();
		            	timeView.setVisibility(View.VISIBLE);
		            }
	        		break;
	        	case Paused:
		            updatePlayControls(false);
		            // Each BlinkTimer tick flips the time view between visible and invisible while
		            // paused.
		            if (blinkTimer != null) {
		            	blinkTimer.start();
		            }
	        		break;
	        	default:
	        		break;
	        	}

	        	// Every state change redraws all rows so each row's buttons match the new state,
	        	// then starts a fresh cache sync so the rows' cache states match too.
	        	adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	            	// Update button states
	        		adapter.notifyDataSetChanged();
	        	}
	        	updateCacheState();
	    	} else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar == null) {
	        		seekBar = (SeekBar)findViewById(R.id.seekbar);
	        	}
	        	if (seekBar != null) {
	        		// The SEEK_POSITION extra is used as the seek bar progress and also formatted
	        		// by TimeFormatter. Without a seek bar in the layout, only the time text is
	        		// updated.
	        		int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(progress);
	        		setTimeText(TimeFormatter.format(progress));
	        	} else {
	        		int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
	        		setTimeText(TimeFormatter.format(seekPosition));
	        	}
	    	} else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		String npText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
	    		// Missing or empty text shows the no-track string. Otherwise, a stopped service
	    		// blanks the title, unless the title already shows the no-track string.
	    		int length = 0;
	    		if (npText != null) {
		    		length = npText.length();
	    		}
	    		if (length == 0) {
	    			npText = getString(R.string.no_track);
	    		} else {
	    			// Clear if the player is stopped
		    		if (audioService != null && (audioService.getState()
		    				== PlaybackState.Stopped)
		    				&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			npText = "";
		    		}
	    		}
	    		setTrackTitle(npText);
	    	} else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
	    		// Player errors replace the track title instead of showing a toast; a missing
	    		// message leaves the title unchanged.
	    		String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

	    		// Show the message to the user
	    		if (message != null) {
		    		setTrackTitle(message);
	    		}
	    	}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The info dialog's texts are filled by showTrackInfo and read by onPrepareDialog. All six are
	 * saved and restored, so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info the progress dialog is fetching. It is set before showDialog(3) and
	 * cleared when a result arrives or the lookup is cancelled. It is saved as a Parcelable, so a
	 * recreated activity can start the lookup again.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	private View trackInfoView;
	/**
	 * True while the info dialog is up; the OK button and cancelling both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose lookup returned empty info. A later request for the same
	 * URI skips the network and shows empty info straight away. Declared volatile, so a write is
	 * seen by every thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	// Use this for status text instead of the title view
	private String statusText;

	private static final String DEFAULT_TIME_TEXT = "0:00";

	/**
	 * Index passed to StationNames. When still -1, onCreate sets it to the default station, whose
	 * name becomes the share text when nothing better exists.
	 */
	int stationId = -1;
	private int toolbarColor;

	// Pending permission action
	private int pendingRequestCode = -1;
	/**
	 * pendingRingtoneType holds the playlist position picked in the context menu, not a ringtone
	 * type. Together with pendingRequestCode it stays set while a permission prompt is open, and
	 * both return to -1 when the prompt is refused or dismissed, or the request has run.
	 */
	private int pendingRingtoneType = -1;

	// Constants for permission requests
	private static final int SET_RINGTONE   = 1;
	/**
	 * These request codes go to the storage permission prompt; setMediaWithPermission and
	 * onRequestPermissionsResult map them to ringtone types 1, 2 and 4.
	 */
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM       = 3;

	// Code for writing settings permission
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Player type preference
	private PlayerType playerType = PlayerType.STREAM;

	// Other members
	private Toast toast = null;

	/**
	 * One Toast is reused, so quick mode changes replace the visible message instead of queuing
	 * several. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Control and accent colors
	private int controlColor = 0xdfffffff;
	/**
	 * Starting values until applyThemeColor derives them from the toolbar theme or from the
	 * palette pixel.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * A themeColor of -1 means no palette colour is available. The control colour then comes from
	 * the toolbar theme's text colour, and stays as it was if no toolbar theme resolves. SRC_IN
	 * keeps each icon's shape but paints it entirely in the control colour.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int styleRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleRes != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
			}
		} else {
			controlColor = themeColor;
		}
		// The accent colour falls back to the control colour when no toolbar theme resolves.
		accentColor = controlColor;
		int styleRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleRes != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleRes), controlColor);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Current playlist and cache sync task
	private Playlist playlist;
	/**
	 * At most one sync runs at a time; updateCacheState cancels the old task before storing a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Handler for posting to the main thread
	private final Handler handler = new Handler();

	// Blinks the time display while paused
	private boolean timeVisible = false;
	/**
	 * timeVisible starts false, so the first tick hides the time and the next shows it. Every
	 * place that stops the timer also makes the time view visible again, so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Current displayed orientation
	private int lastRotation = -1;

	/**
	 * titleView and seekBar are cleared in onStop and looked up again lazily. A null titleView
	 * also tells updatePlayerState to refresh the title.
	 */
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;

	// Runnable to update progress
	private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second while it plays. It reposts itself on the seek
        // bar or, without one, on the time view, which is why onStop removes it from both. A
        // position of -1 shows 0:00, and polling stops as soon as the service is no longer
        // playing.
        @Override
        public final void run() {
        	if (audioService != null) {
            	if (seekBar != null) {
                	int progress = audioService.getPosition();
                	if (progress != -1) {
                		seekBar.setProgress(progress);
                		setTimeText(TimeFormatter.format(progress));
                	} else {
                		seekBar.setProgress(progress);
                		setTimeText(DEFAULT_TIME_TEXT);
                	}
                	if (audioService.isPlaying()) {
                		//Continue adjusting progress if playing
                		seekBar.postDelayed(this, 1000);
                	}
            	} else {
                	int progress = audioService.getPosition();
                	if (progress != -1) {
                		setTimeText(TimeFormatter.format(progress));
                	} else {
                		setTimeText(DEFAULT_TIME_TEXT);
                	}
                	if (audioService.isPlaying()) {
                		//Continue adjusting progress if playing
                		timeView.postDelayed(this, 1000);
                	}
            	}
        	}
        }
    };

	/**
	 * Context menu switches. With these values onCreateItemContextMenu adds only the share and
	 * track info items, and onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

    /**
     * Binds to the player. A bind started by onStart or playTrack ends here with the service
     * reference and with reconciling the playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
        		ComponentName name,
        		IBinder service) {
          // The binder holds a reference to the service; audioService can still be null if that
          // reference no longer points to anything.
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;

          // Set the player state
          updatePlayerState();
          if (audioService != null && isPlayingPlaylist()
				&& (audioService.getState() == PlaybackState.Paused)) {

    		if (blinkTimer != null) {
    			blinkTimer.start();
    		}
      	}

          // A service with no list, or an empty one, receives this screen's list. A service that
          // already holds the same list is adopted instead, so the activity, the adapter and the
          // service share one instance and its current index.
          if (playlist != null && audioService != null) {
        	  Playlist servicePlaylist = audioService.getPlaylist();
        	  if (servicePlaylist == null || servicePlaylist.size() == 0) {
        		  // Use your own
            	  audioService.setPlaylist(playlist);
            	  audioService.playerType = 3;
            	  audioService.setAutoPlay(false);
        	  } else {
        		  // Take over the service's playlist if it is the same one
        		  if (playlist.isSameAs(servicePlaylist)) {
        			  playlist = servicePlaylist;
        			  audioService.playerType = 3;
                	  audioService.setAutoPlay(false);

    		          RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		          AudioListAdapter la = (AudioListAdapter)adapter;
    		          if (la != null) {
        		          la.setPlaylist(servicePlaylist);
    		          }
        		  }
        	  }
        	  // A requested track starts only when the service is stopped, or is paused on a
        	  // different list, so opening the screen does not interrupt playback. The request is
        	  // consumed either way.
        	  if (autoPlayTrack >= 0) {
            	  if (audioService.isStopped()
            			  || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            		  playTrack(autoPlayTrack);
            	  }
            	  autoPlayTrack = -1;
            	  autoPlayPending = false;
        	  } else if (autoPlayPending) {
            	  playTrack(0);
            	  autoPlayPending = false;
        	  }
          }
        }

        @Override
        public final void onServiceDisconnected(
        		ComponentName name) {
        	// Only the bound flag is cleared; audioService keeps its last reference until
        	// onDestroy.
        	serviceBound = false;
        }
    };

    /**
     * Binds to the cache service and points it at this screen's cache file as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name,
					IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Associate with the cache and reload it
			audioCacheService.mergeFrom("audio_cache.dat");
			// mergeFrom receives the shared cache file name before setCacheFile selects this
			// screen's own file, and the row states are synced only after both calls.
			audioCacheService.setCacheFile("Radio83034_cache.dat");
			updateCacheState();
		}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	audioCacheService = null;
			serviceHolder = null;
        }
    };

    /**
     * When the write-settings screen returns, the grant is checked again directly instead of
     * trusting resultCode. If granted, the saved request resumes; otherwise it is forgotten.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Check if the grant was successful
			if (canWriteSettings()) {
				// Fulfill the permission request
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setMediaWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Before API 23 there is no runtime write-settings grant, so the result is true. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	// Handle media selection to set the ringtone, notification sound or alarm sound
	private void setMediaWithPermission(final int requestCode, final int ringtoneType) {
    	// The request is stored first so the permission callbacks can finish it later. Without
    	// storage permission, a rationale dialog or the system prompt is shown, and the outcome
    	// arrives in onRequestPermissionsResult under the same request code. With permission, the
    	// code maps straight to ringtone types 1, 2 and 4, and ringtoneType is passed on as the
    	// playlist position.
    	pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Check if we have permission
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			DialogInterface.OnClickListener confirmListener =
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Uses pendingRequestCode, which on entry was set to the same value as
						// requestCode.
						ActivityCompat.requestPermissions(Radio83034.this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
						break;

					// showConfirmDialog attaches this listener to the negative button too, so
					// Cancel lands here and clears the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};

			// The rationale dialog appears only when the platform says an explanation is due,
			// usually after a previous refusal; otherwise the system prompt opens directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a dialog explaining the rationale
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						confirmListener,
						cancelListener);
			} else {
				// Request it
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission exists here
			switch (requestCode) {
			case SET_RINGTONE:
				setRingtoneFromTrack(ringtoneType, 1);
				break;

			case SET_NOTIFICATION:
				setRingtoneFromTrack(ringtoneType, 2);
				break;

			case SET_ALARM:
				setRingtoneFromTrack(ringtoneType, 4);
				break;

			default:
				break;
			}
			// Cleared after running at once, so no later permission result can repeat the action.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
    }

	// Ask the user to allow writing system settings
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		// Asks for confirmation, then opens the system write-settings screen for this package. Its
		// result returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which resumes
		// the values stored here.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package: URI limits the settings screen to this app's own
							// switch.
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Both buttons report to confirmListener, which tells them apart by its which argument; the
	 * back key and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, confirmListener)
        	.setNegativeButton(android.R.string.cancel, confirmListener)
        	.setOnCancelListener(cancelListener)
        	.create().show();
    }

    /**
     * Starts the playlist manager service to read Radio83034_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. Its answers are handled by the LOADED and NOT_LOADED branches of
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
    	// Load the playlist
    	Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.action.LOAD",
    			null, this, Radio83034_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio83034_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
    }

    /**
     * Items without a title are streams and are shared by URI alone. A titled item gets a bracket
     * holding whichever of artist, album and year exist, separated by commas. For example, title
     * Song with artist A and year 1999 gives Song (A, 1999), and title Song with only album B
     * gives Song (B). The URI is appended when hasShareableUri allows it. Non-empty text is
     * wrapped in listening_to; empty text is returned as is, so callers can substitute the station
     * name.
     */
    private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				// Stream
				String streamText = item.uri;
				if (streamText != null && streamText.length() > 0) {
					text = item.uri;
				}
			} else {
				// Track
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;
				final String separator = ", ";
				String titleText;

				boolean artistExists = artistText != null && artistText.length() > 0;
				boolean albumExists = albumText != null && albumText.length() > 0;
				boolean yearExists = yearText != null && yearText.length() > 0;

				// Assign the parts of text that exist
				titleText = title;
				if (artistExists || albumExists || yearExists) {
					titleText = titleText + " (";

					if (artistExists) {
						titleText = titleText + artistText;
						if (albumExists) {
							titleText = titleText + separator + albumText;
						}
						if (yearExists) {
							titleText = titleText + separator + yearText;
						}
					} else if (albumExists) {
						titleText = titleText + albumText;
						if (yearExists) {
							titleText = titleText + separator + yearText;
						}
					} else if (yearExists) {
						titleText = titleText + yearText;
					}
					titleText = titleText + ")";
				}
				text = titleText;
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and menu state, then gets
     * a playlist. The steps are ordered: saved state must be restored before the playlist
     * decision, because showingTrackInfo and the pending lookup change the load age, and the
     * refresh flags decide whether loading happens at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	localBroadcast = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Radio83034_activity_title);

    	// Inflate the player controls
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.radio_controls);
    		// NO_ID leaves the inflated root with the id from its own layout instead of replacing
    		// it with a stub-given id.
    		stub.setInflatedId(View.NO_ID);
    		if (stub.inflate() == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}

		// Buttons are found once and kept; updatePlayControls looks them up again only if they are
		// still null.
		if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
	    	stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId is -1 unless already set, so the default station is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// Restore the track info state
		boolean trackInfoPending;
		// A track info dialog counts as pending if it was showing, or if a lookup item was saved.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so a rotation does not replay the requested
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built at once from the resource arrays. When the manager is already
		// working, its result arrives through the receiver, so only the flags and the refresh
		// animation are set up here.
		if (!Radio83034_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83034_track_types,
					R.array.Radio83034_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is one day. A showing or pending track info dialog passes
				// 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The fixed playlist takes its current modes: shuffle from getPlaylistMode, and
				// repeat always OFF.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio83034/radio_playlist_416339_432666_83034";
				Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio83034_track_files,
						R.array.Radio83034_track_titles,
						R.array.Radio83034_track_descriptions,
						R.array.Radio83034_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags; after recreation, the values restored
				// from the bundle stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio83034_track_types, R.array.Radio83034_track_files);
			}
			// An expand still running from before a rotation gets its refresh indicator back.
			if (Radio83034_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects theme-derived colours until onToolbarSwatchReady supplies a palette pixel.
		applyThemeColor(-1);
    }

    /**
     * Each view id maps to one player action. Pause and stop are plain service commands, while
     * play first replaces the service's list with this screen's.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
	            if (audioService != null) {
	    			// Always copy the local playlist before playing
	            	audioService.setPlaylist(playlist);
	            	// Play hands the local list over every time, so the service always plays this
	            	// screen's list, starting from the local current index (0 if there is no
	            	// playlist).
	            	audioService.playerType = 3;
	            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	int trackIndex = 0;
	            	if (playlist != null) {
	            		trackIndex = playlist.getCurrentIndex();
	            	}
	            	intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
	            	intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
	     	        startService(intent);
	     	        getAnalyticsEventName();
	     	        getActivityTitleForAnalytics();
	            }
            } else if (id == R.id.pause) {
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	     	        startService(intent);
	            }
            } else if (id == R.id.stop) {
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	     	        startService(intent);
	            }
            } else if (id == R.id.prev) {
            	// Previous and next go to the service only when it already plays this list.
            	// Otherwise they just move the local current index and redraw the rows.
            	if (isPlayingPlaylist()) {
	            	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	     	        startService(intent);
                } else {
                	// Move back the current track
                	if (playlist != null) {
                		playlist.previous();
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
                	} else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
	        } else if (id == R.id.next) {
            	if (isPlayingPlaylist()) {
	            	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	     	        startService(intent);
            	} else {
                	// Advance the current track
                	if (playlist != null) {
                		playlist.next(AdvanceReason.MANUAL);
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
                	} else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
            	}
            } else if (id == R.id.indicator_shuffle) {
            	// Toggle shuffle mode
            	if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
            		// Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
            		// SEQUENTIAL.
            		setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat) {
            	// Cycle through the repeat modes
            	RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            	// playlist, the cycle starts as if the mode were OFF.
            	switch (repeatMode) {
            	case OFF:
            		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	default:
            		break;
            	}
            }
        }
    }

    // Theme color handling
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int pixel) {
    	// A swatchColor of -1 means no swatch, and the controls keep their background. The pixel
    	// goes to applyThemeColor, where -1 likewise falls back to the theme.
    	if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
            	controlLayout.setBackgroundColor(toolbarColor);
            }
    	}
        applyThemeColor(pixel);
    }

    /**
     * Sets the mode on the service and on the local list separately, since they may be different
     * instances. The enum name is stored under REPEAT_MODE so PlaylistManagerReceiver can apply it
     * to the next loaded or expanded list; commit writes it synchronously.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
		// Set the new mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the preference
    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_REPEAT_MODE, repeatMode.name());
    			editor.commit();
    		}
    	}

    	// Show the new status in the toast view
    	if (statusText != null && statusText.length() > 0) {
    		showToast(statusText);
    	}
	}

	/**
	 * Updates the local list and whatever list the service holds, even one from another screen,
	 * then stores the name that getPlaylistMode reads first.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String statusText) {
		// Set the new mode
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		AudioService svc = audioService;
		Playlist pl = null;
		if (svc != null) {
			pl = svc.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
		}

		// Save the preference
    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
    			editor.commit();
    		}
    	}

    	// Show the new status in the toast view
    	if (statusText != null && statusText.length() > 0) {
    		showToast(statusText);
    	}
	}

    /**
     * Context items carry the playlist position as their item id and the action as their group id.
     * Groups 1 to 6 are the ones onCreateItemContextMenu adds; groups 11 to 19 download, play,
     * pause, stop, clear or delete. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int position = item.getItemId();
    	// The handler doesn't get called for item ID -1
    	if (position != -1) {
    		int groupId = item.getGroupId();
	    	switch (groupId) {
	    	case 1:
		    	// The enabled flag is checked again here. A disabled item is still reported as
		    	// handled.
		    	if (ringtoneEnabled) {
					// Without the write-settings grant, the user is first sent to grant it, and
					// the request resumes from onActivityResult.
					if (canWriteSettings()) {
			        	setMediaWithPermission(SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE, position);
					}
		    	}
		    	return true;

	    	case 2:
		    	if (notificationEnabled) {
					if (canWriteSettings()) {
			        	setMediaWithPermission(SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION, position);
					}
		    	}
		    	return true;

	    	case 3:
		    	if (alarmEnabled) {
					if (canWriteSettings()) {
			        	setMediaWithPermission(SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(SET_ALARM, position);
					}
		    	}
		    	return true;

	    	case 4:
		    	if (shareEnabled) {
		    		Intent sendIntent = null;
		            if (playlist != null) {
		            	AudioItem ai = playlist.getItem(position);
		    	        if (ai != null) {
		    	        	String listeningText = buildListeningText(ai);
		    				// Falls back to the station name when the item has neither a title nor
		    				// a URI.
		    				if (listeningText.length() == 0) {
		    					listeningText = getString(R.string.listening_to,
		    							StationNames.getName(this, stationId));
		    				}
	    	        		sendIntent = new Intent();
	    	        		sendIntent.setAction(Intent.ACTION_SEND);
		    	    		sendIntent.setType("text/plain");
		    	    		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		    	        } else {
		                	Toast.makeText(this,
		                			R.string.error_could_not_get_selected_item,
		                			Toast.LENGTH_LONG).show();
		    	        }
		            } else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
		            if (sendIntent != null) {
		            	startActivity(sendIntent);
		            }
		    	}
		    	return true;

	    	case 6: {
	    		if (playlist != null) {
			    	AudioItem ai = playlist.getItem(position);
			    	if (ai != null) {
			    		ai.type.isLiveStream();
		            	// Stored before showDialog(3), because onPrepareDialog reads
		            	// pendingTrackInfo to decide which lookup to start.
		            	pendingTrackInfo = ai;
		        		showDialog(3);
			    	}
	    		}
		    	return true;
	    	}

	        default:
	        	break;
	    	}

	    	// Handle remaining menu picks based on the group
	    	switch (groupId) {
	    	// Downloads the track and plays it once done. The play intent names this playlist by
	    	// id and the chosen position, and it carries a second PendingIntent that reloads the
	    	// playlist file. If the cache service is not bound, the same request goes out as a
	    	// DOWNLOAD start command.
	    	case 11:
	        	// Queue file for download and cache, then play it
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(position);
	            	if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
	            		// Create a pending intent to play the track
	            		//   when the download completes
	            		int uniqueId = IdGenerator.next();
	            		// Copied into a local so the intent extras refer to the list as it is at
	            		// the time of the pick.
	            		Playlist thisPlaylist = playlist;
	            		String nowPlayingText = ai.title;

	                    final Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
	                    		null, this, AudioService.class);
	                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
	                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
	                    if (thisPlaylist != null) {
	                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
	        	            		thisPlaylist.id);
	                    }
	                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
	            				Radio83034_PlaylistManager.getPrefix());
	                    if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
	                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", nowPlayingText);
	                    }

	        			// Create an intent to reload the playlist when the
	            		//   download completes
	                    Intent loadIntent = Radio83034_PlaylistManager.createLoadIntent(
	        					this, "Radio83034_playlist.json");
	                    // Each PendingIntent gets a fresh IdGenerator request code, so a new
	                    // download does not reuse an earlier PendingIntent built from a matching
	                    // intent.
	                    PendingIntent pendingLoadIntent = PendingIntent.getService(this,
	                    		IdGenerator.next(),
	                    		loadIntent, 0);
	                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
	                    		pendingLoadIntent);

	                    PendingIntent pendingIntent
	                		= PendingIntent.getService(this, uniqueId, playIntent, 0);
	                    if (pendingIntent != null) {
	                    	// Pass the pending intent to the service
	                    	if (audioCacheService != null) {
	                    		// Arguments passed as given: the URI, false, true, and the intent
	                    		// to fire when the download finishes.
	                    		audioCacheService.download(ai.uri, false, true, pendingIntent);
	                    	} else {
	                    		final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
	                    				null,
	                    				getApplicationContext(),
	                    				AudioCacheService.class);
	        					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
	                    		intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
	                    		intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
	                    				pendingIntent);
	                    		startService(intent);
	                    	}
		            		getAnalyticsEventName();
		            		getActivityTitleForAnalytics();
	                    } else {
		                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
		            				Toast.LENGTH_LONG).show();
	                    }
	            	}
	            }
	        	break;

	    	case 12:
	        	// Queue file for download and cache
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(position);
	            	if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
	                	// A bound cache service queues the download directly; otherwise a DOWNLOAD
	                	// start command is sent with AUTOPLAY false.
	                	if (audioCacheService != null) {
	                		audioCacheService.download(ai.uri);
		            		return true;
	                	} else {
		                    final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
		                    				null,
		    			        			getApplicationContext(),
		    			        			AudioCacheService.class);
		        			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
		        			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
		        			startService(intent);
		            		return true;
	                	}
	            	}
	            }
	        	break;

	    	case 13:
	    		// Cancel the download
	            if (playlist != null && audioCacheService != null) {
		            // Cancelling needs a bound cache service; without one, the pick falls through
		            // and is still reported as handled.
		            AudioItem ai = playlist.getItem(position);
		            if (ai != null) {
	                	audioCacheService.cancelDownload(ai.uri);
		            	return true;
		            }
	            }
	        	break;

	    	// Groups 14 and 15 both play the chosen position through playTrack.
	    	case 14:
	        	playTrack(position);
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	return true;

	    	case 15:
	        	playTrack(position);
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	return true;

	    	case 16:
	    		// Pause the track if it is the current one
	    		boolean trackPlaying = (audioService != null
	    				&& playlist != null
					    && playlist.isSameAs(audioService.getPlaylist())
					    && playlist.isCurrentIndex(position));
				// Groups 16 and 17 act only when the service plays this list and the chosen row is
				// its current track. Otherwise the pick falls through and is still reported as
				// handled.
				if (trackPlaying) {
					audioService.playerType = 3;
                	audioService.setAutoPlay(false);
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	        startService(intent);
		            return true;
				}
	    		break;

	    	case 17:
	    		// Stop the track if it is the current one
	    		trackPlaying = (audioService != null
	    				&& playlist != null
					    && playlist.isSameAs(audioService.getPlaylist())
					    && playlist.isCurrentIndex(position));
				if (trackPlaying) {
					audioService.playerType = 3;
                	audioService.setAutoPlay(false);
		        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	        startService(intent);
		            return true;
				}
	    		break;

	    	// Stops playback directly if this row is playing, then sets the cache count for its
	    	// URI to zero. The rows are redrawn only when something changed.
	    	case 18:
	    		// Clear the cached data
	    		// If the file is currently playing, stop it first
	    		if (audioService != null && playlist != null) {
		    		boolean dataChanged = false;
		    		trackPlaying = (playlist.isSameAs(audioService.getPlaylist())
						    && playlist.isCurrentIndex(position));
					// If the row is playing but no cache service is bound, dataChanged is still
					// set, because playback did stop.
					if (trackPlaying) {
						audioService.playerType = 3;
	                	audioService.setAutoPlay(false);

	                	// Stop the audio service
			        	audioService.stopPlayback();

			        	// Delete the cached version
			        	if (audioCacheService != null) {
			        		audioCacheService.setCount(
			        				playlist.getUri(position),
			        				0);
			        	}
		                dataChanged = true;
					} else {
			        	// Delete the cached version
			        	if (audioCacheService != null) {
			        		audioCacheService.setCount(
			        				playlist.getUri(position),
			        				0);
			                dataChanged = true;
			        	}
					}
			        if (dataChanged) {
	                	// Notify the adapter that the data has changed
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	            	    	return true;
	                	}
			        }
	    		}
	    		break;

	    	// A bound cache service deletes the file directly; otherwise a DELETE start command is
	    	// sent to AudioCacheService.
	    	case 19:
	        	// Delete file from download and cache
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(position);
            		if (ai != null) {
                    	if (audioCacheService != null) {
                    		audioCacheService.delete(ai.uri);
    	            		return true;
                    	} else {
    	                    final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
    	                    				null,
    	    			        			getApplicationContext(),
    	    			        			AudioCacheService.class);
    	        			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
    	        			startService(intent);
    	            		return true;
                    	}
            		}
	            }
	        	break;

	    	default:
	    		return super.onContextItemSelected(item);
	    	}
	    	return true;
    	}

    	return super.onContextItemSelected(item);
    }

    // Creates a context menu for a selected track.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
    	// Each item's id is the list index, which onContextItemSelected reads back as the
    	// position. Invalid indexes produce no items at all.
    	if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem ai = playlist.getItem(listIndex);
            if (ai != null) {
            	menu.setHeaderTitle(ai.title);
            	// Use the Track Info context menu item
            	menu.add(6, listIndex,
    							0, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only show the ringtone item if it's enabled and the
            //   device has a phone
            if (ringtoneEnabled && hasPhone()) {
            	// The ringtone item also needs a phone, since setRingtoneFromTrack refuses
            	// ringtone type 1 on devices without one.
            	menu.add(1, listIndex,
    							0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
            	menu.add(2, listIndex,
            					0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
            	menu.add(3, listIndex,
            					0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
	            // Add share item
            	menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
    	}
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE means there is no
     * phone.
     */
    private boolean hasPhone() {
    	boolean deviceHasPhone = true;
    	TelephonyManager mgr
			= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (mgr != null) {
    		deviceHasPhone = (mgr.getPhoneType()
    	    		!= TelephonyManager.PHONE_TYPE_NONE);
    	}
		return deviceHasPhone;
	}

	/**
	 * ringtoneType is 1, 2 or 4, as mapped in ringtoneTypeName. The work requires mounted external
	 * storage, a valid index and a track that is not a live stream. A ringtone also needs a phone,
	 * while notification and alarm sounds do not. SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int ringtoneIndex, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	// Resolve the item and start a service to
	    	//   set the ringtone.
	        if (playlist != null) {
	            AudioItem ai = null;
	            if (playlist.isValidIndex(ringtoneIndex)) {
	            	ai = playlist.getItem(ringtoneIndex);
	            }
	            if (ai != null) {
			        if (ai.type.isLiveStream()) {
		        		Toast.makeText(this,
		        				getString(R.string.unable_to_set_live_stream,
		        	        			ringtoneTypeName(ringtoneType)),
		        				Toast.LENGTH_LONG).show();
			        } else {
		        		boolean telephony = hasPhone();
			        	if (telephony || ringtoneType != 1) {
				        	Intent intent = new Intent(this, SetRingtoneService.class);
				            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
			        	} else {
			        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			        				Toast.LENGTH_LONG).show();
			        	}
			        }
	            } else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item,
	            			Toast.LENGTH_LONG).show();
	            }
	        } else {
            	Toast.makeText(this, R.string.error_no_playlist,
            			Toast.LENGTH_LONG).show();
	        }
    	} else {
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage,
    	        			ringtoneTypeName(ringtoneType)),
    				Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Any value other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass only
	 * those.
	 */
	private String ringtoneTypeName(int ringtoneType) {
    	int resId = 0;
		switch (ringtoneType) {
    	case 1:
    		resId = R.string.ringtone;
    		break;

    	case 2:
    		resId = R.string.notification_sound;
    		break;

    	case 4:
    		resId = R.string.alarm_sound;
    		break;

    	default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
		return getString(resId);
	}

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * statusText is kept even when no title view exists; it is saved across recreation and
     * compared with the no-track string by the receiver.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }

    /**
     * Finds the time view lazily, so calls made before it exists do nothing.
     */
    private void setTimeText(String text) {
    	if (timeView == null) {
    		timeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeView != null) {
    		timeView.setText(text);
    	}
    }

    @Override
    public final void onItemClick(int position) {
    	// Negative positions come from rows with no valid adapter position and are ignored.
    	if (position < 0) {
    		return;
    	}
        playTrack(position);
    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    }

	/**
	 * Moves the local current index first. Then, if the adapter has an item at that position and
	 * the service exists, it hands over the playlist and starts the play action at that index.
	 */
	private void playTrack(int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioListAdapter la = (AudioListAdapter)adapter;
        AudioItem ai = null;
        if (la != null) {
	        ai = la.getItem(position);
        }
        if (ai != null && audioService != null) {
			// Create an intent for the player
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        	audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
        	startService(intent);
        	// A null titleView makes the following updatePlayerState set the title from the new
        	// now-playing text.
        	titleView = null;
            // Bind to the player if not yet connected, else
            // refresh the player state.
            if (!serviceBound) {
                // The play intent also serves as the bind intent when no connection exists yet.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlayerState();
            }
        }
	}

    // Show track popup info
    void showTrackInfo(final AudioItem ai,
    		final TrackInfo2 trackInfo) {
    	// Clears the task and pending item right away, then on the main thread replaces the
    	// progress dialog with the info dialog. A live stream that returned no info is remembered
    	// in lastBadHtml, so the next request for it skips the lookup.
    	trackInfoTask = null;
    	pendingTrackInfo = null;

        // Show it on the main thread
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
				public final void run() {
        			removeDialog(3);
        			// Empty info is recognised by identity with TrackInfo2.empty(); in that case
        			// only the item's title and description are shown.
        			if (trackInfo != null
    						&& trackInfo != TrackInfo2.empty()) {
    					String crlf = System.getProperty("line.separator");
        				String shoutcast = "";
        				if (trackInfo.getSongTitle().length() > 0) {
        					trackInfoTitle = ai.title + crlf + crlf + trackInfo.getSongTitle();
        				} else {
        					trackInfoTitle = ai.title;
        				}
        				// A status of 0 reads as offline, anything else as online. The listener
        				// counts, peak, maximum and bitrate follow, one per line.
        				shoutcast = getString(trackInfo.status != 0
        						? R.string.metadata_status_online
        								: R.string.metadata_status_offline)
        						+ crlf
        						+ getString(R.string.metadata_current_listeners,
        						trackInfo.currentListeners, trackInfo.uniqueListeners)
        						+ crlf
        						+ getString(R.string.metadata_peak_listeners,
        						trackInfo.peakListeners)
        						+ crlf
        						+ getString(R.string.metadata_max_listeners,
        						trackInfo.maxListeners)
        						+ crlf
        						+ getString(R.string.metadata_bitrate, trackInfo.bitrate);

    					trackInfoShoutcast = shoutcast;
    				} else {
    					trackInfoTitle = ai.title;
    					trackInfoShoutcast = "";
    				}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;

    				trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(2);
        			// Remembered only for live streams and only when the URI differs from the last
        			// failure.
        			if (isNewLastBadHtml(ai.uri) && ai.type.isLiveStream()
        					&& (trackInfo == null || trackInfo == TrackInfo2.empty())) {
        				lastBadHtml = ai.uri;
        			}
        		}
        	});
        }
    }

    /**
     * Dialog 2 is the track info dialog. It is created with an inflated view kept in
     * trackInfoView, so onPrepareDialog can refill it each time it is shown. Dialog 3 is an
     * indeterminate progress dialog, and cancelling it also cancels the lookup.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	            @Override
    	            public final void onClick(DialogInterface dialog, int whichButton) {
    	            	showingTrackInfo = false;
    	              }
    	            })
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	            @Override
    	            public final void onCancel(DialogInterface dialog) {
    	            	showingTrackInfo = false;
    	              }
    	            });

            dialog = builder.create();
        	break;

    	case 3:
        	// Show the progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	            @Override
    	            public final void onCancel(DialogInterface dialog) {
    	            	// With no task running, cancelling only closes the dialog and keeps
    	            	// pendingTrackInfo.
    	            	if (trackInfoTask != null) {
    	            		trackInfoTask.cancel(true);
    	                	trackInfoTask = null;
    	                	pendingTrackInfo = null;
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

    /**
     * The refresh item is kept only when a refresh action is wanted, and an animation requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (shareMenuEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}

    	// refreshItem must be set before startRefreshAnimation, which otherwise just parks the
    	// request again.
    	if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			startRefreshAnimation();
    		}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
    	super.onDelayedAdLoad();

    	/* Add delayed ad loading if any ads are enabled in the layout. */
        LinearLayout contentAdLayout
    		= (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Cancels an unfinished lookup so its result does not reach an activity that is going away.
	 */
	@Override
    protected void onDestroy () {
    	// Cancel any pending track info retrieval
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
    	pendingTrackInfo = null;

    	audioService = null;

    	super.onDestroy();
    }

    /**
     * Shuffle picks are not marked handled, so they also go to the superclass. Repeat picks count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	boolean handled = false;

        // Handle menu item selection
    	switch (item.getItemId()) {
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
	        handled = true;
			break;

		case R.id.shuffle_mode_on:
        	ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
        	setPlaylistMode(newShuffleMode, null);
            break;

		case R.id.shuffle_mode_off:
        	newShuffleMode = ShuffleMode.SEQUENTIAL;
        	setPlaylistMode(newShuffleMode, null);
            break;

		case R.id.repeat_mode_off:
            if (playlist != null) {
            	RepeatMode newRepeatMode = RepeatMode.OFF;
            	setRepeatMode(newRepeatMode, null);
				handled = true;
            }
			break;

		case R.id.repeat_mode_all:
            if (playlist != null) {
            	RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;
            	setRepeatMode(newRepeatMode, null);
				handled = true;
            }
			break;

		case R.id.repeat_mode_single:
            if (playlist != null) {
            	RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
            	setRepeatMode(newRepeatMode, null);
				handled = true;
            }
			break;

        // Share menu item
		case R.id.share:
        	String status = "";
			// Share text prefers the active service's now-playing text and current shareable URI.
			// Without an active service, it is built from the local current item; if still empty,
			// it names the station.
			if (audioService != null
					&& audioService.isActive()) {
				// Add the track name
            	String name = audioService.getNowPlayingText();
            	if (name != null && name.length() > 0
						&& !name.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, name);
				}

            	// Add the link
            	AudioItem ai = audioService.getCurrentItem();
            	if (ai != null && ai.hasShareableUri()) {
            		String metadata = ai.uri;
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + metadata;
            	}
			} else {
				// Status is the current track information
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ci = playlist.getCurrentItem();
					status = buildListeningText(ci);
				}
			}
			// Covers both the no-track placeholder and items with no shareable text.
			if (status.length() == 0) {
				status = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			}
    		Intent sendIntent = new Intent();
    		sendIntent.setAction(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, status);
    		startActivity(sendIntent);
	        handled = true;
			break;

		case R.id.stop :
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null,
	            		this, audioService.getClass());
	     	    startService(intent);
            }
	        handled = true;
			break;

    	case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
        	break;

    	default:
    		break;
    	}

    	if (!handled) {
    		if (super.onOptionsItemSelected(item)) {
    			return true;
    		} else {
    			return false;
    		}
    	}

    	return true;
    }

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 * configChanging is cleared here and set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
    protected void onPause() {
    	super.onPause();

    	savePlaylistPosition();
    	configChanging = false;
    }

	/**
	 * Runs on every showDialog call. For dialog 2 it fills the title, then five sections; each
	 * section's heading, divider and text are shown only when its field is non-empty. For dialog 3
	 * it starts the lookup that fits the pending item.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        switch(id) {
        case 2:
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView textView
        			= (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
        			// A missing title shows the track_has_no_title string.
        			if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
        				textView.setText(R.string.track_has_no_title);
        			} else {
        				textView.setText(trackInfoTitle);
        			}
        		}
        		View separatorView
        			= trackInfoView.findViewById(R.id.artist_heading);
            	View dividerView
        			= trackInfoView.findViewById(R.id.artist_line);
        		textView = (TextView)trackInfoView.findViewById
        				(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.VISIBLE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.GONE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}

        		separatorView
        			= trackInfoView.findViewById(R.id.album_heading);
            	dividerView
            		= trackInfoView.findViewById(R.id.album_line);
        		textView = (TextView)trackInfoView.findViewById
        				(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.VISIBLE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.GONE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}

        		separatorView
        			= trackInfoView.findViewById(R.id.year_heading);
            	dividerView
            		= trackInfoView.findViewById(R.id.year_line);
        		textView = (TextView)trackInfoView.findViewById
        				(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.VISIBLE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoYear);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.GONE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}

        		separatorView
        			= trackInfoView.findViewById(R.id.shoutcast_heading);
            	dividerView
            		= trackInfoView.findViewById(R.id.shoutcast_line);
        		textView = (TextView)trackInfoView.findViewById
        				(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null
        				&& trackInfoShoutcast.length() > 0) {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.VISIBLE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoShoutcast);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.GONE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}

	        	separatorView
	    			= trackInfoView.findViewById(R.id.description_heading);
	           	dividerView
	        		= trackInfoView.findViewById(R.id.description_line);
        		textView = (TextView)trackInfoView.findViewById
	    				(R.id.description_text);
        		if (trackInfoDescription != null
        				&& trackInfoDescription.length() > 0) {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.VISIBLE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoDescription);
        				textView.setVisibility(View.VISIBLE);
        				final ScrollView svw
        					= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (svw != null) {
        					// Posted so the saved scroll is applied after the new text is laid
        					// out; before layout the scroll view has nothing to scroll.
        					svw.post(new Runnable() {
        			            @Override
        			            public final void run() {
									svw.scrollTo(0, trackInfoScrollY);
        			            }
        			        });
        				}
        			}
        		} else {
        			if (separatorView != null) {
        				separatorView.setVisibility(View.GONE);
        			}
        			if (dividerView != null) {
        				dividerView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		}
        	}
        	break;

    	// Reached each time the progress dialog is shown, so every showDialog(3) starts one lookup
    	// for pendingTrackInfo.
    	case 3:
    		// Get the new track info
			final AudioItem ai = pendingTrackInfo;
			if (ai != null) {
				// Live streams use StreamInfoTask, unless this URI returned nothing last time.
				// Assets are opened from the app's assets under the playlist folder, and other
				// items use RemoteInfoTask. Each task reports through a callback object built
				// around this activity and the item.
				if (ai.type.isLiveStream()) {
					if (isNewLastBadHtml(ai.uri)) {
		            	pendingTrackInfo = ai;
						StreamInfoTask task = new StreamInfoTask(new Radio83034AudioLoadListener(this, ai));
						trackInfoTask = task;
						task.execute(ai.uri);
					} else {
			    		// Show empty stream info if this stream failed last time
						showTrackInfo(ai, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfo = ai;
		    		TrackInfoCallback callback = new Radio83034TrackInfoCallback(this, ai);
					if (ai.isAsset()) {
						// Asset file
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
    	                	String filePath = ai.uri;
    	                	// Prefix the playlist folder if there is one
    	                	String folder = playlist != null ? playlist.folder : null;
    	                	// For example, folder radio and file a.mp3 open radio/a.mp3; an empty
    	                	// or null folder leaves the name as it is.
    	                	if (folder != null && !"".equals(folder)) {
    	                		filePath = folder + "/" + filePath;
    	                	}
    						task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
				        	trackInfoTask = null;
				        	pendingTrackInfo = null;

				        	if (handler != null) {
					            // Show what we know about the track, on the main thread
				        		handler.post(new Radio83034ShowInfoRunnable(this, ai));
				        	}
						}
					} else {
						// Remote file
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(ai.uri);
					}
				}
			} else {
	        	// With no pending item (for example, after the activity was recreated with nothing
	        	// saved), the progress dialog is removed and the failure shown.
	        	if (handler != null) {
		            // Show it on the main thread
	        		handler.post(new Radio83034ErrorRunnable(this));
	        	}
			}
        	break;

        default:
        	break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

	/**
	 * The request code chooses the ringtone type, and pendingRingtoneType supplies the position.
	 * An empty result array means the prompt was dismissed. The pending values are cleared after
	 * every result, including unrelated codes.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0]
            		== PackageManager.PERMISSION_GRANTED) {
	        	setRingtoneFromTrack(pendingRingtoneType, 1);
            }
            break;

        case SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0]
            		== PackageManager.PERMISSION_GRANTED) {
	        	setRingtoneFromTrack(pendingRingtoneType, 2);
            }
            break;

        case SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0]
            		== PackageManager.PERMISSION_GRANTED) {
	        	setRingtoneFromTrack(pendingRingtoneType, 4);
            }
            break;

        default:
    		super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }

        // Clear any pending action
		pendingRequestCode = -1;
		// Runs for every code, so no pending action outlives a permission result.
		pendingRingtoneType = -1;
    }

    /**
     * Coming back to an expandable screen re-reads the manager's status. An EXPANDED status is
     * expanded again, and a SAVED one is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();

    	if (playlistExpandable) {
    		AdManager.reset();

        	PlaylistStatus status = Radio83034_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		// Expand the playlist
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(86400000L);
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

    /**
     * Called only when the activity is recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The scroll position is read from
     * the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);

    	// Absent when no lookup is running, which onCreate reads back as null.
    	if (pendingTrackInfo != null) {
    		bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
    	}

    	bundle.putString("LastBad7Html", lastBadHtml);

    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
				trackInfoScrollY = view.getScrollY();
        		bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	bundle.putString("TrackInfoTitle", trackInfoTitle);
    	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	bundle.putString("TrackInfoArtist", trackInfoArtist);
    	bundle.putString("TrackInfoYear", trackInfoYear);
    	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	bundle.putString("TrackInfoDescription", trackInfoDescription);

    	bundle.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
    	bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
    	super.onStart();

        // Get the player type preference setting
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !serviceBinding) {
            // Binds with a START action. serviceBinding blocks a second bind until the connection
            // arrives or onStop unbinds.
            serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
            		        	    	this, AudioService.class);

            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // Stays false if the bind fails, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service notifications
        if (audioServiceReceiver == null) {
        	// Each receiver is created and registered only after onStop has cleared the previous
        	// one, so repeated starts never register twice.
        	IntentFilter intentFilter
        		= new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
	            localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
        	}
    	}
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter
        		= new IntentFilter(
        				"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
	            localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        	}
    	}
        if (playlistReceiver == null) {
    		IntentFilter intentFilter
				= new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction(
					"com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Restore the player state
        updatePlayerState();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the three receivers and stops the
     * blink and progress polling.
     */
    @Override
    protected void onStop() {
    	super.onStop();

    	// Save the playlist if it is not saved yet
    	if (playlistExpandable && !Radio83034_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}

    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

    	// Unbinding also when only serviceBinding is set covers a bind that has not connected yet.
    	if (serviceBound || serviceBinding) {
    	    unbindService(audioConnection);
        	serviceBound = false;
        	serviceBinding = false;
    	}
    	if (cacheBound) {
    	    unbindService(cacheConnection);
    	    cacheBound = false;
    	    audioCacheService = null;
    	}

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcast.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

    	// The blinker and the progress ticker stop here; onStart and the service
    	// connection start them again.
    	if (blinkTimer != null && timeView != null) {
    		blinkTimer.stop();
    		timeView.setVisibility(View.VISIBLE);
    	}
    	if (timeView != null) {
    		timeView.removeCallbacks(progressUpdater);
    	}
    	if (seekBar != null) {
    		seekBar.removeCallbacks(progressUpdater);
    	}

    	// Cleared so they are looked up again after the next start; a null titleView also makes
    	// updatePlayerState refresh the title.
    	titleView = null;
    	seekBar = null;

    	stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * Compares lists with isSameAs rather than identity, so a reloaded copy of the same list still
     * counts as this screen's list.
     */
    private boolean isPlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns whether the URL differs from the one that last failed
    private boolean isNewLastBadHtml(String url) {
    	// A null URL never counts as new.
    	return url != null && !url.equals(lastBadHtml);
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
    	// The cancelled task stops its loop at the next isCancelled check, so only the newest sync
    	// finishes.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    	}
    	cacheSyncTask = new CacheSyncTask();
    	// The task reads the activity's playlist and services through this field, so it must be
    	// set before execute.
    	cacheSyncTask.activity = this;
    	cacheSyncTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void closeTIDialog() {
    	// Forget the info task
    	trackInfoTask = null;
    }

    /**
     * Called by the track info helpers once their lookup has finished.
     */
    void putCover() {
    	// No lookup is pending any more
    	pendingTrackInfo = null;
    }

    /**
     * onPrepareDialog fills the views from the fields, and new info starts scrolled to the top.
     */
    void showTITiming() {
    	// onPrepareDialog fills the views from the fields; the new info starts at the top
    	trackInfoScrollY = 0;
    }

    // Transfer the state and current track from the service's playlist to the new one
    private void transferPlaylistToService(Playlist newPlaylist) {
    	// Makes the new playlist take over from the service's list. It keeps the service's current
    	// track and playback state, but only when the service's list is the same one or the same
    	// instance.
    	AudioService svc = audioService;
    	if (svc != null && newPlaylist != null) {
    		final Playlist oldPlaylist = svc.getPlaylist();
    		if (oldPlaylist != null) {
    			Playlist.isLoggingEnabled();
    			// A service playlist other than the new instance is only
    			// replaced when it is the same list as the new one. Otherwise the method returns
    			// here, and the service keeps whatever another screen gave it.
    			if (oldPlaylist != newPlaylist) {
    				if (!oldPlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				// Sync the current track
    				int index = oldPlaylist.getCurrentIndex();
    				// The old list's current index is trusted only if its item matches what the
    				// service says it is playing. Otherwise the service's item is searched in the
    				// new list, first by item and then by URI. For example, if the old index 2
    				// holds a different item than the service plays, and that item is at 5 in the
    				// new list, the new current index becomes 5.
    				if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), svc.getCurrentItem())) {
    					AudioItem ai = svc.getCurrentItem();
    					if (ai != null) {
    						// Find what the service considers the current track in
    						// the new playlist
    						index = newPlaylist.indexOf(ai);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(ai.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				// A -1 or out-of-range index leaves the new list's own current index in place.
    				if (newPlaylist.isValidIndex(index)) {
    					// Update the current track
    					newPlaylist.setCurrentIndex(index);
    				}
    			}

    			// Copy the state from the service
    			newPlaylist.playbackState = svc.getState();
    		}

    		// Copy the playlist to the service
    		svc.setPlaylist(newPlaylist);
    		// Reached when the service had no list, or one that is the same list as the new one.
    		svc.playerType = 3;
    	}
    }

    /**
     * Acts only when the service plays this list. The title is refreshed only if titleView was
     * cleared. The time shows the service position, or 0:00 when it is -1. Polling is restarted
     * with removeCallbacks first, so only one updater is ever queued.
     */
    private void updatePlayerState() {
		// Set the player state
        if (audioService != null && isPlayingPlaylist()) {
			// An inactive service shows 0:00 and keeps the current title.
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
	        		setTimeText(TimeFormatter.format(progress));
	        	} else {
	        		setTimeText(DEFAULT_TIME_TEXT);
	        	}
				if (audioService.isPlaying() && timeView != null) {
					//Continue adjusting progress
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
        		setTimeText(DEFAULT_TIME_TEXT);
			}
	        updatePlayControls(audioService.isPlaying());
		}
    }

    /**
     * Play and pause swap visibility. The argument counts only when the service plays this list,
     * so playback of another list leaves the play button showing.
     */
    private void updatePlayControls(boolean anyPlayerActive) {
    	boolean playing = (anyPlayerActive && isPlayingPlaylist());
		if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) {
	        if (playing) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
		}

		if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
	        if (playing) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
    	}
	}

    /**
     * Expanding the refresh item's action view serves as the busy indicator. Without the menu
     * item, the request waits in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
    	boolean pending;
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		pending = false;
    	} else {
    		// Start once the menu item is available
    		pending = true;
    	}
    	startProgressWhenReady = pending;
    }

    /**
     * Clears the waiting flag as well, so a later menu creation does not restart a finished
     * animation.
     */
    private void stopRefreshAnimation() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
    }

    /**
     * On first use it creates the adapter with this activity as every listener; later it swaps the
     * playlist into the existing adapter. It then resyncs cache state and scrolls to the saved
     * listIndex. Auto-play follows the same rule as the service connection: it plays only when the
     * service is stopped, or is paused on a different list.
     */
    private void refreshPlaylistView() {
    	if (recyclerView == null) {
    		return;
    	}

        // Specify an adapter if one isn't already assigned.
        if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(
	        		new AudioListAdapter(this,
		        		this,
	        			this,
	        			playlist,
	        			R.layout.audio_list_row_radio83034));
        } else {
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        AudioListAdapter la = (AudioListAdapter)adapter;
	        if (la != null) {
	            la.setPlaylist(playlist);
	        }
        }
        updateCacheState();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	// listIndex is written by savePlaylistPosition; 0 scrolls to the top.
        	int savedIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(savedIndex);
        	}
        }

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean interestedInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !interestedInThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Unlike the connection handler, this path also keeps autoPlayPending set until
				// the service is in a state that allows playing.
				boolean interestedInThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !interestedInThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the method returns without touching autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio83034_activity_title);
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
		return activityChecker.isReachable(this, "material");
	}

	// Preference keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE   = "REPEAT_MODE";

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEventName() {
    	return "Radio".toLowerCase() + "_event";
	}

    /**
     * Checks the stored preference first, then the local playlist's mode, then the service's, and
     * finally SEQUENTIAL. A stored text that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	String stored = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
    	ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    	if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
	        }
    		AudioService service = audioService;
			if (service != null) {
				return service.getShuffleMode();
			}
    		// Always set a playlist mode
    		result = Playlist.ShuffleMode.SEQUENTIAL;
    	}
		return result;
	}

 	/**
 	 * A named preferences file holds the repeat and shuffle modes. The scroll index and current
 	 * track go to getPreferences, whose file belongs to this activity class.
 	 */
 	private SharedPreferences getAudioPreferences() {
		String prefsName = "com.seltetra.radios.de.elsalvador.AudioActivity";
    	SharedPreferences prefs = this.getSharedPreferences(
			prefsName,
			Context.MODE_PRIVATE);
		return prefs;
	}

    /**
     * Publishes a playlist built only from its name, source, current modes and owner as the
     * manager's current playlist. It then asks the manager to fill it from the resource arrays and
     * save it to Radio83034_playlist.json. The refresh animation runs until the EXPANDED broadcast
     * or an expand error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83034_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio83034/radio_playlist_416339_432666_83034";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName
    		= getClass().getName();

        // The PlaylistManager looks at the current one
        Radio83034_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Radio83034_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Radio83034_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Radio83034_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Radio83034_track_types);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83034_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever its current playlist is, so this screen's list is published there
     * before the service starts.
     */
    private void savePlaylist() {
        // Save the playlist
    	Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83034.PlaylistManager.action.SAVE",
    			null, this, Radio83034_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio83034_playlist.json");
    	Radio83034_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playback state name and the current index.
     */
    private void savePlaylistPosition() {
        // Save the list position and current track to the preferences
    	if (layoutManager != null) {
	    	int topIndex
	    		= layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row fits completely, for
			// example when a single row is taller than the list.
			if (topIndex == -1) {
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
    	}
    }

	/**
	 * Walks the playlist in the background, correcting each cached item's saved and playing states
	 * in the cache service, and returns whether anything changed. The main thread redraws the rows
	 * only in that case. The activity's fields are read once, at the start of each run.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio83034 activity;

		@Override
        protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
        	// A cancelled task skips the redraw, because a newer sync replaced it.
        	if (!isCancelled()) {
            	// Notify the adapter that the data has changed
                if (changed && activity.recyclerView != null) {
                	RecyclerView.Adapter adapter
            			= activity.recyclerView.getAdapter();
                	if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                	}
            	}
        	}
		}

        @Override
		protected final void onCancelled() {
        }

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;

			// Sync the cache states with the playlist
			if (playlist != null
					&& cacheService != null) {
				// isOnWifi holds whether external storage is mounted. When it is false, every
				// saved item loses its saved flag and every DOWNLOADED item resets to NONE.
				boolean isOnWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// When online, items still QUEUED are handed to download again further down.
				boolean isOnline = NetworkState.isAvailable();

				if (audioService != null) {
	            	Playlist servicePlaylist = audioService.getPlaylist();
	            	boolean isPlayingPlaylist
		    			= playlist.isSameAs(servicePlaylist);
		    		// When another list is playing, rows are compared with AudioItem.empty()
		    		// instead of the service's current item.
		    		AudioItem ci = isPlayingPlaylist
		    				? audioService.getCurrentItem()
		    				: AudioItem.empty();
					// isCancelled is checked on every pass, so a newer sync stops this one between
					// items.
					for (int i = 0, count = playlist.size();
		    				i < count && !isCancelled(); i++) {

			            AudioItem ai = playlist.getItem(i);
			            if (ai == null) {
			            	continue;
			            }

		            	String fileUri = ai.uri;
						boolean isCurrentTrack = ai.isSameAs(ci);

						// Check if the file is assigned to the cache
		        		if (cacheService.contains(fileUri)) {
			            	CacheItem cacheItem = cacheService.getItem(fileUri);

			            	// A saved item stays saved only while storage is mounted, with a
			            	// non-empty file name whose cached file exists. In every other case
			            	// the saved flag is cleared.
			            	if (cacheItem.cached) {
			            		// Drop it if the cached file is gone
			            		boolean deleteFile = !(isOnWifi
			            				&& cacheService != null
			    						&& cacheItem.fileName != null
					            		&& cacheItem.fileName.length() > 0
					            		&& (new File(cacheService
					            				.getFilePath(cacheItem
					            						.fileName))
					            				.exists()));
			            		if (deleteFile) {
						    		cacheService
						    				.setDownloaded(fileUri, false);
							    	changed = true;
			            		}
							} else {
								// Check if the download is complete
								if (cacheItem.state == CacheState.DOWNLOADED) {
									// A finished download whose file exists is marked as saved;
									// otherwise the item resets to NONE. Either way the rows need
									// a redraw.
									if (isOnWifi && cacheService != null
					        				&& cacheItem.fileName != null
								    		&& cacheItem.fileName.length() > 0
								    		&& (new File(cacheService
								    				.getFilePath(cacheItem
								    				.fileName)))
									        		.exists()) {
										// Keep the downloaded file on
										//   the cache list
										cacheService
										        .setDownloaded(fileUri, true);
									} else {
		    							// Reset the cached item
						        		cacheService
							    		        .setState(fileUri, CacheState.NONE);
									}
									changed = true;
								}
							}

			            	// Requeue queued files and stop tracks that are no longer playing
							CacheState state = cacheItem.state;
			            	// A PLAYING or STREAMING item that is not the service's current track
			            	// in this list becomes STOPPED.
			            	if (isOnline && state == CacheState.QUEUED) {
				            	if (ai.isDownloadable()
				            			&& !ai.type.isLiveStream()) {
									cacheService.download(ai.uri);
				            	}
			            	} else if ((state == CacheState.PLAYING
			            			|| state == CacheState.STREAMING)
			            			&& (!isPlayingPlaylist || !isCurrentTrack)) {
					    		cacheService
					    				.setState(fileUri,
	        								CacheState.STOPPED);
								changed = true;
			            	}
		        		}

		        		// Mark the state of the currently playing track
		        		if (isPlayingPlaylist
		        				&& isCurrentTrack) {
		        			// The current track's state comes from the service: STREAMING or
		        			// PLAYING while it plays, PAUSED while paused, and unchanged
		        			// otherwise. This runs for the current track whether or not it is in
		        			// the cache.
		        			CacheState state = null;
	        	        	if (audioService.isPlaying()) {
	        	        		state = audioService.isStreaming()
	            				? CacheState.STREAMING
	            				: CacheState
		            				.PLAYING;
	        	        	} else if (audioService.isPaused()) {
		            			state = CacheState.PAUSED;
	        	        	}
		        			if (state != null) {
					    		cacheService
			    						.setState(fileUri, state);
			    				changed = true;
		        			}
					    }
		            }
				} else {
					// Without a service, only the saved and downloaded states are reconciled, and
					// playing states are left as they are.
					for (int i = 0, count = playlist.size();
		    				i < count && !isCancelled(); i++) {
			            AudioItem ai = playlist.getItem(i);
			            if (ai == null) {
			            	continue;
			            }

		            	String fileUri = ai.uri;

						// Check if the file is assigned to the cache
		        		if (cacheService.contains(fileUri)) {
			            	CacheItem cacheItem = cacheService.getItem(fileUri);

			            	if (cacheItem.cached) {
			            		// Drop it if the cached file is gone
			            		boolean deleteFile = !(isOnWifi
			            				&& cacheService != null
			    						&& cacheItem.fileName != null
					            		&& cacheItem.fileName.length() > 0
					            		&& (new File(cacheService
					            				.getFilePath(cacheItem
					            						.fileName))
					            				.exists()));
			            		if (deleteFile) {
						    		cacheService
						    				.setDownloaded(fileUri, false);
							    	changed = true;
			            		}
							} else {
								// Check if the download is complete
								if (cacheItem.state == CacheState.DOWNLOADED) {
									if (isOnWifi && cacheService != null
					        				&& cacheItem.fileName != null
								    		&& cacheItem.fileName.length() > 0
								    		&& (new File(cacheService
								    				.getFilePath(cacheItem
								    				.fileName)))
									        		.exists()) {
										// Keep the downloaded file on
										//   the cache list
										cacheService
										        .setDownloaded(fileUri, true);
									} else {
		    							// Reset the cached item
						        		cacheService
							    		        .setState(fileUri, CacheState.NONE);
									}
									changed = true;
								}
							}
		        		}
					}
				}
	        } else {
	        	if (playlist != null) {
		        	AudioCacheService cache = activity.audioCacheService;
	        	}
	        }

			// Boxed because the task's result type is Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(changed);
		}
	}
}
