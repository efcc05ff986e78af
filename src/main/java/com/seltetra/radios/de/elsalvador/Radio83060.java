/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService, while an AudioCacheService tracks which tracks are downloaded.
 * The playlist is either built directly from resource arrays or obtained from the
 * Radio83060_PlaylistManager service, which loads, expands and saves a JSON file and answers with
 * local broadcasts that PlaylistManagerReceiver turns into the current playlist. onStart binds
 * both services and registers three local receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters them, so the service references and receivers only change between those
 * two calls. CacheSyncTask reconciles each track's cache entry with the files on storage and the
 * service's playback state, and dialogs 3 and 2 run a track info lookup and then show its result
 * from fields that the saved-state bundle carries across recreation.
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

public class Radio83060 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the parent
	 * screen.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	private static boolean sEnabled = true;

	/**
	 * Stays -1 until onCreate replaces it with StationNames' default index; the share actions use
	 * it to name the station when no track text is available.
	 */
	int stationId = -1;

	private int toolbarColor;
	private String statusText;

	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * Set-as request in flight: the type is 1 for ringtone, 2 for notification sound, 3 for alarm,
	 * and -1 means none. The value also serves as the permission request code, so
	 * onRequestPermissionsResult can tell which one was granted.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position the pending set-as request applies to, kept across the permission dialogs
	 * and the system settings screen; -1 when nothing is pending.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colour only; applyToolbarColor overwrites themeColor and tintColor from the theme
	 * or from the toolbar swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set just before bindService is called, so onStart does not bind a second time while the
	 * first connection is still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	private boolean configChanging;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-progress request made before the options menu existed;
	 * onCreateOptionsMenu starts the progress once it has found the refresh item.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether onStop saves and onRestart reloads the playlist file.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * updatePlaylistView or by the player connection, whichever runs with both a playlist and a
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstPending;
	/**
	 * True while the info dialog (id 2) is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog's contents can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup has been requested but has not finished; it is parcelled into the
	 * saved state, so a lookup in progress can be noticed after a rotation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last live-stream URI whose lookup produced no info; isNewHtml compares against it
	 * so the same stream is not looked up again. It is volatile and travels through the saved
	 * state.
	 */
	volatile String lastBad7Html;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public void run() { if (timeCurrentView != null)
	{
		// Visibility follows blinkOn before it flips, so successive ticks alternate visible and
		// invisible; every caller that stops the timer also forces the view back to VISIBLE, so it
		// is never left hidden.
		timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
		blinkOn = ! blinkOn;
	} } });

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// The track info helpers (Radio83060TrackInfoCallback, Radio83060ShowInfoRunnable) call these while they fill the info dialog's fields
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
		// cancel(true) interrupts a running task, and the old task's onPostExecute checks
		// isCancelled, so a superseded run never refreshes the list.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both service references through this activity at run
		// time rather than receiving copies.
		cacheSyncTask.radio = this;
		cacheSyncTask.execute();
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() { return activityChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio83060_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	/**
	 * Builds the share text for an item. Title "Song", album "A" and performers "B" give "Song (A,
	 * B)". A web link appends " " plus the URI. With no title the URI is used alone, and with
	 * neither an empty text is returned.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String performers = audioItem.artist;
				// The item's year field supplies the third part inside the parentheses; the parts
				// present are joined with ", " in the order album, performers, year, so only
				// performers "B" and year "Y" give "Song (B, Y)".
				String shoutcast = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasPerformers = (performers != null && performers.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				text = title;

				if (hasAlbum || hasPerformers || hasShoutcast)
				{
					text = title + " (";

					if (hasAlbum)
					{
						text += album;

						if (hasPerformers)
							text += ", " + performers;

						if (hasShoutcast)
							text += ", " + shoutcast;
					}
					else if (hasPerformers)
					{
						text += performers;

						if (hasShoutcast)
							text += ", " + shoutcast;
					}
					else if (hasShoutcast)
					{
						text += shoutcast;
					}

					text += ")";
				}

				// Only a titled item gets its URI appended here; an untitled item uses the URI as
				// the whole text in the else branch below.
				if (audioItem.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		// The text is wrapped in the listening_to string only when non-empty; an empty result
		// stays empty so the share handlers can detect it and fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is shown as an action it is forced onto the toolbar with the share icon;
		// otherwise the item is taken out of the menu entirely.
		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Keeping a reference lets
		// startRefreshProgress and stopRefreshProgress expand and collapse its action view later,
		// and a progress request made before the menu existed is honoured here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The repeat choices count as handled only when a playlist exists; without one they
			// fall through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The shuffle cases leave handled false, so after changing the mode the item is still
			// passed to super.onOptionsItemSelected and its result is returned.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// The share text is chosen in order: the service's now-playing text and the
				// current item's URI while the service is active, then this playlist's current
				// item, and finally the station name. For example an inactive service, no playlist
				// and station "X" give the listening_to text for "X".
				String text = "";

				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();

					// A now-playing text equal to the no_track string is skipped, so the share
					// never reads as listening to a placeholder.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text += getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;

			// The scroll position is saved before the playlist is expanded again, because the
			// refreshed playlist will be shown and scrolled back to the stored "listIndex".
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (! handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Starts setting a track as a ringtone, notification or alarm sound once external storage may
	 * be written. With the permission already held it runs at once and clears the pending values;
	 * otherwise it asks, showing a rationale dialog first when Android recommends one, and
	 * onRequestPermissionsResult resumes the work using the type as request code.
	 */
	private void trySetAs(int type, int index)
	{
		pendingPermissionType = type;
		pendingItemIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
									// The request code is the pending type, which is 1, 2 or 3,
									// matching the cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio83060.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Types 1 to 3 map to RingtoneManager's ringtone, notification and alarm types; any
			// other type does nothing but still clears the pending values.
			switch (type)
			{
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the set-as types from trySetAs; the stored pendingItemIndex
		// names the track, because the result callback carries no position.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared after every result, including denied ones and codes
		// handed to the superclass, so a later grant never acts on a stale request.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager to load the saved playlist JSON, passing maxAgeMillis as the maximum age.
	 * onCreate passes 86400000 ms, which is 24 hours, or 0 when an info dialog or lookup is being
	 * restored. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the
	 * receiver calls expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.action.LOAD", null, this, Radio83060_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83060_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to build the playlist from the resource arrays named in the intent and to
	 * save it afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives in PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83060_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio83060/radio_playlist_416339_432666_83060";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The template carries path, shuffle mode, repeat OFF and owner class, but not the track
		// arrays that onCreate's direct path passes to fromResources; those go to the manager as
		// resource ids in the extras below.
		Playlist playlist = expander.build();
		// The playlist reaches the manager through its static current-playlist slot, not through
		// the intent, so this must happen before startService.
		Radio83060_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83060_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83060_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83060_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83060_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83060_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Hands this activity's playlist to the manager through the same static slot, then requests a
	 * save to the JSON file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.action.SAVE", null, this, Radio83060_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83060_playlist.json");
		Radio83060_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the current playlist and starts any playback the launching intent asked for. The
	 * adapter is created once and afterwards only swapped to the new playlist; each call also
	 * restarts the cache sync so the rows show up-to-date cache state.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83060));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		updateCacheState();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" is written by savePosition as the first completely visible row,
			// defaulting to 0, so the list reopens where the user left it.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// paused on a different playlist. Paused on this same playlist, nothing restarts;
				// autoPlayTrack is cleared either way so it plays at most once.
				if (audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request this returns before playFirstPending is touched; both
				// requests are cleared only once a service is available to act on them.
				if (! playFirstPending)
					return;

				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist)
					playTrack(0);
			}

			playFirstPending = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio83060_activity_title);
		// The stub is replaced by the radio_controls layout; with View.NO_ID as inflated id the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean preserveState = false;
		// State is read back here rather than in onRestoreInstanceState. preserveState marks a
		// lookup that was in progress, which makes the playlist load below pass a max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			preserveState = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
		}

		Intent intent = getIntent();
		// The intent's autoplay request is honoured only on a fresh start, so a rotation does not
		// replay the track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and
		// anything else is built directly from the resource arrays and shown at once.
		if (! Radio83060_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio83060_track_types, R.array.Radio83060_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				startPlaylistLoad((!showingTrackInfo && !preserveState) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83060/radio_playlist_416339_432666_83060";
				expander = expander.fromResources(this, R.array.Radio83060_track_files, R.array.Radio83060_track_titles, R.array.Radio83060_track_descriptions, R.array.Radio83060_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist; on a fresh start
			// the refresh flags are worked out here, and the progress is shown if an expansion is
			// underway.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio83060_track_types, R.array.Radio83060_track_files);

			if (Radio83060_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarColor take the toolbar theme's text colour until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The info dialog's scroll offset is read from the live view at save time, so reopening after
	 * rotation lands at the same place; onCreate reads every key written here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Each start refreshes the player type from preferences, binds the player and cache services
	 * unless already bound or requested, and registers the three receivers, which onStop
	 * unregisters and nulls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			// Binds with the START action and a player type of 3; the same value 3 is given to the
			// service wherever this activity starts playback.
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (! cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Brings the controls up to date when the service is still bound from before; otherwise
		// onServiceConnected does it when the connection arrives.
		updatePlaybackUi();
	}

	/**
	 * A toolbar colour of -1 means none was found, so the control strip keeps its background and
	 * only the theme colour is passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(themeColor);
	}

	/**
	 * A themeColor of -1 asks for the toolbar theme's text colour; when the theme attribute is
	 * missing (resource id 0) the previous colour, initially 0xdfffffff, is kept. The SRC_IN
	 * filters paint each icon's shape in that one colour. tintColor is derived from the theme
	 * accent.
	 */
	private void applyToolbarColor(int themeColor)
	{
		if (themeColor == -1)
		{
			// Use theme-based ActionBar title color
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				this.themeColor = themeColor;
			}
		}
		else
		{
			this.themeColor = themeColor;
		}

		tintColor = this.themeColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.themeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.themeColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.themeColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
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

		// Saves the list position and the playlist's playback state and index so they survive the
		// activity being stopped or killed.
		savePosition();
		configChanging = false;
	}

	/**
	 * After a restart the saved status tells what to do: EXPANDED re-expands from resources, SAVED
	 * reloads the file with a one-day max age, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus playlistStatus = Radio83060_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist file is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && ! Radio83060_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested, because bindService was called either way;
		// both flags are cleared so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = bindRequested = false;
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

		// Dropped views are looked up again on demand by setTrackTitle and the STATE_CHANGED
		// and POSITION_CHANGED handlers.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action and drops any pending progress request, since the menu may
		// be rebuilt before the next start.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running lookup so it cannot open the info dialog on a destroyed activity; the
		// blink timer is stopped so its handler no longer toggles a dead view.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dialog 2 shows the track info, filled by onPrepareDialog from the trackInfo fields; dialog 3
	 * is the progress shown while a lookup runs. Both close handlers of dialog 2 clear
	 * showingTrackInfo, so a later save does not restore it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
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
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener
						(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										// Cancelling the progress dialog cancels the lookup and
										// removes dialog 3, so the next request creates a fresh
										// one; onPrepareDialog still runs on each showDialog.
										if (trackInfoTask != null)
										{
											trackInfoTask.cancel(true);
											trackInfoTask = null;
											pendingTrackInfoItem = null;
											removeDialog(3);
										}
									}
								}
						);

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each info section (artist, album, year, stream details, description) shows its heading,
		// divider and text only when its field is non-empty; the title falls back to
		// track_has_no_title.
		if (id == 2)
		{
			if (! showingTrackInfo || trackInfoView == null)
				return;

			View headingView, lineView;
			TextView textView;

			TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (view != null)
				view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the newly set description has been
						// laid out; scrolling earlier could be clamped to the old content height.
						scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem trackInfoItem = pendingTrackInfoItem;

			if (trackInfoItem != null)
			{
				TrackInfoCallback listener = new Radio83060TrackInfoCallback(this, trackInfoItem);

				if (trackInfoItem.type.isLiveStream())
				{
					if (isNewHtml(trackInfoItem.uri))
					{
						pendingTrackInfoItem = trackInfoItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83060AudioLoadListener(this, trackInfoItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ trackInfoItem.uri });
					}
					else
					{
						// A stream already known to return nothing skips the network task and
						// shows the dialog with empty info straight away.
						showTrackInfo(trackInfoItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = trackInfoItem;

					if (trackInfoItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String uri = trackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "music" and
							// URI "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI
							// as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{ fd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the lookup state is cleared and the
							// show-info runnable is posted, so the progress dialog is not left
							// hanging.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Radio83060ShowInfoRunnable(this, trackInfoItem));
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{ trackInfoItem.uri });
					}
				}
			}
			else
			{
				// The dialog removal and the toast are posted rather than run from inside
				// onPrepareDialog.
				if (handler != null)
					handler.post(new Radio83060ErrorRunnable(this));
			}
		}
	}

	private boolean isNewHtml(String url)
	{
		// True for any non-null URL other than the one stored in lastBad7Html; a null URL is never
		// new, so a live item without a URI goes straight to the empty display.
		return (url != null && ! url.equals(lastBad7Html));
	}

	/**
	 * Finishes a lookup: the task and pending item are cleared at once, and the dialog switch is
	 * posted to the handler, because the callbacks may arrive from a task rather than from the UI
	 * thread at a point where dialogs can be changed.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() { @Override public void run() {
				removeDialog(3);

				String shoutcast;

				// trackInfo is compared by reference with TrackInfo2.empty(). With info, the title
				// gets a blank line and the song title appended when one exists, and the stream
				// block lists status, current and unique listeners, peak, maximum and bitrate, one
				// per line.
				if (trackInfo != null && trackInfo != TrackInfo2.empty())
				{
					String newLine = System.getProperty("line.separator");
					trackInfoTitle = trackInfo.getSongTitle().length() > 0? trackInfoItem.title + newLine + newLine + trackInfo.getSongTitle() : trackInfoItem.title;
					shoutcast = getString((trackInfo.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				else
				{
					trackInfoTitle = trackInfoItem.title;
					shoutcast = "";
				}

				trackInfoShoutcast = shoutcast;
				// Artist, album and year are blanked here, so onPrepareDialog hides those sections
				// for every lookup that ends through this method.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = trackInfoItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				String streamUrl = trackInfoItem.uri;
				// A live stream that yielded no info is remembered, so asking about the same
				// stream again shows the empty dialog without a new request.
				if (isNewHtml(streamUrl) && trackInfoItem.type.isLiveStream()
						&& (trackInfo == null || trackInfo == TrackInfo2.empty()))
					lastBad7Html = streamUrl;
			} });
	}

	/**
	 * Selects the track in the local playlist, then, if the service is bound, hands it the
	 * playlist and sends the play action with the index. Nothing starts when the adapter has no
	 * item at that index or no service is bound yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			audioItem = adapter.getItem(index);

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Clearing trackTitleView makes updatePlaybackUi set the title from the service
				// again, since it only writes the title when that view is null.
				trackTitleView = null;
				if (! serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item's group id encodes the action and its item id the playlist position;
	 * onContextItemSelected decodes both. The ringtone entry also requires a telephony-capable
	 * device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids select the action: 1 to 3 set ringtone, notification or alarm sound, 4 shares, 6
	 * shows track info, 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and
	 * 15 play, 16 pauses, 17 stops, 18 resets the play count, 19 deletes the cached file. An item
	 * id of -1 carries no position and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 1:
				// The system write-settings permission is checked first; trySetAs then deals with
				// the storage permission, so a set-as request may pass through two permission
				// steps.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						trySetAs(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				return true;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						trySetAs(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				return true;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						trySetAs(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				return true;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);

							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingTrackInfoItem to start the lookup; with no item it posts an error
						// instead.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						// Separate IdGenerator request codes keep the autoplay and playlist-load
						// PendingIntents distinct, since PendingIntents with the same request code
						// and an equal intent would be treated as one.
						int requestCode = IdGenerator.next();
						Intent androidIntent;

						Playlist list = playlist;
						String title = audioItem.title;

						androidIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
						androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
						androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						if (list != null)
							androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", list.id);
						androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83060_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty())
							androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
						Intent loadIntent = Radio83060_PlaylistManager.createLoadIntent(this, "Radio83060_playlist.json");
						androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, androidIntent, 0);

						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// The bound cache service downloads directly and fires
								// pendingIntent afterwards for autoplay; without a binding the
								// same request is sent as a DOWNLOAD intent carrying the AUTOPLAY
								// extras.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							// break, unlike the returns, continues to the shared analytics calls
							// after the switch before returning true.
							break;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri);
						else
						{
							Intent androidIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							androidIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
							startService(androidIntent);
						}
						return true;
					}
				}
				return true;
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15:

				playTrack(position);
				break;
			case 16:
				// Pause and stop only act on the service's current track of this same playlist; on
				// any other row they are ignored but still reported as handled.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean success = false;
					// For the track now playing, playback is stopped before its play count is set
					// to 0; for any other track only the count is reset, which needs the cache
					// service. The list is redrawn only after a change.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(position), 0);
						}
						success = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setCount(playlist.getUri(position), 0);
							success = true;
						}
					}

					if (success)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.delete(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Stores the first completely visible row (-1, for an empty or unlaid list, becomes 0) and,
	 * when a playlist exists, its playback state name and current index. commit writes
	 * synchronously, so the values are on disk before the activity stops.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int from = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (from == -1)
				from = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", from);

					if (playlist != null)
					{
						String playerState = playlist.playbackState.name();
						prefsEditor.putString("playerState", playerState);

						int trackIndex = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", trackIndex);
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file, unlike getPreferences, is shared with any code that opens the same
	 * name; the shuffle and repeat modes are kept there.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant would make valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Repeat mode for a freshly loaded playlist: the stored value, or OFF when none was stored.
	 */
	private Playlist.RepeatMode getRepeatModeForLoad()
	{
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be the same
	 * object, and persists it so getShuffleMode returns it even with no playlist loaded. A
	 * non-empty description is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null)
		{
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
				playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showMessage(description);
	}

	/**
	 * The service receives the repeat mode through its setter and the local playlist directly; the
	 * stored value is what getRepeatModeForLoad applies to the next loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showMessage(description);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result
	 * stays true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult checks the grant again on return and resumes the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex)
	{
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageWriteSettingsIntent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
								startActivityForResult(manageWriteSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog runs cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen. If the permission now holds and a request is
		// pending, trySetAs continues with the storage permission; otherwise the request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
				{
					trySetAs(pendingPermissionType, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Realigns the loaded playlist's position with the track the service is playing
	private void realignPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				// A different playlist object that still matches keeps the service's playing
				// position: the service playlist's index is trusted only if that entry is the
				// service's current item, otherwise the loaded list is searched for the item, then
				// for its URI.
				if (servicePlaylist != loadedPlaylist)
				{
					if (! servicePlaylist.matches(loadedPlaylist))
						return;

					int playlistPlayingIndex = servicePlaylist.getCurrentIndex();
					if (playlistPlayingIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(playlistPlayingIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							playlistPlayingIndex = loadedPlaylist.indexOf(audioItem);
							if (playlistPlayingIndex == -1)
								playlistPlayingIndex = loadedPlaylist.indexOfUri(audioItem.uri);
						}
						else
							playlistPlayingIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(playlistPlayingIndex))
						loadedPlaylist.setCurrentIndex(playlistPlayingIndex);
				}

				loadedPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service has no playlist, already holds this object, or holds a
			// matching one; a non-matching service playlist returns early above and is left
			// untouched.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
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
	 * Turns the manager's broadcasts into the activity's playlist. LOADED and EXPANDED adopt the
	 * manager's current playlist with the stored repeat mode and current shuffle mode, realign it
	 * with the service and show it; NOT_LOADED falls back to expanding; an ERROR_EXPANDING status
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistChanged = false;

			if ("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null)
				{
					// Decided against the previous playlist before it is replaced: the service
					// gets the new one if it had none or was playing the old one. This is only
					// true when audioService is non-null, which the setPlaylist call below relies
					// on.
					playlistChanged = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				}

				// A loaded playlist starts with the stored repeat mode (OFF when none is stored)
				// and takes the current shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio83060_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					realignPlaylist(playlist);

					updatePlaylistView();
					// The loaded playlist is saved straight back to the file; an expanded playlist
					// is not saved here, because expandPlaylist already asked the manager to save
					// after expanding.
					savePlaylistFile();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// If the service is paused on this playlist the elapsed time starts blinking
					// at once, without waiting for a state broadcast.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}

				return;
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null)
				{
					playlistChanged = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio83060_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					realignPlaylist(playlist);

					updatePlaylistView();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback never changes these controls.
			if (! isPlayingThisPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:

						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						// On stop the seek bar and time reset to 0:00, blinking stops with the
						// time left visible, and a real track title is blanked; a title that is
						// already the no_track text is left alone.
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();

						break;

					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:

						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
				}

				// After any state change the rows are redrawn and the cache sync rerun, so each
				// row's playing, paused or stopped state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is null at first and after onStop, so it is looked up here.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A real text that arrives after
				// playback stopped, while the status shows something other than no_track, is
				// blanked, so a stopped player shows no stale title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles the cache service's entry for each playlist track with the files on storage and,
	 * when a player is bound, with its playback state, then redraws the list if anything changed.
	 * The loop stops early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio83060 radio;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// The fields are read once on the background thread; the playlist and service
			// references are therefore those current when the task starts.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			AudioCacheService audioCacheService = radio.audioCacheService;
			boolean result = false;

			if (playlist == null || audioCacheService == null)
			{
				if (radio.playlist != null)
				{
					AudioCacheService service = radio.audioCacheService;
				}
			}
			else
			{
				// When external storage is not mounted, no file is checked, so every cached entry is
				// treated as missing and unflagged.
				boolean okOnMobile = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// Queued downloads are started only when the network is reported available.
				boolean okOnData = NetworkState.isAvailable();

				String uri;
				AudioItem fromAudioItem;
				boolean playlistPlaying;
				boolean playingThisTrack;
				boolean updateDb;
				CacheItem cacheItem;
				File file;
				boolean exists;
				int length;
				boolean changed = false;

				if (audioService != null)
				{
					playlistPlaying = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, each item is compared with
					// AudioItem.empty() instead; playingThisTrack only counts together with
					// playlistPlaying, which is then false.
					fromAudioItem = (playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					length = playlist.size();
					for (int i = 0; i < length && ! isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;
							playingThisTrack = audioItem.isSameAs(fromAudioItem);
							updateDb = false;

							if (audioCacheService.contains(uri))
							{
								cacheItem = audioCacheService.getItem(uri);

								// An entry flagged cached whose file is missing loses the flag. An
								// unflagged entry in state DOWNLOADED is flagged again if its file
								// exists, or reset to NONE if not.
								if (cacheItem.cached)
								{
									exists = false;
									if (okOnMobile)
									{
										file = null;
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											exists = file.exists();
										}
									}

									if (!exists)
									{
										audioCacheService.setDownloaded(uri, false);
										updateDb = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										exists = false;
										if (okOnMobile)
										{
											file = null;
											if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												file = new File(audioCacheService.getFilePath(cacheItem.fileName));
												exists = file.exists();
											}
										}

										if (exists)
											audioCacheService.setDownloaded(uri, true);
										else
											audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										updateDb = true;
									}
								}

								if (okOnData && cacheItem.state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.uri);
								}
								else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									if (!playlistPlaying || !playingThisTrack)
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updateDb = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused; any other service state leaves its
							// entry as it was.
							if (playlistPlaying && playingThisTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									updateDb = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updateDb = true;
								}
							}

							if (updateDb)
								changed = true;
						}
					}
				}
				else
				{
					length = playlist.size();
					for (int i = 0; i < length && ! isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;

							if (audioCacheService.contains(uri))
							{
								cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									exists = false;
									if (okOnMobile)
									{
										file = null;
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											exists = file.exists();
										}
									}

									if (!exists)
									{
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										exists = false;
										if (okOnMobile)
										{
											file = null;
											if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												file = new File(audioCacheService.getFilePath(cacheItem.fileName));
												exists = file.exists();
											}
										}

										if (exists)
											audioCacheService.setDownloaded(uri, true);
										else
											audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}

				result = changed;
			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// The list is redrawn only when a change was made and the task was not cancelled, so a
			// task replaced by updateCacheState never redraws.
			boolean result = ((Boolean) object).booleanValue();

			if (! isCancelled() && result)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * On connection the activity takes the service from the binder, refreshes the controls and
	 * settles which playlist object both share. A service with no tracks receives this playlist; a
	 * service already holding a matching playlist keeps it, and the activity and adapter switch to
	 * that object so both see one index and state.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null)
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					if (blinkTimer != null)
						blinkTimer.start();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// As in updatePlaylistView, the requested track plays only when the service is
				// stopped, or paused on a different playlist.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					// A pending play-first request starts track 0 without the stopped-or-paused
					// check applied to autoPlayTrack.
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The shared "audio_cache.dat" entries are merged in before this activity's own cache
			// file is selected; the sync then runs so the rows show the merged state.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio83060_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
			cacheSession = null;
		}
	};

	/**
	 * Requires mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream, and a ringtone also requires telephony. The item, playlist folder and
	 * RingtoneManager type go to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int itemIndex, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used by startSetRingtone to labels; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		int labelId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelId);
	}

	/**
	 * One Toast is created on first use and reused, its text replaced for each message; null or
	 * empty messages show nothing.
	 */
	private void showMessage(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText keeps the last title so it survives recreation and can be compared with the
	 * no_track text by the broadcast handlers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Updates the seek bar and elapsed time from the service and posts itself again after 1000 ms
	 * while the service is playing; once playback stops the chain ends. A position of -1 shows
	 * 0:00.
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
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					// Without a seek bar the chain continues on timeCurrentView, which setTimeText
					// has just looked up.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as available; only PHONE_TYPE_NONE rules the device
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * If the menu has not been built yet the request is remembered and onCreateOptionsMenu expands
	 * the refresh item's action view later.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem == null)
			startProgressWhenReady = true;
		else
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. The title is set only when trackTitleView is
	 * null, which is the case on first use, after onStop or after playTrack. Any queued updater is
	 * removed before a new one is posted, so repeated calls keep a single once-a-second chain.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.isActive())
				{
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying() && timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
				else
					setTimeText("0:00");

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while this playlist is playing, and exactly one of play and
		// pause is visible.
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play always hands the service this playlist and resumes at its current
						// index, or 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// While the service plays this playlist, previous and next go to the service;
					// otherwise only the local playlist's position moves and the rows are redrawn.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Toggles from the effective mode returned by getShuffleMode, and announces
					// the new mode in a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// With no playlist the cycle starts from OFF, so the first press selects
					// repeating the current song.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					// set value on off->single, single->all, and all->off
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;

				default:
					break;
			}
		}
	}
}
