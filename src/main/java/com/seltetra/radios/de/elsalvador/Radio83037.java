/*
 * Shows one radio playlist in a RecyclerView and plays its rows through a bound AudioService,
 * keeping the title, time, seek bar and play/pause buttons in step with the service's local
 * broadcasts. The playlist comes from Radio83037_PlaylistManager: onCreate either builds it from
 * resource arrays or asks the manager to load a saved JSON copy, and PlaylistManagerReceiver takes
 * the result. A bound AudioCacheService holds per-track cache state, which CacheSyncTask
 * reconciles in the background. Binding and receiver registration happen in onStart and are undone
 * in onStop, so service callbacks arrive only between those two calls.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so AudioListAdapter routes a row tap to onItemClick and a long press to
 * onCreateItemContextMenu with the row index.
 */
public class Radio83037
	extends AndromoActivity
	implements View.OnClickListener,
			   AudioListAdapter.ItemClickListener,
			   AudioListAdapter.ContextMenuListener
{
	/*
	 * Private constants
	 */

	private static final String SAVE_SHOWINGTRACKINFO_PROGRESS = "ShowingTrackInfo";
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back; the two sides must use
	 * the same constants or a rotation loses the track info dialog contents, the refresh progress
	 * flags or the status text.
	 */
	private static final String SAVE_GETTINGTRACKINFO_ITEM = "GettingTrackInfo";
	private static final String SAVE_LASTBAD7HTML = "LastBad7Html";
	private static final String SAVE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs: showDialog with one of these calls onCreateDialog the first
	 * time and onPrepareDialog on every showing.
	 */
	private static final int DIALOG_ID_TRACKINFO = 2;
	private static final int DIALOG_ID_GETTING_TRACKINFO = 3;

	// Permission request codes, also used as context menu groups
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Because these codes are also menu group ids and pendingType values, they must stay distinct
	 * from MENU_GROUP_SHARE, MENU_GROUP_TRACK_INFO and the numeric groups 11 to 19 handled in
	 * onContextItemSelected.
	 */
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids passed to menu.add; onContextItemSelected switches on the group and reads the row
	 * index from the item id.
	 */
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Written to audioService.playerType and to PLAYER_TYPE extras whenever this activity hands
	 * the service its playlist or starts it.
	 */
	private static final int PLAYER_TYPE_AUDIO_PLAYER = 3;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

	/*
	 * Private members
	 */

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Created and registered with the LocalBroadcastManager in onStart, unregistered and set back
	 * to null in onStop; a null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; its name is the share
	 * text used when a track yields no text of its own.
	 */
	int stationId = -1;
	
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists so it survives
	 * recreation through SAVE_STATUS_TEXT; receivers compare it with R.string.no_track.
	 */
	private String statusText;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The displayed playlist. PlaylistManagerReceiver replaces it, and onServiceConnected may swap
	 * in the service's own instance when both lists are the same, so index changes are then shared
	 * with the service.
	 */
	private Playlist playlist;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true; while it is null,
	 * startRefreshProgress records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Looked up lazily and reset to null in onStop, so code that touches it either checks for null
	 * or finds it again by id.
	 */
	private android.widget.SeekBar seekBar;
	private TextView currentTimeView;
	
	private TextView trackTitleView;

	/**
	 * Inflated once in onCreateDialog; the trackInfo fields below hold what onPrepareDialog copies
	 * into it, and they are saved and restored so the dialog can be refilled after rotation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending; saved in the bundle so onCreate can restore
	 * it and onPrepareDialog can run the lookup again for the re-shown progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose lookup returned no info; differsFromLastBad uses it to
	 * skip a second network lookup for that uri. Saved across recreation.
	 */
	volatile String lastBadHtml;

	private AudioCacheService audioCacheService;
	
	private CacheSession cacheSession;
	/**
	 * Holds the result of bindService in onStart, so onStop calls unbindService only when a bind
	 * actually succeeded.
	 */
	private boolean cacheBound;
	private Toast toast = null;
	/**
	 * The latest CacheSyncTask; updateCacheState cancels it before starting a replacement and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Which sound type and which row wait on a permission answer while a dialog, the settings
	 * screen or the system prompt is up; -1 in either means nothing is pending, and each path that
	 * ends the flow resets both.
	 */
	private int pendingType = -1;
	private int pendingItem = -1;
	
	/**
	 * Tint colors for the controls; applyTheme replaces the initial 0xdfffffff value.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * autoPlayPending starts playback of row 0 once the list and the service are both ready;
	 * onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * playlistExpandable and needRefreshAction are decided in onCreate and saved across
	 * recreation; startProgressWhenReady defers the refresh spinner until the menu item exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Row index from the "AutoPlayTrack" intent extra; whichever of onServiceConnected and
	 * updatePlaylistView first has both the playlist and the service consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * bindRequested marks a bindService call made before the connection callback, so onStart does
	 * not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the ringtone, notification and alarm entries in onCreateItemContextMenu and
	 * the matching cases in onContextItemSelected.
	 */
	private boolean hasRingtone = false;
	private boolean hasNotificationSound = false;
	private boolean hasAlarmSound = false;
	/**
	 * canShare gates the share entry in the row context menu; shareVisible decides whether the
	 * options menu keeps its share action.
	 */
	private boolean canShare = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by the blinkTimer runnable to alternate the time view between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created when the activity object is built, so posted runnables run on that thread's looper,
	 * which is where the dialogs are shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * Treats a device as a phone unless the telephony service reports PHONE_TYPE_NONE; setAsSound
	 * and the context menu use this to refuse ringtones on devices without a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as a phone, so only an explicit PHONE_TYPE_NONE
		// returns false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private AudioService audioService;
	/**
	 * Compares with isSameAs rather than identity, so a reloaded copy of the same list still
	 * counts as the one the service is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before onCreateOptionsMenu has set refreshItem there is nothing to expand, so the request is
	 * remembered and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu built after this point does not start a
	 * spinner that nobody will stop.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}
	
	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". With
	 * only artist and year it gives "Song (B, 1999)". With no title the uri is used. Items that
	 * share their uri get it appended after a space. A non-empty text goes into the listening_to
	 * format; with neither title nor uri it stays empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String contentDescription = "";
		
		if (item != null)
		{
			String songTitle = item.title;
			
			if (songTitle != null && songTitle.length() > 0)
			{
				String albumTitle = item.album;
				String artistName = item.artist;
				String year = item.year;
				
				boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
				boolean hasArtistName = (artistName != null && artistName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbumTitle || hasArtistName || hasYear)
				{
					songTitle += " (";
				
					if (hasAlbumTitle)
					{
						songTitle += albumTitle;
						
						if (hasArtistName)
						{
							songTitle += ", " + artistName;
						}
						
						if (hasYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (hasArtistName)
					{
						songTitle += artistName;
						
						if (hasYear)
						{
							songTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						songTitle += year;
					}
					
					songTitle += ")";
				}
				
				// Applies to titled items only; for example "Song (B, 1999)" plus a shareable uri
				// u becomes "Song (B, 1999) u".
				if (item.hasShareableUri())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}

					songTitle += item.uri; 
				}
				
				contentDescription = songTitle;
			}
			else
			{
				// Without a title no parenthesis is built and the uri alone becomes the text.
				String streamUrl = item.uri;
				
				if (streamUrl != null && streamUrl.length() > 0)
				{
					contentDescription = item.uri;
				}
			}
			
		}
		
		// An empty result is returned unformatted so callers can test length() == 0 and fall back
		// to the station name.
		return contentDescription.length() > 0 ? getString(R.string.listening_to, contentDescription) : contentDescription;
	}

	/**
	 * Finds the time view on first use; if the layout has none the call does nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated before the view lookup so the text is saved even when no title view
	 * exists.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps one of the three RingtoneManager types to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getSoundTypeName(int type)
	{
		int textId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				textId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				textId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				textId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(textId);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a stream and, for ringtones, that the device is a phone; each failed check shows
	 * a long toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setAsSound(int which, int type)
	{
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				
				if (playlist.isValidIndex(which))
				{
					audioItem = playlist.getItem(which);
				}
				
				if (audioItem != null)
				{
					// Streams have no fixed file, so they cannot become a sound; the toast names
					// the requested sound type.
					if (audioItem.type.isStream())
					{
						android.widget.Toast.makeText(this,
													  getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
													  android.widget.Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						android.widget.Toast.makeText(this,
													  R.string.unable_to_set_ringtone_on_wifi,
													  android.widget.Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, folder and type travel as extras; SetRingtoneService reports
						// back through the RINGTONE_SET or ERROR broadcasts that
						// SetRingtoneReceiver is registered for.
						android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				else
				{
					android.widget.Toast.makeText(this,
								 				  R.string.error_could_not_get_selected_item,
								 				  android.widget.Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				android.widget.Toast.makeText(this,
							 				  R.string.error_no_playlist,
							 				  android.widget.Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			android.widget.Toast.makeText(this,
										  getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
										  android.widget.Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores the pending request, then asks the user; only the positive button leaves the request
	 * pending, and onActivityResult continues it once the settings screen returns.
	 */
	private void requestWriteSettings(int type, int which )
	{
		pendingType = type;
		pendingItem = which;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which1)
				{
					switch (which1)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingType = -1;
							pendingItem = -1;

							break;
						}
						
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" data uri makes the system screen open on this app's
							// own write-settings entry.
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);

							break;
						}
						
						default:
						{
							pendingType = -1;
							pendingItem = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingItem = -1;
				}
			});
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON file with maxAge in milliseconds; it
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
	 * expandPlaylist. For example 24L * 60L * 60L * 1000L is 86,400,000 ms, one day.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent loadIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.action.LOAD", null, this, Radio83037_PlaylistManager.class);

		loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83037_playlist.json");
		loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays in the manager service, which saves the
	 * result and broadcasts PLAYLIST_EXPANDED; the refresh spinner started here stops on that
	 * broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83037_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.path = "Radio83037/radio_playlist_416339_432666_83037";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		// The built expander carries only path, source, modes and owner; it is handed over through
		// the manager's static setter before startService, since the intent itself carries only
		// resource ids and the file name.
		Radio83037_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83037_track_files);
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83037_track_titles);
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83037_track_descriptions);
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83037_track_types);
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83037_playlist.json");
		
		expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		
		startRefreshProgress();
	}

	/**
	 * Connection for AudioService: on connect it adopts or supplies the playlist and runs any
	 * pending autoplay; on disconnect it only clears audioBound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// serviceReference.get() may yield null, which is why the steps below test
			// audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			
			syncPlaybackUi();
			
	        if (audioService != null)
	        {
	        	// Restarts the time blink when the service is paused on this playlist, since
	        	// onStop stopped it.
	        	if (isPlayingThisPlaylist())
	        	{
	        		if (audioService.getState() == AudioService.PlaybackState.Paused)
	        		{
	        			if (blinkTimer != null)
	        			{
			        		blinkTimer.start();
	        			}
	        		}
	        	}
	        }

	        // If the service already holds the same list, the activity and adapter adopt the
	        // service's instance so both share one current index; otherwise the service receives
	        // this list.
	        if (playlist != null && audioService != null)
	        {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	
	        	if (servicePlaylist != null && servicePlaylist.size() != 0)
	        	{
	        		if (playlist.isSameAs(servicePlaylist))
	        		{
	        			playlist = servicePlaylist;
	        			
	        			audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
	        			audioService.setAutoPlay(false);
	        			
	        			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	        			
	        			if (adapter != null)
	        			{
	        				adapter.setPlaylist(servicePlaylist);
	        			}
	        		}
	        	}
	        	else
	        	{
	        		// The player service has no (or an empty) playlist, so give it the current one
	        		
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
					audioService.setAutoPlay(false);
	        	}
	        	
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different list. Example: paused on this same list, no play happens
				// and the paused track is kept, yet the request is still consumed.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
		        	
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
				}
				else if (autoPlayPending)
		        {
		        	playTrack(0);
		        	
		        	autoPlayPending = false;
		        }
	        }
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its last value here; onDestroy is where it is set to null.
			audioBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService: merges the shared "audio_cache.dat" into the service,
	 * switches it to this playlist's own cache file, then starts a cache sync so rows show current
	 * cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			// The merge has to come before setCacheFile so the merged entries end up in this
			// activity's file.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83037_cache.dat");
			updateCacheState();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheService = null;
			cacheSession = null;
		}
	};
	
	/**
	 * Each tick swaps the time view's visibility; callers that stop the timer set the view back to
	 * VISIBLE because it may have stopped mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, rescheduling itself on the seek bar
	 * or, without one, on the time view; it stops rescheduling as soon as isPlaying() is false.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
	        if (audioService != null)
	        {
	        	if (seekBar != null)
	        	{
		        	int seekPos = audioService.getPosition();
		        	
		        	// A position of -1 shows "0:00" and passes -1 to the seek bar as well.
		        	if (seekPos != -1)
		        	{
		        		seekBar.setProgress(seekPos);
		        		setCurrentTime(TimeFormatter.format(seekPos));
		        	}
		        	else
		        	{
		        		seekBar.setProgress(seekPos);
		        		setCurrentTime("0:00");
		        	}
		        	
		        	// Posting again only while playing ends the loop on pause or stop;
		        	// syncPlaybackUi removes earlier callbacks before posting so two loops do not
		        	// run at once.
		        	if (audioService.isPlaying())
		        	{
		        		seekBar.postDelayed(progressRunnable, 1000);
		        	}
	        	}
	        	else
	        	{
		        	int seekPos = audioService.getPosition();
		        	
		        	if (seekPos != -1)
		        	{
		        		setCurrentTime(TimeFormatter.format(seekPos));
		        	}
		        	else
		        	{
		        		setCurrentTime("0:00");
		        	}
		        	
		        	if (audioService.isPlaying())
		        	{
		        		currentTimeView.postDelayed(progressRunnable, 1000);
		        	}
	        	}
	        }
		}
	};

	/**
	 * Three outcomes: permission already granted acts at once and clears the pending pair; if a
	 * rationale should be shown a dialog asks first; otherwise the system prompt is shown with
	 * type as the request code, and onRequestPermissionsResult continues.
	 */
	private void checkStoragePermission(int type, int which)
	{
		pendingType = type;
		pendingItem = which;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case REQUEST_STORAGE_FOR_RINGTONE:
				{
					setAsSound(which, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
				{
					setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case REQUEST_STORAGE_FOR_ALARM_SOUND:
				{
					setAsSound(which, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingType = -1;
			pendingItem = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType is the request code, so onRequestPermissionsResult's
								// switch picks the sound type that was asked for.
								ActivityCompat.requestPermissions(Radio83037.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);

								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingItem = -1;
								break;
							}
							
							default:
							{
								pendingType = -1;
								pendingItem = -1;

								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItem = -1;
					}
				});
		}
		else
		{
			// type matches one of the REQUEST_STORAGE codes, which onRequestPermissionsResult
			// switches on.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); back or outside touch reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		
		builder.setMessage(message)
			   .setPositiveButton(android.R.string.ok, okListener)
			   .setNegativeButton(android.R.string.cancel, okListener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}
	
	/**
	 * Fills the trackInfo fields from the item and optional stream statistics, then shows the
	 * dialog; the UI part is posted to handler so it runs on the handler's thread whoever calls
	 * this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo)
	{
		// It's no longer in progress, but this makes sure that when the thread stops the progress dialog
		// and calls showDialog(DIALOG_ID_TRACKINFO), that we don't show an empty dialog because of a failure
		infoTask = null;
		trackInfoItem = null;
		
    	if (handler != null)
    	{
    		// The progress dialog is removed first so the info dialog replaces it rather than
    		// stacking on it.
    		handler.post(new Runnable()
    		{
				@Override
				public void run()
				{
		        	removeDialog(DIALOG_ID_GETTING_TRACKINFO);

		        	String shoutcastString = "";
		        	
		        	// TrackInfo2.empty() is compared by identity, so only that exact object counts
		        	// as "no statistics".
		        	if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty())
		        	{
		        		String separator = System.getProperty("line.separator");
		        		
		        		// Example: item title "Radio" and song title "Song" give "Radio", two line
		        		// separators, then "Song"; an empty song title leaves just "Radio".
		        		trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? (item.title + separator + separator + shoutcastInfo.getSongTitle()) : item.title;
		        		
		        		// A non-zero status selects the online text; the remaining lines add
		        		// current and unique listeners, peak, maximum and bitrate, separated by
		        		// line breaks.
		        		shoutcastString = getString((shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator +
				        				  getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator + 
				        				  getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator + 
				        				  getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator + 
				        				  getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		        	}
		        	else
		        	{
		        		trackInfoTitle = item.title;
		        	}

		        	trackInfoShoutcast = shoutcastString;
		        	// Artist, album and year are cleared, so onPrepareDialog hides those sections
		        	// for this item.
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
		        	trackInfoDescription = item.description;
		        	trackInfoScrollY = 0;
		        	
		        	showingTrackInfo = true;
		        	showDialog(DIALOG_ID_TRACKINFO);
		        	// A live stream that produced no statistics is remembered, so the next request
		        	// for the same uri goes straight to showTrackInfo with empty info instead of a
		        	// network lookup.
		        	if (differsFromLastBad(item.uri) && item.type.isLiveStream()
		        			&& (shoutcastInfo == null || shoutcastInfo == TrackInfo2.empty()))
		        	{
		        		lastBadHtml = item.uri;
		        	}
				}
    		});
    	}
	}
	
	/**
	 * A null url returns false, so onPrepareDialog treats it like a known bad uri and skips the
	 * lookup.
	 */
	private boolean differsFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// The track info helpers (Radio83037TrackInfoCallback, Radio83037ShowInfoRunnable) call these while they fill the info dialog's fields
	void cancelTrackInfoRequest()
	{
		infoTask = null;
	}

	void prepareNowPlayingDialog()
	{
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateNowPlayingViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	/**
	 * Copies the field to a local first because CacheSyncTask calls this off the UI thread while
	 * onStop and the disconnect callback may set the field to null.
	 */
	private boolean cachedFileExists(String path)
	{
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && path != null && path.length() > 0 &&
			   new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reuses one Toast, so quick repeated messages replace its text instead of queueing several
	 * toasts; empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Preferences under a fixed name rather than getPreferences, which savePlaybackPosition uses
	 * for the per-activity scroll and track state.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
		
		return prefs;
	}

	/**
	 * Order of precedence: the stored preference, then the displayed playlist's mode, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
		// name.
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Sets the mode on the displayed list and on the service's list (possibly the same object),
	 * then stores its name so getShuffleMode returns it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = value;
		}
		
		Playlist currentPlaylist = null;
		
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = value;
		}
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode while the local list's field is set
	 * directly; the stored name is read back with RepeatMode.valueOf when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(value);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = value;
		}

		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	// Hands the newly loaded playlist to the player service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until both the service and the new list exist; with no list in the service
		// the new list is handed over without index carry-over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				
				// Callers pass this.playlist, already the newly loaded list, so only the service
				// holding that very instance skips the index carry-over.
				if (servicePlaylist != newPlaylist)
				{
					// A different list is left alone: the service keeps playing its own and does
					// not receive this one.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					int position = servicePlaylist.getCurrentIndex();
					
					// The service's index is trusted only while it points at the item the service
					// reports as current; otherwise the item is looked up in the new list, first
					// by indexOf and then by uri. Example: current item moved from row 5 to row 3
					// after reload, so indexOf gives 3.
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							position = newPlaylist.indexOf(item);
							
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					
					// An index of -1 fails isValidIndex, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				
				// The new list takes the service's playback state, so savePlaybackPosition and the
				// UI see the real state.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////
	// Event Handlers
	//////////////////////////////////////////////////////////////////////////////

    /*
     * BroadcastReceiver for receiving broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playback broadcasts only while the service is playing this playlist;
         * broadcasts about another list are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

    		if (Radio83037.this.isPlayingThisPlaylist())
        	{
	        	if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
	    		{
	    			String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
	    			intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
	    			
	        		// valueOf throws if the STATE extra is missing or not a PlaybackState name.
	        		switch (AudioService.PlaybackState.valueOf(state))
	        		{
	        			// Preparing: shows the service's now-playing text, switches to the pause
	        			// button, stops blinking and resets position to 0.
	        			case Preparing:
	        			{
	    		        	if (Radio83037.this.audioService != null)
	    		        	{
	    		        		Radio83037.this.setTrackTitle(Radio83037.this.audioService.getNowPlayingText());
	    		        	}

	    		        	Radio83037.this.updatePlayButtons(true);

	    			        if (blinkTimer != null && currentTimeView != null)
	    			        {
		    		        	blinkTimer.stop();
		    		        	currentTimeView.setVisibility(View.VISIBLE);
	    			        }

	    			        if (seekBar != null)
	    			        {
			        			seekBar.setProgress(0);
	    			        }

    						setCurrentTime("0:00");
	        				break;
	        			}
	        			
	        			case Stopped:
	        			{
	    		        	if (seekBar == null)
	    		        	{
	    		        		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
	    		        	}
	    		        	
	    		        	if (seekBar != null)
	    		        	{
	    		        		seekBar.setProgress(0);
	    		        	}
	    		        	
	    					setCurrentTime("0:00");
	    					
	    		        	updatePlayButtons(false);

	    					if (blinkTimer != null && currentTimeView != null)
	    					{
		    					blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
	    					}

	    					// When stopped the title is blanked, unless it already shows the
	    					// no-track text.
	    					if (Radio83037.this.statusText != null &&
	    						!Radio83037.this.statusText.equals(Radio83037.this.getString(R.string.no_track)))
	        				{
	    						setTrackTitle("");
	    					}
	    					
	    		        	break;
	        			}
	        			
	        			// Playing: syncPlaybackUi restarts the position ticker and then the blink
	        			// is stopped.
	        			case Playing:
	        			{
	        				syncPlaybackUi();
		        			
	        				updatePlayButtons(true);

	    					if (blinkTimer != null && currentTimeView != null)
	    					{
		    					blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
	    					}

	        				break;
	        			}

	        			// Paused: shows the play button and starts the time blink.
	        			case Paused:
	        			{
	    					updatePlayButtons(false);
	        				
	    		        	if (blinkTimer != null)
	    		        	{
	    				        blinkTimer.start();
	    		        	}

		        			break;
	        			}
	        			
	        			default:
	        			{
	        				break;
	        			}
	        		}
	        		
	        		// Any state change refreshes the rows' play markers and reruns the cache sync
	        		// so the current row's cache state follows the player.
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		
	        		if (adapter != null)
	        		{
	        			adapter.notifyDataSetChanged();
	        		}
	        		updateCacheState();
	         	}
	        	else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
	        	{
		        	// The seek bar may have been released in onStop, so it is found again; without
		        	// one only the time text is updated.
		        	if (seekBar == null)
		        	{
		        		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null)
		        	{
	        			int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
	        			
	        			seekBar.setProgress(position);
	        			Radio83037.this.setCurrentTime(TimeFormatter.format(position));
		        	}
		        	else
			        {
	        			int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
	        			
	        			Radio83037.this.setCurrentTime(TimeFormatter.format(position));
			        }
	        	}
	        	else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        	{
	        		// Empty text shows the no-track string; if the service is stopped and the
	        		// title is not already that string, the title is blanked instead of showing
	        		// stale text.
	        		String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
	        		
	        		if (status == null || status.length() == 0)
	        		{
	        			status = Radio83037.this.getString(R.string.no_track);
	        		}
	        		else if (Radio83037.this.audioService != null &&
	        				 Radio83037.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
	        				 Radio83037.this.statusText != null &&
	        				 !Radio83037.this.statusText.equals(Radio83037.this.getString(R.string.no_track)))
	        		{
	        			status = "";
	        		}

	        		Radio83037.this.setTrackTitle(status);
	        	}
	        	else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
	        	{
	        	}
	        	else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
	        	{
	        		String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
	        		
	        		if (errorMessage != null)
	        		{
	        			setTrackTitle(errorMessage);
	        		}
	        	}
        	}
        }
    }

    
    /*
     * BroadcastReceiver for receiving content broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    
    /*
     * BroadcastReceiver for receiving broadcasts from SetRingtoneService
     */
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
    
    
    /*
     * BroadcastReceiver for receiving broadcasts from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes the playlist manager's replies: LOADED and EXPANDED adopt the manager's current
         * list, NOT_LOADED starts an expansion, ERROR with ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	if ("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		// Computed before this.playlist is replaced, so it compares the service's list
        		// with the previously displayed one; true also when the service holds no list.
        		boolean sameItem = Radio83037.this.audioService != null &&
								   (Radio83037.this.audioService.getPlaylist() == null ||
									Radio83037.this.audioService.getPlaylist().isSameAs(Radio83037.this.playlist));
				
				// Repeat mode comes from preferences, defaulting to OFF, and shuffle from
				// getShuffleMode, so user choices outlast a reload.
				String storedRepeatMode = Radio83037.this.getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio83037.this.getShuffleMode();
				
				Playlist currentPlaylist = Radio83037_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
	        		// The manager's list object itself becomes the displayed list; its modes are
	        		// overwritten before the service sees it.
	        		Radio83037.this.playlist = currentPlaylist;
	        		Radio83037.this.playlist.repeatMode = repeatMode;
	        		Radio83037.this.playlist.shuffleMode = shuffleMode;
					
	        		Radio83037.this.syncServicePlaylist(Radio83037.this.playlist);
	        		
        			Radio83037.this.updatePlaylistView();
        			
		        	// Hands the list back to the manager and asks it to save to the JSON file.
		        	Radio83037.this.savePlaylistFile();

		        	// When the service was on the old copy of this list (or had none), it now
		        	// receives the reloaded instance.
		        	if (sameItem)
		        	{
	        			Radio83037.this.audioService.setPlaylist(Radio83037.this.playlist);
	                	Radio83037.this.audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
		        	}
		        	
		        	Radio83037.this.syncPlaybackUi();

		        	if (audioService != null)
					{
		        		if (Radio83037.this.isPlayingThisPlaylist())
			        	{
			        		if (audioService.getState() == AudioService.PlaybackState.Paused)
			        		{
			        			if (blinkTimer != null)
			        			{
					        		blinkTimer.start();
			        			}
			        		}
			        	}
					}
				}
        	}
        	else if ("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
	        	// No saved copy could be used, so the list is rebuilt from resources.
	        	Radio83037.this.expandPlaylist();
        	}
        	else if ("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
        		// Same handling as LOADED but without a save, since expandPlaylist already asked
        		// the manager to save after expanding.
        		boolean sameItem = Radio83037.this.audioService != null &&
								  (Radio83037.this.audioService.getPlaylist() == null ||
								   Radio83037.this.audioService.getPlaylist().isSameAs(Radio83037.this.playlist));
				String storedRepeatMode = Radio83037.this.getPrefs().getString("REPEAT_MODE", null);
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio83037.this.getShuffleMode();
				Playlist currentPlaylist = Radio83037_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
	        		Radio83037.this.playlist = currentPlaylist;
	        		Radio83037.this.playlist.repeatMode = repeatMode;
	        		Radio83037.this.playlist.shuffleMode = shuffleMode;
					
	        		Radio83037.this.syncServicePlaylist(Radio83037.this.playlist);
	        		
	        		Radio83037.this.updatePlaylistView();
		        	
		        	if (sameItem)
		        	{
	        			Radio83037.this.audioService.setPlaylist(Radio83037.this.playlist);
	                	Radio83037.this.audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
		        	}
				}
		        
		        // Stops the spinner even when the manager returned no list.
		        Radio83037.this.stopRefreshProgress();
        	}
        	else if ("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        	{
        	}
        	else if ("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.ERROR".equals(action))
        	{
    	        String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
    	        
    	        if (status != null)
    	        {
	    	        // valueOf throws if STATUS is not a PlaylistStatus name; load and save errors
	    	        // change nothing here.
	    	        switch (PlaylistStatus.valueOf(status))
			        {
			        	case ERROR_LOADING:
			        	case ERROR_SAVING:
			        	{
				        	break;
			        	}
			        	
			        	case ERROR_EXPANDING:
			        	{
					        Radio83037.this.stopRefreshProgress();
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
    
    
    //////////////////////////////////////////////////////////////////////////////
    // Lifecycle Events
    //////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores saved state, then either builds the playlist from
		// resources at once or asks the manager to load it, unless the manager is already busy
		// with this list.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83037_activity_title);

		// The control bar is a ViewStub replaced by radio_controls; if inflation returns nothing
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the
			// stub's.
			stub.setInflatedId(ViewStub.NO_ID);

			View control = stub.inflate();
	
			if (control == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		      
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; setHasFixedSize tells it that adapter changes
		// do not change its own size.
		recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
		
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // stationId is still -1 on first creation, so the default station index is used.
	    if (stationId == -1)
	    {
	    	stationId = StationNames.getDefaultIndex(this);
	    }

        boolean startRefreshProgressCheck = false;
        
        // A showing info dialog or a pending lookup sets startRefreshProgressCheck, which makes
        // the load below use a max age of 0 instead of one day.
        if (savedInstanceState != null)
        {
    		showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWINGTRACKINFO_PROGRESS);
    		startRefreshProgressCheck = showingTrackInfo;
    		lastBadHtml = savedInstanceState.getString(SAVE_LASTBAD7HTML);
    		trackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVE_GETTINGTRACKINFO_ITEM);
    		
    		if (trackInfoItem != null)
    		{
    			startRefreshProgressCheck = true;
    		}
    		
    		trackInfoTitle = savedInstanceState.getString(SAVE_TRACKINFO_TITLE);
	        trackInfoAlbum = savedInstanceState.getString(SAVE_TRACKINFO_ALBUM);
	        trackInfoArtist = savedInstanceState.getString(SAVE_TRACKINFO_ARTIST);
	        trackInfoYear = savedInstanceState.getString(SAVE_TRACKINFO_YEAR);
	        trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACKINFO_SHOUTCAST);
    		trackInfoDescription = savedInstanceState.getString(SAVE_TRACKINFO_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACKINFO_SCROLLY, 0);
	        
	        statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
	        
	        if (statusText != null)
	        {
	        	setTrackTitle(statusText);
	        }
	        
    		startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
    		needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(SAVE_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();

        // Intent extras are read only on first creation, so a recreated activity does not replay
        // its autoplay request.
        if (intent != null && savedInstanceState == null)
        {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		// Don't begin playback until the user touches an item
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is made; its
        // broadcast will deliver the list.
        if (!Radio83037_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
            								R.array.Radio83037_track_types,
            								R.array.Radio83037_track_files);
		
        	if (playlistExpandable)
        	{
        		needRefreshAction = true;
        		
        		// Example: a fresh start passes 86,400,000 ms (one day); after rotation with the
        		// info dialog showing it passes 0.
        		startPlaylistLoad(!showingTrackInfo && !startRefreshProgressCheck ? 24L * 60L * 60L * 1000L : 0L);
        	}
        	else
        	{
		        // A list that cannot be expanded is built here from the four resource arrays, and
		        // the view is filled at once with no manager round trip.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Radio83037/radio_playlist_416339_432666_83037";
				
				Playlist.PlaylistExpander filled = expander.fromResources(this,
						   R.array.Radio83037_track_files,
						   R.array.Radio83037_track_titles,
						   R.array.Radio83037_track_descriptions,
						   R.array.Radio83037_track_types);
				
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				
				playlist = filled.build();
				
		        updatePlaylistView();
        	}
        }
        else
        {
        	// On first creation the flags are computed; after recreation they were restored from
        	// the bundle.
        	if (savedInstanceState == null)
        	{
                playlistExpandable = Playlist.isExpandable(this,
                				  				R.array.Radio83037_track_types,
                				  				R.array.Radio83037_track_files);
                
                needRefreshAction = playlistExpandable;
        	}
        	
        	if (Radio83037_PlaylistManager.isExpanding(this))
        	{
        		startRefreshProgress();
        	}
        }
		
		// Volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is recorded for later use; a null display leaves it at -1.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
        // WHITE makes applyTheme use the toolbar theme's text color.
        applyTheme(android.graphics.Color.WHITE);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio83037_activity_title);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the first visible row and the list's state before the activity may be killed.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds each managed dialog once; onPrepareDialog fills it on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_ID_TRACKINFO:
        	{
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// The inflated view is kept in trackInfoView so onPrepareDialog and
    			// onSaveInstanceState can reach its fields.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    			
    			// Build the dialog
		        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        	
		        builder.setTitle(R.string.track_info_dialog_title)
		        	.setView(trackInfoView)
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        	{
		        		@Override
		        		public void onClick(DialogInterface dialog, int which)
		        		{
		        	        // OK and cancel both clear showingTrackInfo, so a later rotation does
		        	        // not show the dialog again.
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

			case DIALOG_ID_GETTING_TRACKINFO:
			{
				// An indeterminate progress dialog shown while the track info lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Canceling stops the lookup and removes the dialog so the next showDialog
						// builds a fresh one; if no task is running, nothing happens here.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							
			        		removeDialog(DIALOG_ID_GETTING_TRACKINFO);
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

	/**
	 * For the info dialog it copies the trackInfo fields into the views; for the progress dialog
	 * it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_ID_TRACKINFO)
		{
			// trackInfoView is null until onCreateDialog has run.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the dialog info
				TextView titleView;
		        titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									  trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View textHeading, textLine;
				TextView text;
						
				// Artist, album, year, statistics and description each use the same pattern:
				// heading, divider line and text are shown together when the value is non-empty
				// and all set to GONE otherwise.
				textHeading = trackInfoView.findViewById(R.id.artist_heading);
				textLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.VISIBLE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.GONE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.VISIBLE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.GONE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.VISIBLE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.GONE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.VISIBLE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.GONE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.VISIBLE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.VISIBLE);
					}

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					
						// scrollTo is posted so it runs after the newly set text has been laid
						// out; trackInfoScrollY is 0 for new info and the saved offset after
						// rotation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	
						if (scrollView != null)
						{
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
				}
				else
				{
					if (textHeading != null)
					{
						textHeading.setVisibility(View.GONE);
					}
					
					if (textLine != null)
					{
						textLine.setVisibility(View.GONE);
					}

					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

			}
		}
		else if (dialogId == DIALOG_ID_GETTING_TRACKINFO)
		{
			// Reads the item set by onContextItemSelected or restored in onCreate.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				// Streams use StreamInfoTask with a listener; assets and other items use a
				// Radio83037TrackInfoCallback with AssetInfoTask or RemoteInfoTask.
				if (item.type.isStream())
				{
					// The last uri that yielded no info skips the network and shows the dialog
					// with empty statistics.
					if (differsFromLastBad(item.uri))
					{
						trackInfoItem = item;
						
						Radio83037AudioLoadListener listener = new Radio83037AudioLoadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(listener);
	
						infoTask = task;
						
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					
					Radio83037TrackInfoCallback listener = new Radio83037TrackInfoCallback(Radio83037.this, item);
			
					// Asset items are read through a file descriptor from the app's assets rather
					// than fetched by uri.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						
						infoTask = task;
						
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
					  			
				  			// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
				  			// or null folder leaves the uri as it is.
				  			if (folder != null && !"".equals(folder))
				  			{
				  				path = folder + "/" + path;
				  			}
							
							task.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened the lookup is dropped and the info is
							// shown from the item alone.
							ex.printStackTrace();

							infoTask = null;
							
					    	trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Radio83037ShowInfoRunnable(this, item));
					    	}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
					
						infoTask = task;
						
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Nothing to look up: remove the progress dialog and say so
				if (handler != null)
				{
					handler.post(new Radio83037ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
	 * item only when the list can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow menu.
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

		// Once refreshItem exists, a spinner requested earlier is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar and overflow actions; cases that set handled to false also pass the item to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// Saves the scroll and track state before the rebuild replaces the list.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				handled = false;
				
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				handled = false;
				
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				handled = false;
				
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.share:
			{
				String listeningText = "";
				
				// Text comes from the service when it is active: the now-playing text in the
				// listening_to format plus a shareable uri. Example: "Song" with uri u gives the
				// formatted "Song" followed by a space and u.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (listeningText.length() > 0)
						{
							listeningText = listeningText + " ";
						}
						
						listeningText = listeningText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without an active service the displayed list's current row supplies the
					// text.
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				
				// The station name is the last fallback, so the share text is never empty.
				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				
				startActivity(shareIntent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries change the mode but still pass the item on to the base
				// class.
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Binds to the player and the cache, registers the three receivers, then refreshes the
	 * controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

			// Read on each start so a changed preference takes effect.
			playerType = PodcastPreferences.getPlayerType(this);
			
			// The START intent both binds and carries the player type; bindRequested stops a
			// second bind before the connection callback runs.
			if (!audioBound && !bindRequested)
			{
				bindRequested = true;
				
				Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
				
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO_PLAYER);
				
		        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			// Bind to the cache service, which keeps the cache state of the playlist's tracks
			if (!cacheBound)
			{
				// bindService returns false when the bind fails, leaving cacheBound false so
				// onStop skips unbinding.
				cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
			
			// LocalBroadcastManager delivers only broadcasts sent inside this process, so the
			// services must send theirs through it.
			if (audioServiceReceiver == null)
			{
	        	IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
	        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        	audioServiceReceiver = new AudioServiceReceiver();
	        	
	        	if (audioServiceReceiver != null)
	        	{
	        		localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        	}
			}
			
			if (setRingtoneReceiver == null)
			{
	        	IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
	        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        	setRingtoneReceiver = new SetRingtoneReceiver();
	        	
	        	if (setRingtoneReceiver != null)
	        	{
	        		localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	        	}
			}

			if (playlistManagerReceiver == null)
			{
	        	IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        	intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.broadcast.ERROR");
	        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        	playlistManagerReceiver = new PlaylistManagerReceiver();
	        	
	        	if (playlistManagerReceiver != null)
	        	{
	        		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	        	}
			}

			// Has effect only if audioService is already set, for example from an earlier start;
			// otherwise onServiceConnected does it.
			Radio83037.this.syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so the save does not overlap that
		// work.
		if (playlistExpandable && !Radio83037_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding here pairs with onStart; the audioService reference itself is cleared only in
		// onDestroy.
		if (audioBound || bindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The blinker and the progress ticker stop here; onStart and the service
		// connection start them again.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}
		
		// Dropping the title view makes syncPlaybackUi reset the title on the next start.
		trackTitleView = null;
		seekBar = null;
        
        stopRefreshProgress();
	}

	/**
	 * On return from the background, re-syncs with the manager's last status: EXPANDED triggers a
	 * fresh expansion and SAVED a reload with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();

			// readStatus reports the manager's last recorded outcome for this list.
			PlaylistStatus status = Radio83037_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Cancels a running lookup and drops references before the base class destroys the activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Saves the info dialog state, the lookup in progress and the refresh flags under the SAVE_
	 * keys that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Saved only when a lookup is pending; onCreate treats its presence as a pending lookup.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable(SAVE_GETTINGTRACKINFO_ITEM, trackInfoItem);
		}
		
		savedInstanceState.putString(SAVE_LASTBAD7HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVE_SHOWINGTRACKINFO_PROGRESS, showingTrackInfo);

		// Be sure to save the position in the text view in case the user rotates
		if (showingTrackInfo && trackInfoView != null)
		{
			// The live scroll offset is read here so onPrepareDialog can restore it after
			// recreation.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
		
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVE_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString(SAVE_TRACKINFO_TITLE, trackInfoTitle);
	    savedInstanceState.putString(SAVE_TRACKINFO_ALBUM, trackInfoAlbum);
	    savedInstanceState.putString(SAVE_TRACKINFO_ARTIST, trackInfoArtist);
	    savedInstanceState.putString(SAVE_TRACKINFO_YEAR, trackInfoYear);
	    savedInstanceState.putString(SAVE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
	    savedInstanceState.putBoolean(SAVE_IS_EXPANDABLE, playlistExpandable);
	    
	    savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Records the first fully visible row (0 when none is) plus the list's state and current index
	 * in this activity's own preferences; updatePlaylistView scrolls back to that row.
	 */
	private void savePlaybackPosition()
	{
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == RecyclerView.NO_POSITION)
            {
            	listIndex = 0;
            }
            
    		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
    		
    		if (prefs != null)
    		{
    			SharedPreferences.Editor editor = prefs.edit();
    			
    			if (editor != null)
    			{
    				editor.putInt("listIndex", listIndex);
    				
    				if (playlist != null)
    				{
    					// playbackState.name() requires the list's playbackState to be non-null.
    					editor.putString("playerState", playlist.playbackState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				
    				editor.commit();
    			}
    		}
        }
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		if (cacheSyncTask != null)
		{
			// cancel(true) only asks the old task to stop; its loop checks isCancelled and its
			// onPostExecute skips the refresh.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	/**
	 * Attaches the list to the adapter (creating it on first use), restores the saved scroll row,
	 * then runs any pending autoplay once the service is bound.
	 */
	private void updatePlaylistView()
	{
        if (recyclerView == null)
        {
            return;
        }
		
		// The adapter is created once; later calls only swap its list so scroll position and view
		// holders are kept.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this,
														 this,
														 this,
														 playlist,
														 R.layout.audio_list_row_radio83037));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		updateCacheState();
		
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    
	    if (prefs != null)
	    {
	        // Scroll row stored by savePlaybackPosition, defaulting to the top.
	        int index = prefs.getInt("listIndex", 0);
	        
	        if (layoutManager != null)
	        {
		    	layoutManager.scrollToPosition(index);
	        }
	    }
	        
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Same rule as onServiceConnected: play when the service is stopped, or paused on
				// a different list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
		        	playTrack(autoPlayTrack);
				}
				
            	autoPlayTrack = -1;
            	autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
	            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
	            {
	            	playTrack(0);
	            }

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Selects the row in the list, hands the list to the service and starts the PLAY action for
	 * that index; binds if no connection exists yet.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			// The index is set before the service receives the list, so the service starts from
			// this row.
			playlist.setCurrentIndex(which);
		}
	
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		if (adapter != null)
		{
			item = adapter.getItem(which);
		}
		
		if (item != null && audioService != null)
		{
    		// The service receives this list on every play, replacing whatever it held.
    		audioService.setPlaylist(playlist);
        	audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", which);

            startService(intent);

            // Clearing the view reference makes syncPlaybackUi set the title afresh from the
            // service.
            trackTitleView = null;
			
			// Binding with the same PLAY intent lets onServiceConnected sync the UI once the
			// connection exists.
			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Puts the current list in the manager's static slot, then starts a SAVE to the JSON file.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83037.PlaylistManager.action.SAVE", null, this, Radio83037_PlaylistManager.class);
		
		saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83037_playlist.json");
		
		// Set before startService so the manager has the list when it handles the intent.
		Radio83037_PlaylistManager.setCurrentPlaylist(playlist);
		
    	startService(saveIntent);
	}
	
	/**
	 * Refreshes title, time, ticker and buttons, but only while the service plays this list.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
        	if (audioService.isActive())
        	{
				// The title is set only when the view reference was dropped (after onStop or
				// playTrack); otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
        		int seekPos = audioService.getPosition();
        		
    			setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
        		
    			if (audioService.isPlaying() && currentTimeView != null)
    			{
    				// Removing before posting keeps a single ticker loop running.
    				currentTimeView.removeCallbacks(progressRunnable);
    				currentTimeView.postDelayed(progressRunnable, 1000);
    			}
        	}
        	else
        	{
   				setCurrentTime("0:00");
        	}
  		        	
        	updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Shows pause and hides play while this list is playing; in every other case play is shown and
	 * pause hidden.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Example: the service is playing another list, so showPlay is false and the play button
		// stays visible.
		boolean showPlay = isPlaying && isPlayingThisPlaylist();
		
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
        	if (showPlay)
        	{
            	// If we're playing, and the playing item is the displayed playlist's item,
        		// hide the play button and show the pause button
        		
        		playButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
		}

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
        	if (showPlay)
        	{
            	// If we're playing, and the playing item is the displayed playlist's item,
        		// hide the play button and show the pause button
        		
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		pauseButton.setVisibility(View.GONE);
        	}
		}
	}
	
	/**
	 * WHITE means no color was supplied, so the control bar keeps its background; the title bar
	 * color still goes to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleBarColor)
	{
		// If no color was transmitted back, just use the default color
		if (color != android.graphics.Color.WHITE)
		{
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(titleBarColor);
	}
	
	/**
	 * Chooses the tint for the play, pause and stop icons and the title and time text, and derives
	 * secondaryColor from the toolbar theme's accent.
	 */
	private void applyTheme(int titleBarColor)
	{
		// With WHITE and no toolbar_theme attribute, primaryColor keeps its previous value.
		if (titleBarColor == android.graphics.Color.WHITE)
		{
	        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        
	        if (toolbarTheme != 0)
	        {
	    		primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	        }
		}
		else
		{
			primaryColor = titleBarColor;
		}
		
		// secondaryColor equals primaryColor unless a toolbar theme provides an accent.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		android.widget.ImageView buttonView;
		
		buttonView = (android.widget.ImageView)findViewById(R.id.play);

		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (android.widget.ImageView)findViewById(R.id.pause);

		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		
		buttonView = (android.widget.ImageView)findViewById(R.id.stop);

		if (buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	/**
	 * Negative indexes are ignored; any other index plays that row.
	 */
	@Override
	public void onItemClick(int which)
	{
		if (which >= 0)
		{
			playTrack(which);
	
			getEventName();
			Radio83037.this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry's group names the action and its item id carries the row index, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(android.view.ContextMenu menu, int which)
	{
		if (playlist != null && playlist.isValidIndex(which))
		{
			AudioItem audioItem = playlist.getItem(which);
			
			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				
				// Track info is offered only when the row has an item.
				menu.add(MENU_GROUP_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires hasPhone, matching the check in setAsSound.
			if (hasRingtone && hasPhone())
			{
				menu.add(REQUEST_STORAGE_FOR_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
			}

			if (hasNotificationSound)
			{
				menu.add(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, which, 0, R.string.audio_context_menu_notification_sound);
			}

			if (hasAlarmSound)
			{
				menu.add(REQUEST_STORAGE_FOR_ALARM_SOUND, which, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(MENU_GROUP_SHARE, which, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Plays the list's current index, or 0 when there is no list.
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO_PLAYER);
				
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list it moves the track; otherwise only the list's
			// cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// No playback starts here; the selection just moves.
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Example: from ONE_TRACK a click
			// sets ALL_TRACKS and shows the repeating-all toast.
			switch (repeatMode)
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
		}
	}
	
	/**
	 * Returning from the write-settings screen resumes the pending sound request if permission was
	 * granted, else drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == REQUEST_SETTINGS_PERMISSION)
        {
			if (canWriteSettings())
			{
        		// Both pending values must still be set; a cleared pair means the request was
        		// abandoned.
        		if (pendingType != -1 && pendingItem != -1)
        		{
        			checkStoragePermission(pendingType, pendingItem);
        		}
			}
			else
			{
    			pendingType = -1;
    			pendingItem = -1;
			}
        }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finishes a storage permission prompt for the sound type in the request code, using the row
	 * saved in pendingItem.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_STORAGE_FOR_RINGTONE:
			{
				// If user granted the permission using the dialog presented by the system, 
				// grantResults contains PERMISSION_GRANTED. Otherwise,
				// grantResults contain PERMISSION_DENIED or is empty if
				// interaction with the user was interrupted.
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_STORAGE_FOR_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Every outcome, granted or not, clears the pending pair.
		pendingType = -1;
		pendingItem = -1;
	}
	
	
	/**
	 * Before API 23 the write-settings permission is granted at install, so the check returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * Dispatches context menu choices by group; the item id is the row index given in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int which = item.getItemId();
		
		// Items with id -1 carry no row, so the base class handles them.
		if (which == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);
					
					if (audioItem != null)
					{
						audioItem.type.isStream();
						
						// onPrepareDialog reads trackInfoItem to start the lookup for this row.
						trackInfoItem = audioItem;
				    	showDialog(DIALOG_ID_GETTING_TRACKINFO);
					}
				}
				
				break;
			}
			
			case REQUEST_STORAGE_FOR_RINGTONE:
			{
				if (hasRingtone)
				{
					// Write-settings permission is requested first; the storage check follows only
					// once it is held.
					if (canWriteSettings())
					{
						checkStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, which);
					}
					else
					{
						requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, which);
					}
				}
				
				break;
			}
			
			case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
			{
				if (hasNotificationSound)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, which);
					}
					else
					{
						requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, which);
					}
				}

				break;
			}
			
			case REQUEST_STORAGE_FOR_ALARM_SOUND:
			{
				if (hasAlarmSound)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(REQUEST_STORAGE_FOR_ALARM_SOUND, which);
					}
					else
					{
						requestWriteSettings(REQUEST_STORAGE_FOR_ALARM_SOUND, which);
					}
				}
				
				break;
			}
			
			case MENU_GROUP_SHARE:
			{
				if (canShare)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(which);
						
						if (audioItem != null)
						{
							String listeningText = getListeningText(audioItem);
							
							// The station name replaces empty text so the share intent always has
							// content.
							if (listeningText.length() == 0)
							{
								listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				
				break;
			}
			
			// Download the item, then play it
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						// A fresh request code per PendingIntent stops Android from reusing an
						// earlier PendingIntent whose intent differs only in extras.
						int requestCode = IdGenerator.next();
						
						Playlist pendingPlaylist = playlist;
						String trackTitle = audioItem.title;

		                Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);

		                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", which);
		                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO_PLAYER);
		                
		                if (pendingPlaylist != null)
		                {
		                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", pendingPlaylist.id);
		                }
		                
				        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83037_PlaylistManager.getActionPrefix());
					    
		                if (trackTitle != null && !trackTitle.isEmpty())
		                {
				            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
		                }
		                
		                // The load intent travels as a PendingIntent so the player can reload this
		                // list by itself.
		                Intent loadIntent = Radio83037_PlaylistManager.buildLoadIntent(this, "Radio83037_playlist.json");
		                
		                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
		                				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0x00000000));
		                
						// The download then fires this PLAY PendingIntent when it finishes.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0x00000000);

				        if (autoPlayIntent != null)
				        {
				        	// Bound service is called directly; without one the DOWNLOAD action is
				        	// sent as an intent with the same autoplay data.
				        	if (audioCacheService != null)
				        	{
				        		audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
				        	}
				        	else
				        	{
				    			Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			
				    			downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
				    			downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
				    			downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayIntent);

				    			startService(downloadIntent);
				        	}
				        	
				        	getEventName();
				        	getActivityTitleForAnalytics();
				        }
				        else
				        {
				        	android.widget.Toast.makeText(this,
				        								  R.string.error_unable_to_start_audio_service,
				        								  android.widget.Toast.LENGTH_LONG).show();
				        }
					}
				}
				
				break;
			}
			
			// Queue the item for download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);
					
					// Only non-stream items marked downloadable are queued.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						if (audioCacheService != null)
				    	{
							audioCacheService.download(audioItem.uri);
				    	}
						else
						{
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, Radio83037.this.getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);

							startService(intent); 
						}
					}
				}
				
				break;
			}
			
			// Cancel the download
			case 13:
			{
				// Cancel needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(which);
					
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				
				break;
			}
			
			// Play the item
			case 14:
			case 15:
			{
				playTrack(which);
		        getEventName();
				Radio83037.this.getActivityTitleForAnalytics();
				
				break;
			}
			
			// Pause the item if it's the one that's currently playing
			case 16:
			{
				// Pause acts only when the service plays this list and the row is its current one.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
				{
		        	audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
		        	audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			}
			
			// Stop the item if it's the one that's currently playing
			case 17:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
				{
					audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			
			// Reset the cached item, stopping playback first if it's the one that's playing
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					// Resets the row's cache count to 0, stopping playback first when that row is
					// playing; rows are redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
					{
						audioService.playerType = PLAYER_TYPE_AUDIO_PLAYER;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						
						if (audioCacheService != null)
						{
							// Reset needs the bound cache service; without it only playback stops.
							audioCacheService.setCount(playlist.getUri(which), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCount(playlist.getUri(which), 0);
						changed = true;
					}

					if (changed)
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
			
			// Delete the cached file
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(which);
					
					if (audioItem != null)
					{
		    			if (audioCacheService != null)
		    			{
		    				audioCacheService.delete(audioItem.uri);
		    			}
		    			else
		    			{
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							
				    		startService(intent); 
		    			}
					}
				}
				
				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/*
	 * Brings the cache state of the playlist's items in line with the files on disk and the player state
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Takes a snapshot of playlist, cache and player, then for each row brings the cached flag
		 * in line with files on storage and, with a player, the row's state in line with playback;
		 * returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Fields are copied once so later changes on the UI thread do not alter this run.
			Playlist playlist = Radio83037.this.playlist;
			AudioCacheService audioCacheService = Radio83037.this.audioCacheService;
			AudioService audioService = Radio83037.this.audioService;
			boolean changed = false;
			
			if (playlist != null && audioCacheService != null)
			{
				// Storage and network are checked once per run rather than once per row.
				boolean storageAvailable = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
				boolean networkAvailable = NetworkState.isAvailable();
				
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// With another list in the service, currentItem is AudioItem.empty();
					// isCurrent is acted on together with samePlaylist.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					// isCancelled is tested every row so a superseded task stops early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							
							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								// Example: cached is true but storage is unmounted, so the item is
								// marked not downloaded.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
									{
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry whose file exists becomes cached;
									// otherwise its state falls back to NONE.
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								
								// Queued items resume downloading once the network is available.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isStream())
									{
										audioCacheService.download(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										 (!samePlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING state left on a row that is no longer
									// current is set to STOPPED.
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current row's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState newStatus;
								
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A stopped player leaves the current row's state untouched.
									if (!audioService.isPaused())
									{
										continue;
									}
									
									newStatus = CacheItem.CacheState.PAUSED;
								}
								
								audioCacheService.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the cached flags and DOWNLOADED states are checked
					// against the files.
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							
							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								
								// A cached row whose file exists needs no change; otherwise it is
								// marked not downloaded.
								if (cacheItem.cached)
								{
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									
									audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									// Only DOWNLOADED rows among the uncached ones are checked.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (storageAvailable && cachedFileExists(cacheItem.fileName))
									{
										audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when something changed and this task was not superseded.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
