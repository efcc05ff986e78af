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
 * The adapter calls onItemClick for a row tap and onCreateItemContextMenu for a long press, and
 * the control buttons send their clicks to onClick, so this one object handles every input the
 * list and controls raise.
 */
public class Radio197028 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                                          AudioListAdapter.ContextMenuListener {

	// Dialog ids used with showDialog()
	private static final int ID_TRACK_INFO = 2;
	private static final int ID_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * caller here.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}


	/**
	 * Registered through the local broadcast manager in onStart and unregistered in onStop, so it
	 * only sees playback broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			
			// Broadcasts about a list other than this screen's are dropped, so another station's
			// playback can't overwrite this title, timer or buttons. isPlayingCurrent is also
			// false while audioService is null, which keeps the handlers below from using a
			// missing service.
			if ( !isPlayingCurrent() ) {
				return;
			}
			
			if ( "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateStr = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.STATE" );
				intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0 );
				// Enum.valueOf throws IllegalArgumentException for a name that isn't a constant
				// and NullPointerException when the extra is absent, so the service must send one
				// of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );
				
				switch ( state ) {
					// A new track is starting: the title takes the service's now-playing text, the
					// pause button shows, blinking stops with the time left visible, and the bar
					// and time go back to zero.
					case Preparing:
						if ( audioService != null ) {
							setTitleText( audioService.getNowPlayingText() );
						}

						updateButtons( true );
						
						if ( blinkTimer != null && timeCurrent != null ) {
							blinkTimer.stop();
							timeCurrent.setVisibility( View.VISIBLE );
						}

						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}

						setTimeText( "0:00" );
						break;
					// onStop clears seekBar, so it is looked up again before it is reset.
					case Stopped:
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						
						setTimeText( "0:00" );
						updateButtons( false );
						
						if ( blinkTimer != null && timeCurrent != null ) {
							blinkTimer.stop();
							timeCurrent.setVisibility( View.VISIBLE );
						}
						
						// The title is blanked unless it already shows the no-track message, so
						// that message survives a stop while any track name is cleared.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTitleText( "" );
						}
						
						break;
					case Playing:
						updateNowPlaying();
						updateButtons( true );
						
						if ( blinkTimer != null && timeCurrent != null ) {
							blinkTimer.stop();
							timeCurrent.setVisibility( View.VISIBLE );
						}

						break;
					// While paused the time blinks; every other state stops blinkTimer and forces
					// the time view visible again, so it never stays hidden half-way through a
					// blink.
					case Paused:
						updateButtons( false );
						
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}

						break;
					default:
						break;
				}
				
				// Rows draw their play state from the playlist, so every state change redraws
				// them; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				
				// Restarting the sync moves the current row's cache entry to PLAYING, STREAMING,
				// PAUSED or STOPPED to match the state just received.
				updateCacheState();
			} else if ( "com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar == null ) {
					seekBar = (SeekBar)findViewById( R.id.seekbar );
				}
				
				if ( seekBar != null ) {
					// The extra is read in both branches because the time text is updated even
					// when no seek bar exists in the layout.
					int seekPosition = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setTimeText( TimeFormatter.format( seekPosition ) );
				} else {
					int seekPosition = intent.getIntExtra( "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( seekPosition ) );
				}
			} else if ( "com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String trackTitle = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT" );
				
				// Missing or empty text becomes the no-track message. With real text and a stopped
				// service, the title is blanked instead unless it already shows the no-track
				// message, the same rule the Stopped case applies.
				if ( trackTitle == null || trackTitle.length() == 0 ) {
					trackTitle = getString( R.string.no_track );
				} else if ( audioService != null ) {
					AudioService.PlaybackState playerState = audioService.getState();
					
					if ( playerState == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							trackTitle = "";
						}
					}
				}
				
				setTitleText( trackTitle );
			} else if ( "com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals( action ) ) {
				// Errors replace the title text; a broadcast without a message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE" );
				
				if ( errorMessage != null ) {
					setTitleText( errorMessage );
				}
			}
		}
	}

	
	/**
	 * Walks the playlist on a background thread, rewriting each item's cache entry so it agrees
	 * with storage and with the playback service, and returns whether any entry changed. Only one
	 * runs at a time: updateCacheState cancels the previous task before starting a new one, and
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio197028 hostActivity;
		
		CacheSyncTask( Radio197028 activity ) {
			super();
			
			hostActivity = activity;
		}
		
		@Override
		protected Object doInBackground( Object[] object ) {
			// The three references are copied into locals once, so the whole pass works with the
			// same objects even if onStop later sets the activity's audioCacheService field to
			// null.
			Playlist currentPlaylist = hostActivity.playlist;
			AudioCacheService cache = hostActivity.audioCacheService;
			AudioService audioService = hostActivity.audioService;
			boolean changed = false;

			if ( currentPlaylist != null && cache != null ) {
				// True only when external storage reports MEDIA_MOUNTED; combined below with the
				// file check to decide whether a downloaded file can still be used.
				boolean wifiState = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
				boolean networkAvailable = NetworkState.isAvailable();
				
				if ( audioService != null ) {
					// Here isPlaying means the service holds this same list, not that sound is
					// playing. When it doesn't, currentItem is AudioItem.empty(), so isCurrent
					// compares every item against that value.
					boolean isPlaying = currentPlaylist.isSameAs( audioService.getPlaylist() );
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = currentPlaylist.size();
					
					// The loop checks isCancelled on each item, so a task replaced by a newer one
					// stops within one item.
					for ( int i = 0; i < playlistSize && !isCancelled(); ++i ) {
						AudioItem item = currentPlaylist.getItem( i );
						
						if ( item != null ) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs( currentItem );
							
							if ( cache.contains( uri ) ) {
								CacheItem cacheItem = cache.getItem( uri );
								
								// A kept entry stays kept only while storage is mounted and its
								// local file still exists; otherwise keep is cleared. A downloaded
								// entry that isn't kept is promoted to kept under the same two
								// conditions, and otherwise is reset to NONE. So downloads survive
								// a sync only with storage mounted and the file present.
								if ( cacheItem.cached ) {
									if ( !( wifiState && hostActivity.cacheFileExists( cacheItem.fileName ) ) ) {
										cache.setDownloaded( uri, false );
										changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( wifiState && hostActivity.cacheFileExists( cacheItem.fileName ) ) {
										cache.setDownloaded( uri, true );
									} else {
										cache.setState( uri, CacheItem.CacheState.NONE );
									}
									
									changed = true;
								}
								
								// After the downloaded and kept flags are settled, a QUEUED entry
								// starts downloading only when the network is up and the item is a
								// downloadable file rather than a stream.
								CacheItem.CacheState state = cacheItem.state;
								
								if ( networkAvailable && state == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isStream() ) {
										cache.download( item.uri );
									}
								} else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
										&& ( !isPlaying || !isCurrent ) ) {
									cache.setState( uri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
							
							// The current item then takes its state straight from the service,
							// whether or not it had a cache entry: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped service leaves it as set
							// above.
							if ( isPlaying && isCurrent ) {
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										cache.setState( uri, CacheItem.CacheState.STREAMING );
									} else {
										cache.setState( uri, CacheItem.CacheState.PLAYING );
									}
									
									changed = true;
								} else if ( audioService.isPaused() ) {
									cache.setState( uri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// With no playback service bound only the storage rules run. Entries that need
					// no change skip to the next item, so changed becomes true only when an entry
					// was rewritten.
					int playlistSize = currentPlaylist.size();
					
					for ( int i = 0; i < playlistSize && !isCancelled(); ++i ) {
						AudioItem item = currentPlaylist.getItem( i );
						
						if ( item != null ) {
							String uri = item.uri;
							
							if ( cache.contains( uri ) ) {
								CacheItem cacheItem = cache.getItem( uri );
								
								if ( cacheItem.cached ) {
									if ( wifiState && hostActivity.cacheFileExists( cacheItem.fileName ) ) {
										continue;
									}
									
									cache.setDownloaded( uri, false );
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									
									if ( wifiState && hostActivity.cacheFileExists( cacheItem.fileName ) ) {
										cache.setDownloaded( uri, true );
									} else {
										cache.setState( uri, CacheItem.CacheState.NONE );
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			// Boxed because the untyped AsyncTask passes results as Object; onPostExecute casts it
			// back.
			return new Boolean( changed );
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * AsyncTask does not call onPostExecute for a cancelled task, and isCancelled is checked
		 * again as well; rows are redrawn only when at least one entry was rewritten and the list
		 * exists.
		 */
		@Override
		protected void onPostExecute( Object result ) {
			Boolean changed = (Boolean)result;
			
			if ( !isCancelled() && changed.booleanValue() && hostActivity.recyclerView != null ) {
				RecyclerView.Adapter adapter = hostActivity.recyclerView.getAdapter();
				
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	
	/**
	 * Its runnable, built in the constructor, flips the time view's visibility on each tick; it is
	 * started for a paused service and stopped on every other state and in onStop.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * Set in onCreate; all three receivers are registered on it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when playerConnection connects and cleared only in onDestroy; onServiceDisconnected
	 * leaves it as it was.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; cleared on disconnect and in onStop, so it is null
	 * whenever the cache service isn't bound.
	 */
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once per info dialog by onCreateDialog; onPrepareDialog fills its views and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description; reset to 0 for new info, saved in
	 * onSaveInstanceState and reapplied through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the info dialog's contents, filled by showTrackInfo and the lookup helpers
	 * and copied into the dialog by onPrepareDialog. They are saved with the instance state so the
	 * dialog shows the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info lookup is running; onPrepareDialog reads it to start the lookup, and it is
	 * saved with the instance state so a pending lookup survives recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The lookup in flight; cancelled by the progress dialog's cancel and by onDestroy, and
	 * cleared when showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup came back with no info. isNewHtml compares against
	 * it, so a second lookup of that same stream shows the empty info at once instead of starting
	 * a task.
	 */
	volatile String lastBad7Html;
	
	private Playlist playlist;
	
	/**
	 * Whether the options menu keeps its refresh item; true for lists built by the playlist
	 * manager.
	 */
	private boolean needRefreshAction;
	/**
	 * Row to play once the service and playlist are both ready, taken from the launching intent's
	 * AutoPlayTrack extra on a fresh start; -1 means none, and it is reset to -1 after one use.
	 */
	private int autoPlayTrack;
	/**
	 * With pendingType, the ringtone request waiting on a permission; both are -1 when nothing is
	 * waiting. pendingType is 1, 2 or 3 for ringtone, notification or alarm and doubles as the
	 * permission request code.
	 */
	private int pendingIndex;
	private int pendingType;
	private CacheSession cacheSession;
	/**
	 * True from the bindService call until onStop, while serviceBound turns true only once the
	 * connection arrives; onStart checks both so it never binds twice.
	 */
	private boolean serviceBinding;
	private boolean cacheBound;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing and saved across
	 * recreation.
	 */
	private String statusText;
	private TextView timeCurrent;
	private int textColor;
	private int toolbarColor;
	private boolean serviceBound;
	/**
	 * True when the resource track types need the playlist manager to expand them; decides in
	 * onCreate whether the list is loaded or built from resources, and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	
	private SeekBar seekBar;
	/**
	 * Cached title view. selectTrack and onStop clear it, and updateNowPlaying only copies the
	 * service's text into the title while it is null, so clearing it forces one refresh of the
	 * title.
	 */
	private TextView trackTitle;
	/**
	 * Set when the base class is asked to retain state across a configuration change and cleared
	 * in onPause.
	 */
	private boolean retaining;
	/**
	 * Options menu refresh item whose action view is expanded while the playlist manager works;
	 * null before the menu exists or when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True while the info dialog should be shown; cleared by its OK button and its cancel, and
	 * restored from saved state in onCreate.
	 */
	boolean showingTrackInfo;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 until onCreate takes the default station index; used to name the station in share text
	 * when no track text is available.
	 */
	int stationId = -1;
	private int displayRotation;
	/**
	 * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, track 0 is selected as soon as the service and playlist are both available;
	 * cleared after one use.
	 */
	private boolean playFirstPending;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers and whether
	 * onContextItemSelected acts on them; ringtone, notification and alarm start off, sharing
	 * starts on.
	 */
	private boolean ringtoneEnabled;
	private ServiceConnection playerConnection;
	
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType;
	private ServiceConnection cacheConnection;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private int accentColor;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the shown one
	 * rather than queuing another toast.
	 */
	private Toast toast;
	/**
	 * Visibility the next blink tick will apply to the time view.
	 */
	private boolean blinkVisible;
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the activity, so
	 * runnables posted by showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler;
	/**
	 * Reposts itself every 1000 ms for as long as the service reports playing, keeping the seek
	 * bar and time text current; onStop removes it from the time view.
	 */
	private Runnable progressRunnable;
	
	
	/**
	 * Defaults for a new instance: -1 marks no pending ringtone request, no autoplay row and no
	 * known rotation, and both colors are replaced by applyToolbarColor in onCreate.
	 */
	public Radio197028() {
		pendingType = -1;
		pendingIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		textColor = 0xdfffffff;
		accentColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		playerConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected( ComponentName name, IBinder binder ) {
				// The binder must be a ServiceBinder or the cast throws; the service object comes
				// from its serviceReference.
				audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
				serviceBound = true;
				updateNowPlaying();
				
				// Reconnecting to a service that is paused on this list restarts the blinking
				// time.
				if ( audioService != null && isPlayingCurrent()
						&& audioService.getState() == AudioService.PlaybackState.Paused ) {
					if ( blinkTimer != null ) {
						blinkTimer.start();
					}
				}
				
				// When the service already holds a non-empty list that is the same as this one,
				// the activity adopts the service's instance so both share one index and state;
				// when the service has no list or an empty one it receives this activity's list; a
				// different list in the service is left alone.
				if ( playlist != null && audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
						if ( playlist.isSameAs( servicePlaylist ) ) {
							playlist = servicePlaylist;
							// Player type 3 is the value this activity sets every time it hands a
							// list or command to the service.
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							
							if ( adapter != null ) {
								adapter.setPlaylist( servicePlaylist );
							}
						}
					} else {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}
					
					// A pending autoplay row is played only when the service is stopped, or paused
					// on another list. Either way the request is used up, and the early return
					// keeps play-first from also running.
					if ( autoPlayTrack >= 0 ) {
						if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) {
							selectTrack( autoPlayTrack );
						}
						autoPlayTrack = -1;
						playFirstPending = false;
						return;
					}
					
					if ( playFirstPending ) {
						selectTrack( 0 );
						playFirstPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected( ComponentName name ) {
				// Only the flag is cleared; audioService keeps its old value and serviceBinding
				// stays true, so onStart won't bind again until onStop resets both.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected( ComponentName name, IBinder binder ) {
				// Entries from audio_cache.dat are merged in first, then the service is pointed at
				// this activity's own cache file, then the sync brings the rows in line with it.
				audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
				cacheBound = true;
				audioCacheService.mergeFrom( "audio_cache.dat" );
				audioCacheService.setCacheFile( "Radio197028_cache.dat" );
				updateCacheState();
			}

			@Override
			public void onServiceDisconnected( ComponentName name ) {
				// cacheBound stays true, so onStart won't try to bind again until onStop unbinds
				// and resets it.
				audioCacheService = null;
				cacheSession = null;
			}
		};
		// Each tick applies blinkVisible and then flips it, so the time view alternates visible
		// and invisible; nothing happens while the view hasn't been looked up yet.
		blinkTimer = new BlinkTimer( new Runnable() {

			@Override
			public void run() {
				if ( timeCurrent != null ) {
					if ( blinkVisible ) {
						timeCurrent.setVisibility( View.VISIBLE );
					} else {
						timeCurrent.setVisibility( View.INVISIBLE );
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		} );
		// A position of -1 means the service has none, shown as 0:00. The runnable posts itself on
		// the seek bar when there is one and on the time view otherwise, and only while the
		// service is playing, so it stops by itself on pause or stop.
		progressRunnable = new Runnable() {

			@Override
			public void run() {
				if ( audioService != null ) {
					if ( seekBar != null ) {
						int position = audioService.getPosition();
						
						if ( position != -1 ) {
							seekBar.setProgress( position );
							setTimeText( TimeFormatter.format( position ) );
						} else {
							seekBar.setProgress( position );
							setTimeText( "0:00" );
						}
						
						if ( audioService.isPlaying() ) {
							seekBar.postDelayed( progressRunnable, 1000 );
						}
					} else {
						int position = audioService.getPosition();
						
						if ( position != -1 ) {
							setTimeText( TimeFormatter.format( position ) );
						} else {
							setTimeText( "0:00" );
						}
						
						if ( audioService.isPlaying() ) {
							timeCurrent.postDelayed( progressRunnable, 1000 );
						}
					}
				}
			}
		};
	}
	
	
	/**
	 * Builds the share text, e.g. title "Song", album "A", artist "B" and no year give "Song (A,
	 * B)", then a space and the uri if present. With no title the uri alone is used. A null item
	 * gives empty text, so the caller falls back to the station name.
	 */
	private String buildNowPlaying( AudioItem item ) {
		String nowPlayingText = "";
		
		if ( item != null ) {
			String trackTitle = item.title;
			
			if ( trackTitle == null || trackTitle.length() <= 0 ) {
				if ( item.uri != null && item.uri.length() > 0 ) {
					nowPlayingText = item.uri;
				}
			} else {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				
				if ( hasAlbum || hasArtist || hasYear ) {
					trackTitle += " (";
					
					if ( hasAlbum ) {
						trackTitle += trackAlbum;
						
						if ( hasArtist ) {
							trackTitle += ", " + trackArtist;
						}
						
						if ( hasYear ) {
							trackTitle += ", " + trackYear;
						}
					} else if ( hasArtist ) {
						trackTitle += trackArtist;
						
						if ( hasYear ) {
							trackTitle += ", " + trackYear;
						}
					} else if ( hasYear ) {
						trackTitle += trackYear;
					}
					
					trackTitle += ")";
				}
				
				if ( item.hasShareableUri() ) {
					if ( trackTitle.length() > 0 ) {
						trackTitle += " ";
					}
					
					nowPlayingText = trackTitle + item.uri;
				} else {
					nowPlayingText = trackTitle;
				}
			}
		}
		
		// The built text is wrapped in the listening_to string; an empty result stays empty so the
		// caller can substitute the station name.
		return nowPlayingText.length() > 0 ? getString( R.string.listening_to, nowPlayingText ) : "";
	}
	
	
	/**
	 * From API 23 changing system settings such as the ringtone needs the user's grant, checked
	 * through Settings.System.canWrite; older versions always allow it.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		
		return true;
	}
	
	
	/**
	 * False when the cache service isn't bound or the path is null or empty. The path is resolved
	 * through getFilePath before the existence check.
	 */
	private boolean cacheFileExists( String path ) {
		AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0
				&& new File( cache.getFilePath( path ) ).exists();
	}
	
	
	/**
	 * The manager gets the playlist through its static setCurrentPlaylist before the EXPAND
	 * command starts, with the resource array ids and file name as extras and a request to save
	 * once expanded. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
	 * animation runs until one of them or onStop stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio197028_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.path = "Radio197028/radio_playlist_416339_432666_197028";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		
		Radio197028_PlaylistManager.setCurrentPlaylist( builder.build() );
		
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197028_track_files );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197028_track_titles );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197028_track_descriptions );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197028_track_types );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197028_playlist.json" );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}
	
	
	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE );
	}
	
	
	/**
	 * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneLabel( int type ) {
		int labelId;
		
		if ( type != RingtoneManager.TYPE_ALARM ) {
			switch ( type ) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException( "Invalid type: " + type );
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		
		return getString( labelId );
	}
	
	
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored mode comes first; without one the playlist, the service, then SEQUENTIAL.
		String stored = getPrefs().getString( "PLAYLIST_MODE", null );
		// Enum.valueOf throws IllegalArgumentException if the stored string isn't a ShuffleMode
		// name.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf( stored ) : null;
		
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	
	/**
	 * A null TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as without it. That hides the ringtone entry and blocks setting a
	 * ringtone on such devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/**
	 * False for a null uri and for the uri stored in lastBad7Html. For example, once a live
	 * stream's lookup returned no info, asking again for that stream skips the network task.
	 */
	private boolean isNewHtml( String html ) {
		return html != null && !html.equals( lastBad7Html );
	}
	
	
	// The track info helpers (Radio197028TrackInfoCallback, Radio197028ShowInfoRunnable) call these while they fill the info dialog's fields
	void cancelTrackInfoRetrieval() {
		// Forget the info task
		trackInfoTask = null;
	}
	
	
	void displayIdleMessage() {
		// No lookup is pending any more
		gettingTrackInfo = null;
	}
	
	
	void fetchedTrackInfo() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}
	
	
	/**
	 * True only with a bound service and a local list that isSameAs the service's list. This gate
	 * decides whether playback broadcasts reach the screen and whether previous and next go to the
	 * service.
	 */
	private boolean isPlayingCurrent() {
		Playlist thisPlaylist = playlist;
		Playlist audioPlaylist = null;
		
		if ( audioService != null ) {
			audioPlaylist = audioService.getPlaylist();
		}
		
		return audioService != null && thisPlaylist != null && thisPlaylist.isSameAs( audioPlaylist );
	}
	
	
	/**
	 * maxAge is passed as the manager's MAX_AGE_MILLISECS extra; onCreate and onRestart pass
	 * 86400000 ms (24 × 60 × 60 × 1000, one day) and onCreate passes 0 when restoring a dialog or
	 * lookup. The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the list instead.
	 */
	private void loadPlaylist( long maxAge ) {
		Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.action.LOAD", null,
				this, Radio197028_PlaylistManager.class );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197028_playlist.json" );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}
	
	
	// Runs the cache state task again, in place of one still running
	private void updateCacheState() {
		// cancel(true) makes the old task's loop stop at its next isCancelled check, and AsyncTask
		// then skips its onPostExecute, so only the newest task redraws the rows.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
		}
		
		cacheSyncTask = new CacheSyncTask( this );
		cacheSyncTask.execute();
	}
	
	
	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist, then
	 * restarts the cache sync, scrolls to the saved row and, with the service bound, runs any
	 * pending autoplay or play-first request. Nothing happens before onCreate has set
	 * recyclerView.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio197028 ) );
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		
		updateCacheState();
		
		// Activity-private preferences written by saveListPosition; a missing listIndex scrolls to
		// row 0.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		
		if ( prefs != null ) {
			int position = prefs.getInt( "listIndex", 0 );
			
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( position );
			}
		}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				
				// && binds tighter than ||: autoplay happens when the service is stopped, or when
				// it is paused on a different list. Either way the pending request is used up.
				if ( audioService.isStopped() || audioService.isPaused() && !same ) {
					selectTrack( autoPlayTrack );
				}
				
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if ( playFirstPending ) {
				boolean same = playlist.isSameAs( audioService.getPlaylist() );
				
				if ( audioService.isStopped() || audioService.isPaused() && !same ) {
					selectTrack( 0 );
				}
				
				playFirstPending = false;
			}
		}
	}
	
	
	/**
	 * Records the request first so the permission callbacks can finish it. The ringtone type is
	 * also the permission request code, which onRequestPermissionsResult maps back to a ringtone
	 * kind through its cases 1, 2 and 3.
	 */
	private void requestRingtone( int ringtoneType, int trackIndex ) {
		pendingType = ringtoneType;
		pendingIndex = trackIndex;
		
		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// Show an explanation to the user; the permission is requested again once the user agrees.
				showConfirmDialog( getString( R.string.file_save_permission_request ),
									new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface di, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingType, the same code the direct
								// request below uses, so both paths reach the same result case.
								ActivityCompat.requestPermissions( Radio197028.this, new String[]
											{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingType = -1;
						pendingIndex = -1;
					}
				} );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
			}
		} else {
			// Permission has already been granted
			switch ( ringtoneType ) {
				// Types 1, 2 and 3 match the context menu group ids for ringtone, notification and
				// alarm; once the permission is already held the request is done, so the pending
				// fields are cleared.
				case 1:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	
	/**
	 * Keeps the request pending and, on OK, opens the system screen for changing settings with
	 * request code 50. onActivityResult then resumes with requestRingtone, which may still need
	 * the storage permission.
	 */
	private void requestWriteSettings( int ringtoneType, int trackIndex ) {
		pendingType = ringtoneType;
		pendingIndex = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface di, int which ) {
				switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent yesIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						yesIntent.setData( Uri.parse( "package:com.seltetra.radios.de.elsalvador" ) );
						startActivityForResult( yesIntent, 50 );
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingType = -1;
				pendingIndex = -1;
			}
		} );
	}
	
	
	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
	 * command is started; the manager answers with PLAYLIST_SAVED or an ERROR carrying
	 * ERROR_SAVING.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.action.SAVE", null,
				this, Radio197028_PlaylistManager.class );
		intent.putExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197028_playlist.json" );
		Radio197028_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}
	
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION is -1),
	 * together with the playlist's playback state and current index. commit writes synchronously,
	 * so the value is on disk before onPause returns.
	 */
	private void saveListPosition() {
		if ( layoutManager != null ) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if ( position == RecyclerView.NO_POSITION ) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if ( editor != null ) {
					editor.putInt( "listIndex", position );
					
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					
					editor.commit();
				}
			}
		}
	}
	
	
	/**
	 * Moves the list's current index first; when the adapter has no item at that index the method
	 * returns there, without touching the service. Otherwise the service receives the list and a
	 * play command carrying the index.
	 */
	private void selectTrack( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem current = null;
		
		if ( adapter != null ) {
			current = adapter.getItem( index );
		}
		
		if ( current == null ) {
			return;
		}
		
		if ( audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			
			intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index );
			startService( intent );
			
			// Clearing the cached title view makes the next updateNowPlaying copy the service's
			// text into the title; setTitleText looks the view up again.
			trackTitle = null;
			
			// When no connection exists yet, the play intent itself is used to bind, and
			// onServiceConnected then runs its adoption logic and updates the screen.
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService( intent, playerConnection, BIND_AUTO_CREATE );
			} else {
				updateNowPlaying();
			}
		}
	}
	
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item isn't a stream, and a ringtone is only set with telephony; each failure ends in a
	 * long toast naming the kind of sound. On success SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone( int index, int type ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				
				if ( playlist.isValidIndex( index ) ) {
					item = playlist.getItem( index );
				}
				
				if ( item != null ) {
					if ( item.type.isStream() ) {
						Toast toast = Toast.makeText( Radio197028.this,
								getString( R.string.unable_to_set_live_stream, getRingtoneLabel( type ) ), Toast.LENGTH_LONG );
						toast.show();
						return;
					}
					
					if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast toast = Toast.makeText( Radio197028.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG );
						toast.show();
						return;
					}
					
					Intent intent = new Intent( Radio197028.this, SetRingtoneService.class );
					intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				} else {
					Toast toast = Toast.makeText( Radio197028.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText( Radio197028.this, R.string.error_no_playlist, Toast.LENGTH_LONG );
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText( Radio197028.this, getString( R.string.unable_to_set_no_external_storage, getRingtoneLabel( type ) ), Toast.LENGTH_LONG );
			toast.show();
		}
	}
	
	
	/**
	 * Applies the mode to the service and to this list, which can be one object, and stores it as
	 * REPEAT_MODE, the value the playlist receiver applies to each loaded or expanded list. The
	 * menu passes null and so shows no toast.
	 */
	private void setRepeatMode( final Playlist.RepeatMode mode, String messageText ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( messageText != null && messageText.length() > 0 ) {
			showToast( messageText );
		}
	}
	
	
	/**
	 * Sets the mode on this list and on the service's list, which may be the same object, then
	 * stores PLAYLIST_MODE, which getShuffleMode reads before anything else.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String messageText ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		
		Playlist audioPlaylist = null;
		
		if ( audioService != null ) {
			audioPlaylist = audioService.getPlaylist();
		}

		if ( audioPlaylist != null ) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( messageText != null && messageText.length() > 0 ) {
			showToast( messageText );
		}
	}

	
	/**
	 * One listener gets both OK and Cancel, so it must switch on the button; back or a touch
	 * outside goes to onCancel.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener onSelect, DialogInterface.OnCancelListener onCancel ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		
		android.support.v7.app.AlertDialog dialog = builder
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, onSelect )
			.setNegativeButton( android.R.string.cancel, onSelect )
			.setOnCancelListener( onCancel )
			.create();
		
		dialog.show();
	}
	
	
	/**
	 * Empty or null messages show nothing; the one toast is created on first use and reused
	 * afterwards.
	 */
	private void showToast( String messageText ) {
		if ( messageText != null && messageText.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if ( toast != null ) {
				toast.setText( messageText );
				toast.show();
			}
		}
	}
	

	/**
	 * Clears the lookup fields at once, then posts the dialog work to handler, so it runs on the
	 * handler's thread whichever thread the lookup callback calls from.
	 */
	void showTrackInfo( final AudioItem audioItem, final TrackInfo2 info ) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if ( handler != null ) {
			handler.post( new Runnable() {
				
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// rebuilds it and onPrepareDialog starts a fresh task.
					removeDialog( ID_GETTING_TRACK_INFO );
					
					trackInfoShoutcast = "";
					
					// TrackInfo2.empty() is compared by identity and stands for no stream info.
					if ( info != null && info != TrackInfo2.empty() ) {
						String lineBreak = System.getProperty( "line.separator" );
						
						trackInfoTitle = audioItem.title;
						
						// Stream info appends its song title after a blank line; for example title
						// "Station" and song "Tune" give "Station", an empty line, then "Tune".
						if ( info.getSongTitle().length() > 0 ) {
							trackInfoTitle += lineBreak + lineBreak + info.getSongTitle();
						}
						
						// A non-zero status selects the online text; each following line fills its
						// resource string with the listener counts and bitrate.
						trackInfoShoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
								+ lineBreak + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
								+ lineBreak + getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ lineBreak + getString( R.string.metadata_max_listeners, info.maxListeners )
								+ lineBreak + getString( R.string.metadata_bitrate, info.bitrate );
					} else {
						trackInfoTitle = audioItem.title;
					}

					// This path never has artist, album or year, so those rows are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Every field is set before showDialog because onPrepareDialog copies them
					// into the views during that call.
					showDialog( ID_TRACK_INFO );
					// A live stream that came back with no info has its uri recorded, so isNewHtml
					// blocks another network lookup for it.
					if ( isNewHtml( audioItem.uri ) && audioItem.type.isLiveStream()
							&& ( info == null || info == TrackInfo2.empty() ) ) {
						lastBad7Html = audioItem.uri;
					}
				}
			} );
		}
	}
	

	/**
	 * Play shows unless sound is playing on this same list, and pause shows exactly when play is
	 * hidden. For example, isPlaying true while the service plays another list still shows play.
	 * Each button is looked up once and then cached.
	 */
	private void updateButtons( boolean isPlaying ) {
		boolean showStartButton = !isPlaying || !isPlayingCurrent();
		
		if ( playButton != null || ( playButton = (ImageButton)findViewById( R.id.play ) ) != null ) {
			if ( showStartButton ) {
				playButton.setVisibility( View.VISIBLE );
			} else {
				playButton.setVisibility( View.GONE );
			}
		}
		
		if ( pauseButton != null || ( pauseButton = (ImageButton)findViewById( R.id.pause ) ) != null ) {
			if ( showStartButton ) {
				pauseButton.setVisibility( View.GONE );
			} else {
				pauseButton.setVisibility( View.VISIBLE );
			}
		}
	}

	
	/**
	 * Acts only for this list. The title is copied from the service only while trackTitle is null,
	 * the time shows the position or 0:00, and progressRunnable is scheduled one second out while
	 * playing; the buttons follow the service's playing state.
	 */
	private void updateNowPlaying() {
		if ( audioService != null && isPlayingCurrent() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitle == null ) {
					setTitleText( audioService.getNowPlayingText() );
				}
				
				int currentPosition = audioService.getPosition();
				
				if ( currentPosition != -1 ) {
					setTimeText( TimeFormatter.format( currentPosition ) );
				} else {
					setTimeText( "0:00" );
				}
				
				if ( audioService.isPlaying() && timeCurrent != null ) {
					timeCurrent.postDelayed( progressRunnable, 1000 );
				}
			} else {
				setTimeText( "0:00" );
			}
			
			updateButtons( audioService.isPlaying() );
		}
	}
	
	
	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing its place. When
	 * the service's old list isn't the new one itself and isn't the same list as it, the
	 * service is playing something else and is left untouched. Otherwise the current index is
	 * carried across, and the service's playback state is always copied into the new list.
	 */
	private void updateServicePlaylist( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist oldPlaylist = audioService.getPlaylist();
			
			if ( oldPlaylist != null ) {
				Playlist.isLoggingEnabled();
				
				if ( oldPlaylist != newPlaylist ) {
					if ( !oldPlaylist.isSameAs( newPlaylist ) ) {
						return;
					}
					
					int newCurrentIndex = oldPlaylist.getCurrentIndex();
					
					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is searched in the new list, first with indexOf and then
					// by uri; for example, if the service's item moved from row 2 to row 5,
					// indexOf returns 5. A result of -1 is rejected by isValidIndex below.
					if ( newCurrentIndex == -1 || !AudioItem.areSame( oldPlaylist.getItem( newCurrentIndex ), audioService.getCurrentItem() ) ) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if ( audioItem != null ) {
							newCurrentIndex = newPlaylist.indexOf( audioItem );
							
							if ( newCurrentIndex == -1 ) {
								newCurrentIndex = newPlaylist.indexOfUri( audioItem.uri );
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					
					if ( newPlaylist.isValidIndex( newCurrentIndex ) ) {
						newPlaylist.setCurrentIndex( newCurrentIndex );
					}
				}
				
				// The state is copied even when the service already held this very list; a service
				// with no list skips all of this and just receives the new one.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	
	
	/**
	 * Request 50 comes back from the system settings screen opened by requestWriteSettings;
	 * resultCode isn't used, since canWriteSettings is checked again. If allowed, a pending
	 * request continues; if not, it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch ( requestCode ) {
			case 50:
				if ( canWriteSettings() ) {
					if ( pendingType != -1 && pendingIndex != -1 ) {
						requestRingtone( pendingType, pendingIndex );
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				
				break;
			default:
				break;
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Play hands the service this list and starts at its current index (0 without a list); pause
	 * and stop send the matching service actions. Previous and next go to the service only when it
	 * plays this list; otherwise they only move this list's index and redraw the rows. Shuffle
	 * toggles two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick( View view ) {
		if ( view != null ) {
			int viewId = view.getId();
			
			if ( viewId == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
					startService( intent );
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if ( viewId == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if ( viewId == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else {
				if ( viewId == R.id.prev ) {
					if ( isPlayingCurrent() ) {
						Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
						startService( intent );
					} else if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
				} else if ( viewId == R.id.next ) {
					if ( isPlayingCurrent() ) {
						Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
						startService( intent );
					} else if ( playlist != null ) {
						playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
				} else if ( viewId == R.id.indicator_shuffle ) {
					if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
					} else {
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
					}
				} else if ( viewId == R.id.indicator_repeat ) {
					Playlist.RepeatMode mode = playlist != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					
					switch ( mode ) {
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
	}
	
	
	/**
	 * The menu item id carries the row position and the group id the action, as added by
	 * onCreateItemContextMenu. Groups 11 after a started download, and 14 and 15, break out to the
	 * tail below; every other handled group returns true at once, and unknown groups go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int position = item.getItemId();
		// An item id of -1 forces group -1, which falls through to the base class.
		int typeId = position != -1 ? item.getGroupId() : -1;
		Intent intent = null;
		
		switch ( typeId ) {
			case 1:
				// When the feature is off the click is still consumed, with no action.
				if ( ringtoneEnabled ) {
					// Without permission to change settings the user is sent to grant it first,
					// and onActivityResult carries the request on.
					if ( canWriteSettings() ) {
						requestRingtone( 1, position );
					} else {
						requestWriteSettings( 1, position );
					}
				}
				
				return true;
			case 2:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						requestRingtone( 2, position );
					} else {
						requestWriteSettings( 2, position );
					}
				}
				
				return true;
			case 3:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						requestRingtone( 3, position );
					} else {
						requestWriteSettings( 3, position );
					}
				}
				
				return true;
			case 4:
				if ( shareEnabled ) {
					if ( playlist != null ) {
						AudioItem shareItem = playlist.getItem( position );
						
						if ( shareItem != null ) {
							String nowPlaying = buildNowPlaying( shareItem );
							
							// An empty share text falls back to the station name.
							if ( nowPlaying.length() == 0 ) {
								nowPlaying = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
							}
							
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
						} else {
							Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
					
					if ( intent != null ) {
						startActivity( intent );
						return true;
					}
				}
				
				return true;
			case 6:
				if ( playlist != null ) {
					AudioItem trackInfoItem = playlist.getItem( position );
					
					if ( trackInfoItem != null ) {
						trackInfoItem.type.isStream();
						// gettingTrackInfo must be set before showDialog, because onPrepareDialog
						// reads it during that call to start the lookup.
						gettingTrackInfo = trackInfoItem;
						showDialog( ID_GETTING_TRACK_INFO );
					}
				}
				
				return true;
			case 11:
				if ( playlist != null ) {
					AudioItem cacheItem = playlist.getItem( position );
	
					if ( cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream() ) {
						// A second IdGenerator value is used for the reload PendingIntent below,
						// so the two PendingIntents get different request codes and stay separate.
						int requestId = IdGenerator.next();
						
						PendingIntent autoPlay = null;
						Playlist autoPlaylist = playlist;
						String title = cacheItem.title;
						// This play command runs once the download finishes. It carries the row,
						// player type, playlist id, manager action prefix, title when present, and
						// a PendingIntent that reloads the saved playlist file.
						Intent serviceIntent = new Intent( "com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class );
						serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position );
						serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
						
						if ( autoPlaylist != null ) {
							serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", autoPlaylist.id );
						}
						
						serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
								Radio197028_PlaylistManager.getActionPrefix() );
						
						if ( title != null && !title.isEmpty() ) {
							serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.TITLE", title );
						}
						
						Intent autoPlaylistIntent = Radio197028_PlaylistManager.createLoadIntent( this, "Radio197028_playlist.json" );
						
						serviceIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, IdGenerator.next(), autoPlaylistIntent, 0 ) );
						autoPlay = PendingIntent.getService( this, requestId, serviceIntent, 0 );
						
						if ( autoPlay != null ) {
							// The bound cache service is called directly; otherwise the same
							// download with autoplay is sent as a DOWNLOAD intent.
							if ( audioCacheService != null ) {
								audioCacheService.download( cacheItem.uri, false, true, autoPlay );
							} else {
								Intent downloadIntent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri );
								downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlay );
								this.startService( downloadIntent );
							}
						} else {
							Toast toast = Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG );
							toast.show();
							return true;
						}
						
						break;
					}
				}
				
				return true;
			case 12:
				if ( playlist != null ) {
					AudioItem cacheItem = playlist.getItem( position );
	
					if ( cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download( cacheItem.uri );
						} else {
							intent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri );
							intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false );
							this.startService( intent );
						}
						
						return true;
					}
				}
				
				return true;
			case 13:
				// This entry acts only while the cache service is bound; there is no intent
				// fallback.
				if ( playlist != null && audioCacheService != null ) {
					AudioItem keepItem = playlist.getItem( position );
	
					if ( keepItem != null ) {
						audioCacheService.download( keepItem.uri );
						return true;
					}
				}
				
				return true;
			case 14:
			case 15:
				// Both groups play the chosen row.
				selectTrack( position );
				break;
			case 16:
				// Pause only affects the row that is the current index of the list the service is
				// playing.
				if ( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				
				return true;
			case 17:
				if ( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				
				return true;
			case 18:
				// For the playing row, playback stops and its count resets; for any other row only
				// the count resets, which needs the cache service. The rows are redrawn only when
				// one of these happened.
				if ( audioService != null && playlist != null ) {
					boolean viewChanged = false;
					
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						
						if ( audioCacheService != null ) {
							audioCacheService.setCount( playlist.getUri( position ), 0 );
						}
						
						viewChanged = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setCount( playlist.getUri( position ), 0 );
						viewChanged = true;
					}
					
					if ( viewChanged ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				return true;
			case 19:
				if ( playlist != null ) {
					AudioItem deleteItem = playlist.getItem( position );
					
					if ( deleteItem != null ) {
						// Deletes through the bound cache service, or sends a DELETE intent when
						// it isn't bound.
						if ( audioCacheService != null ) {
							audioCacheService.delete( deleteItem.uri );
						} else {
							intent = new Intent( "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.FROM_URI", deleteItem.uri );
							startService( intent );
						}
						
						return true;
					}
				}
				
				return true;
			default:
				return super.onContextItemSelected( item );
		}
		
		eventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	
	/**
	 * Inflates the controls, wires the buttons and the list, restores dialog and flag state, reads
	 * the autoplay row on a fresh start, then picks the playlist source. An expandable list is
	 * loaded by the manager; otherwise it is built at once from resource arrays and shown. If the
	 * manager is already loading, no new request starts, only the flags and spinner are restored.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio197028_activity_title );
		ViewStub contentStub = (ViewStub) findViewById( R.id.music_controls );
		
		if ( contentStub != null ) {
			contentStub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated layout keeps the id from its own layout file.
			contentStub.setInflatedId( View.NO_ID );
			View contentLayout = contentStub.inflate();
			
			if ( contentLayout == null ) {
				contentStub.setVisibility( View.GONE );
			}
		}
		
		if ( playButton != null || ( playButton = (ImageButton)findViewById( R.id.play ) ) != null ) {
			playButton.setOnClickListener( this );
		}
		
		if ( pauseButton != null || ( pauseButton = (ImageButton)findViewById( R.id.pause ) ) != null ) {
			pauseButton.setOnClickListener( this );
		}
		
		if ( stopButton != null || ( stopButton = (ImageButton)findViewById( R.id.stop ) ) != null ) {
			stopButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		if ( stationId == -1 ) {
			stationId = StationNames.getDefaultIndex( this );
		}
		
		boolean haveSavedState = false;
		
		if ( savedInstanceState != null ) {
			// A shown info dialog or a pending lookup marks restored state, which makes the
			// playlist load pass a max age of 0.
			haveSavedState = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = haveSavedState;
			lastBad7Html = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			
			if ( gettingTrackInfo != null ) {
				haveSavedState = true;
			}
			
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			
			if ( statusText != null ) {
				setTitleText( statusText );
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		
		Intent intent = getIntent();
		
		// Read only on a fresh start, so recreating the activity doesn't play the row again.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		
		playFirstPending = false;
		
		if ( !Radio197028_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio197028_track_types, R.array.Radio197028_track_files );
			
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist( !showingTrackInfo && !haveSavedState ? 86400000L : 0L );
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio197028/radio_playlist_416339_432666_197028";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources( this, R.array.Radio197028_track_files,
						R.array.Radio197028_track_titles, R.array.Radio197028_track_descriptions, R.array.Radio197028_track_types );
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				
				playlist = resourceBuilder.build();
				
				refreshList();
			}
		} else {
			if ( savedInstanceState == null ) {
				// The chained assignment gives both flags the same result, and only on a fresh
				// start; after recreation they come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio197028_track_types,
						R.array.Radio197028_track_files );
			}
			
			if ( Radio197028_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
		
		// -1 means no swatch color yet, so theme colors are applied until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor( -1 );
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	
	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both its
	 * close paths clear showingTrackInfo. Cancelling the progress dialog cancels a running lookup
	 * and removes the dialog, so the next showDialog builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId ) {
		switch ( dialogId ) {
			case ID_TRACK_INFO:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						} )
						.create();
			case ID_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog( ID_GETTING_TRACK_INFO );
						}
					}
				} );
				
				return dialog;
			}
			default:
				return super.onCreateDialog( dialogId );
		}
	}
	
	
	/**
	 * Share is pinned to the bar with its icon or removed entirely. Refresh stays only when
	 * needRefreshAction is set, and a spinner asked for earlier starts now that refreshItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		
		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}
		
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	
	/**
	 * Each entry's group id is the action and its item id the row, the pair onContextItemSelected
	 * reads back. The ringtone entry also needs telephony; track info is offered only when the row
	 * has an item.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, final int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			if ( ringtoneEnabled  &&  hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			
			if ( notificationEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if ( alarmEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			
			if ( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	
	/**
	 * Cancels any running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	
	/**
	 * Shuffle entries leave handled false, so they also reach the base class, whose result is
	 * returned; repeat entries count as handled only with a playlist. Refresh saves the list
	 * position before the manager rebuilds the list.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		
		switch ( item.getItemId() ) {
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
				toast.show();
				handled = true;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				
				// The service's own text is preferred, except the no-track message, with the
				// current item's uri appended when shareable; without a service track this list's
				// current item is used; failing both, the station name.
				if ( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					
					if ( title != null && title.length() > 0
							&& !title.equals( getString( R.string.no_track ) ) ) {
						nowPlaying = getString( R.string.listening_to, title );
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if ( currentItem != null && currentItem.hasShareableUri() ) {
						if ( nowPlaying.length() > 0 ) {
							nowPlaying += " ";
						}
						
						nowPlaying += currentItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					nowPlaying = buildNowPlaying( playlist.getCurrentItem() );
				}
				
				if ( nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
				}
				
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
				startActivity( intent );
				handled = true;
				break;
			}
			default:
				break;
		}
		
		if ( !handled ) {
			if ( super.onOptionsItemSelected( item ) ) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * The list position is saved on every pause, so refreshList can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retaining = false;
	}
	
	
	/**
	 * Runs on each showDialog. For the info dialog it fills six sections, hiding heading, divider
	 * and text together when a value is empty, and falls back to track_has_no_title for an empty
	 * title. For the progress dialog it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog ) {
		super.onPrepareDialog( dialogId, dialog );
		
		if ( dialogId == ID_TRACK_INFO ) {
			// The dialog may be prepared after it was closed, for example on restore; with the
			// flag off or no view the fields are left alone.
			if ( !showingTrackInfo || trackInfoView == null ) {
				return;
			}
			
			TextView trackInfoTitleView = (TextView) trackInfoView.findViewById( R.id.title_text );
			
			if ( trackInfoTitleView != null ) {
				trackInfoTitleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString( R.string.track_has_no_title ) );
			}
			
			View trackInfoArtistHeading = trackInfoView.findViewById( R.id.artist_heading );
			View trackInfoArtistLine = trackInfoView.findViewById( R.id.artist_line );
			TextView trackInfoArtistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
			
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( trackInfoArtistHeading != null ) {
					trackInfoArtistHeading.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoArtistLine != null ) {
					trackInfoArtistLine.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoArtistView != null ) {
					trackInfoArtistView.setText( trackInfoArtist );
					trackInfoArtistView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( trackInfoArtistHeading != null ) {
					trackInfoArtistHeading.setVisibility( View.GONE );
				}
				
				if ( trackInfoArtistLine != null ) {
					trackInfoArtistLine.setVisibility( View.GONE );
				}
				
				if ( trackInfoArtistView != null ) {
					trackInfoArtistView.setVisibility( View.GONE );
				}
			}

			View trackInfoAlbumHeading = trackInfoView.findViewById( R.id.album_heading );
			View trackInfoAlbumLine = trackInfoView.findViewById( R.id.album_line );
			TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById( R.id.album_text );
			
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( trackInfoAlbumHeading != null ) {
					trackInfoAlbumHeading.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoAlbumLine != null ) {
					trackInfoAlbumLine.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoAlbumView != null ) {
					trackInfoAlbumView.setText( trackInfoAlbum );
					trackInfoAlbumView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( trackInfoAlbumHeading != null ) {
					trackInfoAlbumHeading.setVisibility( View.GONE );
				}
				
				if ( trackInfoAlbumLine != null ) {
					trackInfoAlbumLine.setVisibility( View.GONE );
				}
				
				if ( trackInfoAlbumView != null ) {
					trackInfoAlbumView.setVisibility( View.GONE );
				}
			}

			View trackInfoYearHeading = trackInfoView.findViewById( R.id.year_heading );
			View trackInfoYearLine = trackInfoView.findViewById( R.id.year_line );
			TextView trackInfoYearView = (TextView) trackInfoView.findViewById( R.id.year_text );
			
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( trackInfoYearHeading != null ) {
					trackInfoYearHeading.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoYearLine != null ) {
					trackInfoYearLine.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoYearView != null ) {
					trackInfoYearView.setText( trackInfoYear );
					trackInfoYearView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( trackInfoYearHeading != null ) {
					trackInfoYearHeading.setVisibility( View.GONE );
				}
				
				if ( trackInfoYearLine != null ) {
					trackInfoYearLine.setVisibility( View.GONE );
				}
				
				if ( trackInfoYearView != null ) {
					trackInfoYearView.setVisibility( View.GONE );
				}
			}
			
			View trackInfoShoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			View trackInfoShoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( trackInfoShoutcastHeading != null ) {
					trackInfoShoutcastHeading.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoShoutcastLine != null ) {
					trackInfoShoutcastLine.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoShoutcastView != null ) {
					trackInfoShoutcastView.setText( trackInfoShoutcast );
					trackInfoShoutcastView.setVisibility( View.VISIBLE );
				}
			} else {
				if ( trackInfoShoutcastHeading != null ) {
					trackInfoShoutcastHeading.setVisibility( View.GONE );
				}
				
				if ( trackInfoShoutcastLine != null ) {
					trackInfoShoutcastLine.setVisibility( View.GONE );
				}
				
				if ( trackInfoShoutcastView != null ) {
					trackInfoShoutcastView.setVisibility( View.GONE );
				}
			}

			View trackInfoDescriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			View trackInfoDescriptionLine = trackInfoView.findViewById( R.id.description_line );
			TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
			
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( trackInfoDescriptionHeading != null ) {
					trackInfoDescriptionHeading.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoDescriptionLine != null ) {
					trackInfoDescriptionLine.setVisibility( View.VISIBLE );
				}
				
				if ( trackInfoDescriptionView != null ) {
					trackInfoDescriptionView.setText( trackInfoDescription );
					trackInfoDescriptionView.setVisibility( View.VISIBLE );
					
					// Restore the saved scroll position once the dialog has been laid out
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
					
					if ( scroll != null ) {
						scroll.post( new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			} else {
				if ( trackInfoDescriptionHeading != null ) {
					trackInfoDescriptionHeading.setVisibility( View.GONE );
				}
				
				if ( trackInfoDescriptionLine != null ) {
					trackInfoDescriptionLine.setVisibility( View.GONE );
				}
				
				if ( trackInfoDescriptionView != null ) {
					trackInfoDescriptionView.setVisibility( View.GONE );
				}
			}

			return;
		}
		
		if ( dialogId == ID_GETTING_TRACK_INFO ) {
			final AudioItem listItem = gettingTrackInfo;
			
			if ( listItem != null ) {
				// Streams use StreamInfoTask unless the uri is the known empty one, which shows
				// empty info straight away.
				if ( listItem.type.isStream() ) {
					if ( isNewHtml( listItem.uri ) ) {
						gettingTrackInfo = listItem;
						
						StreamInfoTask streamTask = new StreamInfoTask( new Radio197028AudioLoadListener( this, listItem ) );
						trackInfoTask = streamTask;
						streamTask.execute( new String[] { listItem.uri } );
					} else {
						showTrackInfo( listItem, TrackInfo2.empty() );
					}
				} else {
					// Files use AssetInfoTask for bundled assets and RemoteInfoTask for anything
					// else, both reporting to the same callback.
					gettingTrackInfo = listItem;
					
					TrackInfoCallback trackInfoListener = new Radio197028TrackInfoCallback( this, listItem );
					
					if ( listItem.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask( trackInfoListener );
						trackInfoTask = assetTask;
						
						try {
							String assetPath = listItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							
							// A playlist folder prefixes the asset path; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if ( playlistFolder != null && !"".equals( playlistFolder ) ) {
								assetPath = playlistFolder + "/" + assetPath;
							}
							
							assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
						} catch ( IOException e ) {
							e.printStackTrace();
							
							trackInfoTask = null;
							gettingTrackInfo = null;
							
							if ( handler != null ) {
								handler.post( new Radio197028ShowInfoRunnable( this, listItem ) );
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask( trackInfoListener );
						trackInfoTask = remoteTask;
						remoteTask.execute( new String[] { listItem.uri } );
					}
				}
			} else {
				// With no item to fetch, the progress dialog is taken down and the failure told.
				if ( handler != null ) {
					handler.post( new Radio197028ErrorRunnable( this ) );
				}
			}
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}
	
	
	/**
	 * The request code is the ringtone type used by requestRingtone; a grant sets the pending row
	 * as that kind of sound. An empty result array means the request was cancelled. The pending
	 * fields are cleared after every outcome, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		switch ( requestCode ) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	
	/**
	 * On return to the activity the manager's saved status decides what happens: EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if ( playlistExpandable ) {
			AdManager.reset();
			PlaylistStatus status = Radio197028_PlaylistManager.readStatus( this );
			
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}
	
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	

	/**
	 * Saves what onCreate reads back. The scroll offset is read live from the dialog while it is
	 * shown and otherwise only its last value is kept; GettingTrackInfo is written only when a
	 * lookup is pending, so a restore gets null otherwise.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		
		if ( gettingTrackInfo != null ) {
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
		}
		
		outState.putString( "LastBad7Html", lastBad7Html );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			
			if ( scrollView != null ) {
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
		
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	
	/**
	 * Binds the playback service with a START intent unless a bind exists or is under way, binds
	 * the cache service, and registers each receiver once. updateNowPlaying refreshes the display
	 * at once if the service is still bound; otherwise onServiceConnected does it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType( this );
		
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3 );
			bindService( intent, playerConnection, BIND_AUTO_CREATE );
		}
		
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if ( !cacheBound ) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver( audioReceiver, filter );
			}
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		
		updateNowPlaying();
	}
	
	
	/**
	 * Saves an expandable list unless a save is already running, stops the cache sync, unbinds
	 * both services, unregisters all three receivers, and stops blinking and progress updates.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( playlistExpandable && !Radio197028_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}
		
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// A bind still in progress is unbound too, so a connection that arrives late doesn't stay
		// bound after the activity stops.
		if ( serviceBound || serviceBinding ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
			audioCacheService = null;
		}
		
		if ( audioReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// The blink timer and the progress runnable restart from onServiceConnected when the
		// service is bound again.
		if ( blinkTimer != null ) {
			blinkTimer.stop();
		}
		
		if ( timeCurrent != null ) {
			timeCurrent.setVisibility( View.VISIBLE );
			timeCurrent.removeCallbacks( progressRunnable );
		}
		
		// Cached views are dropped, so the next updates look them up again.
		trackTitle = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	/**
	 * -1 means no color for the status bar, which leaves the controls' background alone; a text
	 * color of -1 makes applyToolbarColor use the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady( int statusBarColor, int toolbarTextColor ) {
		if ( statusBarColor != -1 ) {
			toolbarColor = statusBarColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			
			if ( layout != null ) {
				layout.setBackgroundColor( toolbarColor );
			}
		}
		
		applyToolbarColor( toolbarTextColor );
	}
	
	
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	
	
	/**
	 * With -1 the text color comes from the toolbar theme's primary color, and stays as it was
	 * when no theme is set; the accent is derived from the same theme with the text color as
	 * fallback. Play, pause and stop are tinted, and the title and time take the text color.
	 */
	private void applyToolbarColor( int toolbarTextColor ) {
		if ( toolbarTextColor == -1 ) {
			int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				textColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
			}
		} else {
			textColor = toolbarTextColor;
		}
		
		accentColor = textColor;
		
		int accentTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( accentTheme != 0 ) {
			accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, accentTheme ), textColor );
		}
		
		ImageView playImage = (ImageView)findViewById( R.id.play );
		
		if ( playImage != null ) {
			playImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView pauseImage = (ImageView)findViewById( R.id.pause );
		
		if ( pauseImage != null ) {
			pauseImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView titleText = (TextView)findViewById( R.id.track_title );
		
		if ( titleText != null ) {
			titleText.setTextColor( textColor );
		}
		
		TextView timeText = (TextView)findViewById( R.id.time_current );
		
		if ( timeText != null ) {
			timeText.setTextColor( textColor );
		}
		
		ImageView stopImage = (ImageView)findViewById( R.id.stop );
		
		if ( stopImage != null ) {
			stopImage.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}
	
	
	@Override
	protected boolean isParentReachable() {
		// The reachability answer comes from the shared static checker, given this activity and
		// the "material" key.
		return activityChecker.isReachable( this, "material" );
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio197028_activity_title );
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that has gone, are
	 * ignored.
	 */
	@Override
	public void onItemClick( int position ) {
		if ( position < 0 ) {
			return;
		}
		
		selectTrack( position );
		eventName();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Gives "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	
	/**
	 * The time view is looked up once and then cached; without one in the layout the call does
	 * nothing.
	 */
	private void setTimeText( String timeText ) {
		if ( timeCurrent == null ) {
			timeCurrent = (TextView) findViewById( R.id.time_current );
		}
		
		if ( timeCurrent != null ) {
			timeCurrent.setText( timeText );
		}
	}
	
	
	/**
	 * statusText is set even when no title view exists, so onSaveInstanceState still saves the
	 * latest text.
	 */
	private void setTitleText( String titleText ) {
		statusText = titleText;
		
		if ( trackTitle == null ) {
			trackTitle = (TextView) findViewById( R.id.track_title );
		}
		
		if ( trackTitle != null ) {
			trackTitle.setText( titleText );
		}
	}
	
	
	/**
	 * Before the menu exists the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu; afterwards the refresh item's action view is expanded at once.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = refreshItem == null;
		
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
		}
	}
	
	
	/**
	 * Also clears any remembered request, so a later onCreateOptionsMenu doesn't start the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}
		
		startProgressWhenReady = false;
	}
	

	/**
	 * Loaded and expanded lists both become this activity's list with the stored repeat mode and
	 * current shuffle mode, go to the service and then to the screen. A loaded list is also saved
	 * back and restores the now-playing display and blinking; a list that couldn't be loaded is
	 * expanded instead; an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			boolean autoPlay = false;
			
			if ( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					// Decided before playlist is replaced: true when the service has no list or
					// holds one that is the same as the old local list.
					if ( servicePlaylist == null || servicePlaylist.isSameAs( playlist ) ) {
						autoPlay = true;
					}
				}
				
				String storedRepeatMode = getPrefs().getString( "REPEAT_MODE", null );
				// A stored name that isn't a RepeatMode constant throws IllegalArgumentException;
				// with nothing stored the mode is OFF.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio197028_PlaylistManager.getCurrentPlaylist();
				
				if ( loadedPlaylist != null ) {
					// A loaded list gets the stored repeat mode (OFF when none is stored) and the
					// current shuffle mode. It is pushed to the service, shown, then saved back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist( playlist );
					refreshList();
					savePlaylist();
					
					// autoPlay can only be true after audioService was found non-null above, so
					// this call can't hit a missing service.
					if ( autoPlay ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					
					updateNowPlaying();
					
					if ( audioService != null && isPlayingCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
					}
				}
			} else if ( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
			} else if ( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if ( servicePlaylist == null || servicePlaylist.isSameAs( playlist ) ) {
						autoPlay = true;
					}
				}
				
				String storedRepeatMode = getPrefs().getString( "REPEAT_MODE", null );
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf( storedRepeatMode ) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio197028_PlaylistManager.getCurrentPlaylist();
				
				if ( expandedPlaylist != null ) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist( playlist );
					refreshList();
					
					if ( autoPlay ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.seltetra.radios.de.elsalvador.Radio197028.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusString = intent.getStringExtra( "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS" );
				
				if ( statusString != null ) {
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					
					switch ( status ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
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
	 * Registered in onStart for the ringtone service's result and error broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			
			if ( "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

}
