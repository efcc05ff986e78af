/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending action intents to a bound AudioService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio89274_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver; each new list then goes through adoptPlaylist and refreshList to the
 * service and the adapter. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so service callbacks and broadcasts arrive only between
 * those two calls. A CacheSyncTask reconciles each track's cache state with the files on disk and
 * with the service's playback state. Context menu entries start track-info lookups, ringtone
 * setting behind two permission checks, caching and sharing.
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
 * The adapter calls back through ItemClickListener (onItemClick) and ContextMenuListener
 * (onCreateItemContextMenu), and the inflated play, pause and stop buttons send their clicks to
 * onClick.
 */
public class Radio89274 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Index of the current station, used for the share text.
	@SuppressWarnings("WeakerAccess")
	int stationIndex = -1;

	// Icons and other images.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Obtained in onCreate; all three receivers are registered and unregistered through it, so
	 * they only hear broadcasts sent through this process's LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only between onStart and onStop; onStart registers a receiver only while its field
	 * is null, which prevents registering the same kind twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, and
	 * updateNowPlaying fetches the service's now-playing text only while it is null, so clearing
	 * it forces the title to be refreshed.
	 */
	private TextView trackTitleView;
	/**
	 * Stays 0 until onToolbarSwatchReady receives a background other than -1, which is also
	 * painted onto the music controls layout.
	 */
	private int toolbarColor;					// General toolbar color.
	private int textColor = -536870913;		// Text color over background color.
	private int accentColor = -536870913;		// Accent color.
	/**
	 * Flipped on every blink tick; the following tick shows the time view when it is true and
	 * hides it when false.
	 */
	private boolean blinkVisible = false;		// For blinking while paused.
	/**
	 * Found lazily by setTimeText; resetBlink, the blink runnable and updateNowPlaying act on it
	 * only after that first lookup.
	 */
	private TextView timeCurrentView;

	// The current playlist.
	private Playlist currentPlaylist;

	// Synchronizing with the cache.
	private CacheSession cacheSession;
	/**
	 * Holds bindService's return value from onStart and is set again when the connection arrives;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one task is tracked: updateCacheState cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Player preference.
	private PlayerType playerType = PlayerType.STREAM;

	// A Toast so that we don't display more than one at a time.
	private Toast toast = null;

	// Seek bar and player state.
	private SeekBar seekBar;
	/**
	 * URI of a live stream whose last lookup produced no info. isNewHtml compares against it, so
	 * onPrepareDialog shows empty info at once instead of fetching that stream again. Declared
	 * volatile so a write on one thread is seen by reads on another; it is saved and restored
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// The service that actually handles playback.
	private String statusText;					// Status to display.
	/**
	 * Set when the connection arrives and cleared by onStop or a disconnect.
	 */
	private boolean audioServiceBound = false;
	/**
	 * True from the bindService call (onStart or playTrack) until onStop; onStart checks both
	 * flags so no second bind starts while one is pending.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; callers test it
	 * for null before sending intents to it.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared on disconnect and in onStop. While it is
	 * null, cache actions start AudioCacheService with DOWNLOAD or DELETE intents instead of
	 * calling it.
	 */
	private AudioCacheService audioCacheService;

	// Does this activity use the Set Ringtone service?
	private boolean canSetRingtone = false;

	// Does this activity use the Set Notification service?
	private boolean canSetNotification = false;

	// Does this activity use the Set Alarm service?
	private boolean canSetAlarm = false;

	// Can this activity share?
	private boolean canShare = true;

	// Is this activity being destroyed and recreated?
	private boolean retainingInstance;

	// Do we need to auto-play this track after we bind to the audio service?
	private int autoPlayTrack = -1;

	// Show the Share/Send action?
	private boolean showShareAction = true;

	private static boolean enabled = true;

	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();


	/**
	 * Builds the share text for an item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". A remote item then gets a space and its URI appended. With an
	 * empty title, only the URI is used. With a null item, an empty string is returned.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				text = title;

				String artistInfo = item.artist;
				String albumInfo = item.album;
				String yearInfo = item.year;

				boolean addArtistInfo = ((artistInfo != null) && (artistInfo.length() > 0));
				boolean addAlbumInfo = ((albumInfo != null) && (albumInfo.length() > 0));
				boolean addYearInfo = ((yearInfo != null) && (yearInfo.length() > 0));

				if (addArtistInfo || addAlbumInfo || addYearInfo)
				{
					text += " (";

					if (addArtistInfo)
					{
						text += artistInfo;

						if (addAlbumInfo)
							text += ", " + albumInfo;

						if (addYearInfo)
							text += ", " + yearInfo;
					}
					else if (addAlbumInfo)
					{
						text += albumInfo;

						if (addYearInfo)
							text += ", " + yearInfo;
					}
					else if (addYearInfo)
					{
						text += yearInfo;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else
			{
				String filename = item.uri;

				if ((filename != null) && (filename.length() > 0))
					text = item.uri;
			}
		}

		// The result is wrapped in the listening_to format only when some text was found; an empty
		// result stays empty so callers can tell and fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		// A background of -1 means no swatch color; the foreground is still applied, and
		// applyColors itself treats -1 as "take the color from the toolbar theme".
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}

		applyColors(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies audio_main as the layout; onCreate looks up music_controls, the buttons and the
		// recycler inside it.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio89274_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the banner into contentAdLayout again once the base class signals the delayed ad
		// load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityChecker.isReachable(this, "material");
	}

	/**
	 * Order matters: views are found and the recycler set up before the playlist is built, because
	 * refreshList needs the recycler, and binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio89274_activity_title);

		// music_controls is a ViewStub only until it has been inflated. setInflatedId(View.NO_ID)
		// lets the inflated radio_controls root keep its own id, and a null inflate result hides
		// the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already held and, when present, routes its clicks
		// to onClick.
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

		// The recycler is used without null checks in playTrack, the context menu and the
		// receivers, so the layout must contain it. setHasFixedSize(true) lets RecyclerView skip
		// resizing itself when the adapter's contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station chosen yet; the default index is later used for the share text when
		// an item yields none.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean trackInfoPending;

		// On recreation, the lookup counts as pending if the info dialog was showing or an item
		// was still being fetched. That flag decides the maximum age handed to loadPlaylistFile
		// below.
		if (bundle != null)
		{
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");

			// Shows the saved status text again at once, before the service connects and sends a
			// fresh one.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start; when a bundle exists the activity is being
		// recreated and the request from the original intent is not repeated.
		if (intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared so neither refreshList nor the service connection plays track 0 on their own.
		playFirstOnStart = false;

		// When the manager is idle, the flag is worked out now: an expandable list is loaded from
		// its saved file through the manager, and a plain list is built at once from the resource
		// arrays. When the manager is busy, the list arrives later in a PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast.
		if (!Radio89274_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio89274_track_types,
					R.array.Radio89274_track_files);

			if (playlistExpandable)
			{
				// Makes onCreateOptionsMenu keep the refresh item. 86,400,000 ms is 24 hours; 0 is
				// passed instead while the track info dialog or its lookup is pending.
				needRefreshAction = true;
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist straight from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same path, source, repeat mode and owner class name, so
				// lists built either way carry the same settings.
				expander.path = "Radio89274/radio_playlist_416339_432666_89274";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio89274_track_files,
						R.array.Radio89274_track_titles,
						R.array.Radio89274_track_descriptions,
						R.array.Radio89274_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				// Repeat is OFF for a list built from resources, whereas lists arriving by
				// broadcast take the stored REPEAT_MODE through getRepeatModeForLoad.
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				currentPlaylist = resourceExpander.build();
				// In onCreate audioService is still null, because it is only assigned in
				// onServiceConnected, so refreshList only fills the adapter here; any autoplay is
				// done by the service connection.
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are worked out from the resources; on recreation the
			// values restored from the bundle are kept.
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio89274_track_types, R.array.Radio89274_track_files);

			// Shows the refresh progress while an expansion is still running; the
			// PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status ends it.
			if (Radio89274_PlaylistManager.isExpanding(this))
				beginRefresh();
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies a
		// foreground.
		applyColors(-1);
	}

	// Show the track info for the item.
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The task and the pending item are cleared at once, and the UI work is posted to the
		// handler created with the activity, so the method can be called from a background
		// callback.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Remove the progress dialog entirely instead of dismissing it.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					updateTrackInfo(item, trackInfo);
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// returns early without it; the scroll offset is reset so new info starts at
					// the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that produced no info is remembered, so the next request for
					// the same URI skips the fetch. Emptiness is checked by comparing against the
					// TrackInfo2.empty() instance by reference.
					if (isNewHtml(item.uri) && item.type.isLiveStream()
							&& (trackInfo == null || trackInfo == TrackInfo2.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// Update the shuffle mode.
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The activity's list and the service's list may be different objects, so both are
		// updated; the name stored under PLAYLIST_MODE is what getShuffleMode returns afterwards.
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;

		Playlist serviceList = null;

		if (audioService != null)
			serviceList = audioService.getPlaylist();

		if (serviceList != null)
			serviceList.shuffleMode = mode;

		SharedPreferences settings = getPlaylistPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so a getShuffleMode call that follows sees the
				// new value.
				editor.commit();
			}
		}

		// The options menu passes null, so changing the mode from there shows no toast.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	// Set repeat mode.
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service takes the mode through its own setter while the activity's list gets the
		// field directly; REPEAT_MODE is read by getRepeatModeForLoad for the next list that is
		// loaded or expanded.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;

		SharedPreferences settings = getPlaylistPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	// Used when we're moving from a playlist to a service.
	private void adoptPlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.isLoggingEnabled();

				// The position is only carried over when the service holds another list object
				// than newPlaylist (which the caller has just made current). Even then, the
				// service's list must be the same playlist as newPlaylist; otherwise the method
				// returns before handing the list to the service.
				if (serviceList != newPlaylist)
				{
					// Only take over the service's position if it has the same list.
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// Example: the service's list is at index 4, but the item there differs from
					// what the service is actually playing. The playing item is then looked up in
					// the new list, first as an item and then by URI; if neither matches, -1 fails
					// isValidIndex and the new list keeps its own index.
					int newIndex = serviceList.getCurrentIndex();    // What's playing on service?

					if ((newIndex == -1) ||
							(!AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);

							if (newIndex == -1)
							{
								// Couldn't match the item... try the URI.
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// Propagate playback state to the new list even before starting playback.
				newPlaylist.playbackState = audioService.getState();
			}

			// Handed over only after the index and playback state have been copied, so the service
			// starts from the matching position.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Show a Toast, reusing the same one so that only one is visible.
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// Created once with empty text and reused, so a new message replaces the one already
			// showing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Apply the specified accent color.
	private void applyColors(int foregroundColor)
	{
		// If the color passed is -1, derive the text color from the theme.
		// Otherwise, we'll use the one passed in.
		if (foregroundColor == -1)
		{
			// A theme id of 0 means the toolbar theme attribute was not found, and textColor then
			// keeps its previous value.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			textColor = foregroundColor;
		}

		accentColor = textColor;

		// The theme is looked up again because the first lookup only happens when -1 is passed,
		// and the accent needs it in both cases.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			// The accent color must be based on the resulting text color, not the text color that was passed in.
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
		// color; the title and time texts get the same color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	// Called by the context menu to set the item as a ringtone.
	private void setRingtone(int trackIndex, int ringer)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Get info about the context menu item.
			AudioItem item = null;

			if (currentPlaylist != null)
			{
				if (currentPlaylist.isValidIndex(trackIndex))
					item = currentPlaylist.getItem(trackIndex);

				if (item != null)
				{
					// Live streams can't be used.
					if (item.type.isLiveStream())
					{
						// ringer is one of the three RingtoneManager types here, so
						// getRingtoneTypeName does not throw.
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringer));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need a phone.
					if (!hasPhone() && (ringer == 1))
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// Ask the service to do the work.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringer);
					startService(intent);
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// No external storage, so we can't set this as a ringtone.
		String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringer));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String timeText)
	{
		// Looked up once and cached; a missing view makes the call do nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void setTrackTitle(String title)
	{
		// Kept even when no view is found, so the text is saved in the bundle and the Stopped
		// handling can compare against it.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * ringtoneType is a RingtoneManager type, not the local kind 1–3. Any value other than
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Build the analytics event name in lower case.
	private static String analyticsEventName()
	{
		// Gives "radio_event".
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	// Start the service to expand the playlist and show the refresh progress.
	private void expandPlaylist()
	{
		// Now create a new playlist from resources.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio89274_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio89274/radio_playlist_416339_432666_89274";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The manager picks the playlist up from here, so set it before starting the service.
		Radio89274_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio89274_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio89274_track_titles);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio89274_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio89274_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89274_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress, or flags it to start when the options menu is created;
		// endRefresh stops it once the reply arrives.
		beginRefresh();
	}

	private void refreshList()
	{
		// Before the view exists nothing can be shown, so the call is dropped.
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					currentPlaylist, R.layout.audio_list_row_radio89274));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		// Every list change also starts a new cache sync so the rows show current cache states.
		updateCacheState();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			// listIndex is written by savePositionState; 0 puts the list at the top when nothing
			// was saved.
			int listPosition = settings.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}

		if ((currentPlaylist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isTheSamePlaylist = currentPlaylist.isSameAs(servicePlaylist);

				// Example: the service is paused on this same list, so autoplay is skipped and the
				// pause is kept; paused on a different list, or stopped, the requested track
				// plays.
				if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist))
					playTrack(autoPlayTrack);

				// The request is used up whether or not a track was started, so it cannot fire
				// again on a later refresh.
				autoPlayTrack = -1;
			}
			else if (playFirstOnStart)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isTheSamePlaylist = currentPlaylist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isTheSamePlaylist))
					playTrack(0);

			}

			// Cleared only when both a playlist and the service exist, so a request made before
			// the service connects is kept for onServiceConnected.
			playFirstOnStart = false;
		}
	}

	// Return the playlist preferences.
	private SharedPreferences getPlaylistPrefs()
	{
		// A named preferences file, separate from the activity-private one in which getPreferences
		// keeps listIndex, playerState and currentTrack.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}

	// Return the playlist shuffle mode.
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins; valueOf throws IllegalArgumentException for a name that is not a
		// ShuffleMode constant.
		String storedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// Without a stored mode it falls back to the activity's list, then to the service, and
		// returns null when neither exists.
		if (mode == null)
		{
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
		}

		return mode;
	}

	// Save the list position and player state.
	private void savePositionState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Playback state and current index are written only when a list exists;
					// listIndex is always written.
					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds a list that isSameAs the one shown; it
		// gates updateNowPlaying, AudioServiceReceiver and the prev and next buttons.
		return (audioService != null) && (currentPlaylist != null) &&
				(currentPlaylist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// From API 23 the user must grant write-settings access separately; earlier versions
		// always return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void resetBlink()
	{
		// Stops the blink and makes the time visible again, so it is not left hidden halfway
		// through a blink; both the timer and the cached view must exist.
		if ((blinkTimer != null) && (timeCurrentView != null))
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing and while the service holds this list; in every other
		// case play shows.
		if (playing && isPlayingPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);

		}
	}

	// Does the cached file for this URI exist?
	private boolean isCachedFile(String uri)
	{
		AudioCacheService cache = audioCacheService;
		if (cache != null)
		{
			// The given string is turned into a file path by the cache service; false is returned
			// when the cache service is unbound or the string is null or empty.
			if ((uri != null) && (uri.length() > 0))
			{
				String fileName = cache.getFilePath(uri);

				File file = new File(fileName);

				return file.exists();
			}
		}

		return false;
	}

	/**
	 * True from the moment the info dialog is shown until OK or cancel; saved in the bundle so a
	 * recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Filled by updateTrackInfo, read by onPrepareDialog to fill the dialog's views, and saved and
	 * restored through the bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Saved from the live ScrollView in onSaveInstanceState and applied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; a non-null value in a restored bundle means the lookup
	 * was still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Decides whether the list goes through the playlist manager: onStop saves it, onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnStart;

	private boolean isNewHtml(String html)
	{
		// A null URI is never new. Example: when lastBadHtml holds "x", "x" gives false and "y"
		// gives true.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	// The track info helpers (Radio89274TrackInfoCallback, Radio89274ShowInfoRunnable) call these while they fill the info dialog's fields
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

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		// cancel(true) may interrupt the running thread; the loops also stop at the next
		// isCancelled() check.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	private void requestWriteSettings(final int ringtoneType, final int itemIndex)
	{
		// The pending type (local kind 1–3) and index survive the trip to the system settings
		// screen and are read again in onActivityResult.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings page for this package with
								// request code 50, which onActivityResult matches.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending request so nothing is set later.
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void requestSetRingtone(final int ringtoneType, final int itemIndex)
	{
		// ringtoneType is the local kind 1–3 and also serves as the permission request code, so
		// onRequestPermissionsResult maps 1, 2 and 3 back to the matching RingtoneManager type.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog requests the permission only after OK, using the pending type
			// as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(Radio89274.this,
														new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions
						(this,
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								ringtoneType);
			}

			// The pending fields stay set, because the permission result arrives later in
			// onRequestPermissionsResult.
			return;
		}

		// We already have the permission.
		switch (ringtoneType)
		{
			// Maps the local kind to RingtoneManager: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
			// 3 to TYPE_ALARM.
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Clear pending.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettings. When access was granted, the pending
		// request goes back through requestSetRingtone, which still has to check the storage
		// permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
					requestSetRingtone(pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called by the context menu when the user taps a menu item
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu uses the track index as the menu item id and the action as the
		// group id, so the id gives the position and the group selects the case.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 6:		// Track info
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);

						if (audioItem != null)
						{
							boolean shoutcast = audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							// Only records the item; showing the progress dialog makes
							// onPrepareDialog start the lookup.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 1:		// Ringtone
					if (canSetRingtone)
					{
						// Write-settings access is checked first and the storage permission
						// afterwards inside requestSetRingtone; the same order holds for
						// notification and alarm sounds.
						if (canWriteSettings())
							requestSetRingtone(1, position);
						else
							requestWriteSettings(1, position);
					}
					break;

				case 2:		// Notification sound
					if (canSetNotification)
					{
						if (canWriteSettings())
							requestSetRingtone(2, position);
						else
							requestWriteSettings(2, position);
					}
					break;

				case 3:		// Alarm sound
					if (canSetAlarm)
					{
						if (canWriteSettings())
							requestSetRingtone(3, position);
						else
							requestWriteSettings(3, position);
					}
					break;

				// Groups 14 and 15 both play the track at the position.
				case 14:	// Play
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:	// Pause
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							boolean sameAsService = currentPlaylist.isSameAs(audioService.getPlaylist());

							// Pause is sent only when the service holds this list and the position
							// is its current track; pausing another row does nothing.
							if (sameAsService && currentPlaylist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 17:	// Stop
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							boolean sameAsService = currentPlaylist.isSameAs(audioService.getPlaylist());

							if (sameAsService && currentPlaylist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 18:	// Cache
					if (audioService != null)
					{
						if (currentPlaylist != null)
						{
							boolean currentTrack = (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
									currentPlaylist.isCurrentIndex(position));

							// If we're caching the current track, stop it now.
							if (currentTrack)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
							}

							if (audioCacheService != null)
							{
								audioCacheService.setCount(currentPlaylist.getUri(position), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
							else if (currentTrack)
							{
								// Refresh after the stop.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 13:	// Cancel caching
					if ((currentPlaylist != null) && (audioCacheService != null))
					{
						// Needs a bound cache service; without one, cancelling does nothing.
						AudioItem cacheItem = currentPlaylist.getItem(position);
						if (cacheItem != null)
						{
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;

				case 12:	// Cache now
					if (currentPlaylist != null)
					{
						AudioItem itemToCacheNow = currentPlaylist.getItem(position);

						// Only downloadable items that are not live streams can be cached; others
						// are ignored silently.
						if ((itemToCacheNow != null) && (itemToCacheNow.isDownloadable()) &&
								(!itemToCacheNow.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(itemToCacheNow.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", itemToCacheNow.uri);
								cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 11:	// Cache and play later
					if (currentPlaylist != null)
					{
						AudioItem itemToCacheLater = currentPlaylist.getItem(position);

						if ((itemToCacheLater != null) && (itemToCacheLater.isDownloadable()) &&
								(!itemToCacheLater.type.isLiveStream()))
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// separate requests are not merged into one matching PendingIntent.
							int reqCode = IdGenerator.next();

							Playlist playlist = currentPlaylist;
							String title = itemToCacheLater.title;

							// Create the intent to start playing when the file becomes available.
							Intent launchIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this,
									AudioService.class);

							launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
							launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

							if (playlist != null)
								launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);

							launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio89274_PlaylistManager.getActionPrefix());

							if ((title != null) && (!title.isEmpty()))
								launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);

							// Create the intent to load the playlist back, if Android doesn't preserve it.
							Intent loadIntent = Radio89274_PlaylistManager.createLoadIntent(this, "Radio89274_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							launchIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							// Create the pending intent for the earlier intent.
							PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, launchIntent, 0);

							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									// The bound service gets the PendingIntent directly; otherwise
									// it travels as AUTOPLAY_INTENT in a DOWNLOAD intent with
									// AUTOPLAY true.
									audioCacheService.download(itemToCacheLater.uri, false, true,
											pendingIntent);
								}
								else
								{
									// Without a bound cache service, ask it through an intent.
									Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);

									cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", itemToCacheLater.uri);
									cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;

				case 19:	// Remove from cache
					if (currentPlaylist != null)
					{
						AudioItem cacheItem = currentPlaylist.getItem(position);
						if (cacheItem != null)
						{
							// A bound cache service deletes at once; otherwise a DELETE intent
							// with the item's URI is sent.
							if (audioCacheService != null)
							{
								audioCacheService.delete(cacheItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case 4:		// Share
					Intent intent = null;
					if (canShare)
					{
						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null)
							{
								String shareText = buildListeningText(audioItem);

								// An item with neither title nor URI gives empty text, so the
								// share falls back to the station's name.
								if (shareText.length() == 0)
								{
									String stationName = StationNames.getName(this, stationIndex);
									shareText = getString(R.string.listening_to, stationName);
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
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
							startActivity(intent);
					}
					break;

				default:
					// Groups not handled here, and items with id -1, go to the superclass.
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	// Called by the adapter to play an item.
	@Override
	public final void onItemClick(int itemIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (itemIndex < 0)
			return;

		playTrack(itemIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Called by the adapter to create the context menu.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for an invalid index or without a playlist; the track info entry needs
		// a real item, while ringtone, notification, alarm and share depend on their flags.
		if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(index)))
		{
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, index,
						0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry appears only on devices that have a phone, which matches the check
			// in setRingtone.
			if (canSetRingtone && hasPhone())
				menu.add(1, index,
						0, R.string.audio_context_menu_ringtone);

			if (canSetNotification)
				menu.add(2, index,
						0, R.string.audio_context_menu_notification_sound);

			if (canSetAlarm)
				menu.add(3, index,
						0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, index,
						0, R.string.audio_context_menu_share);
		}
	}

	// Play the specified track
	private void playTrack(int trackIndex)
	{
		// The activity's list moves to the track first; the adapter must have an item at that
		// index before anything is sent to the service.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);

		// Make sure the adapter has an item at this index.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (item != null)
		{
			// (Re-)assign the playlist to the service.
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// The play intent carries the index, so the service starts that exact track.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// The service will now notify us of important changes.
				trackTitleView = null;

				// AudioService service may have not finished binding.
				if (!audioServiceBound)
				{
					// Binding with the same play intent starts the connection, and
					// onServiceConnected refreshes the controls; if already bound, the controls
					// are refreshed at once.
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	private void beginRefresh()
	{
		// Before the options menu exists there is no refresh item, so the flag asks
		// onCreateOptionsMenu to start the progress later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void endRefresh()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		// Also clears the flag, so a menu created later does not start the progress again.
		startProgressWhenReady = false;
	}

	private void savePlaylistState()
	{
		// Save changed playlist.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.action.SAVE", null, this, Radio89274_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89274_playlist.json");

		// The manager picks the playlist up from here, so set it before starting the service.
		Radio89274_PlaylistManager.setLastPlaylist(currentPlaylist);

		startService(intent);
	}

	private void updateNowPlaying()
	{
		if (audioService != null)
		{
			// Nothing changes unless the service holds this list, so a different list playing does
			// not overwrite the title, time or buttons.
			if (isPlayingPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();

					// -1 means no known position and shows "0:00"; otherwise TimeFormatter turns
					// the position into text.
					if (currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
					{
						// Keep the time display updating while playing.
						if (timeCurrentView != null)
						{
							// Removing first keeps a single progress chain; progressUpdater runs
							// again every 1000 ms while playing.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void pauseBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Started by pauseBlink when the service pauses on this list, stopped by resetBlink and by
	 * onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself only while the service is playing, so a pause or stop ends the chain. It
	 * drives the seek bar when one was found, else only the time text.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				int currentPosition;

				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Repeat mode used for a newly loaded playlist.
	private Playlist.RepeatMode getRepeatModeForLoad()
	{
		String storedMode = getPlaylistPrefs().getString("REPEAT_MODE", null);
		// Without a stored mode a loaded list gets OFF; valueOf throws IllegalArgumentException
		// for a name that is not a RepeatMode constant.
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		// Play hands the shown list to the service and plays its current index, or 0 when there is
		// no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Assign the playlist to the service.
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop go to the service whichever list it is playing.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only while it plays this list; otherwise only
			// the list's own current index moves and the rows are redrawn.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// getShuffleMode can return null, and anything other than SEQUENTIAL, null included,
			// switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffle = getShuffleMode();

			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no
			// playlist the mode counts as OFF.
			switch (repeat)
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

				default:
					break;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and playback state are saved every time the activity loses the
		// foreground, so refreshList can restore them.
		savePositionState();
		retainingInstance = false;
	}

	/**
	 * Used with showDialog and removeDialog, and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both end showingTrackInfo, so the dialog is not
								// shown again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling stops the lookup and removes the dialog, so the next
								// request builds a new progress dialog and starts a new lookup.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	// Fill in the track info dialog, or start fetching the track info.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Android calls this on every showDialog, so the lookup below starts each time the
		// progress dialog appears.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// The dialog's views are filled only while the info is meant to be shown and the view
			// has been inflated.
			if (!showingTrackInfo || (trackInfoView == null))
				return;

			TextView alertText;
			View headingView, lineView;

			alertText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (alertText != null)
				alertText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			alertText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, shoutcast and description each show their heading, line and
			// text only when non-empty, and are all hidden otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (alertText != null)
				{
					alertText.setText(trackInfoArtist);
					alertText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (alertText != null)
					alertText.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			alertText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (alertText != null)
				{
					alertText.setText(trackInfoAlbum);
					alertText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (alertText != null)
					alertText.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			alertText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (alertText != null)
				{
					alertText.setText(trackInfoYear);
					alertText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (alertText != null)
					alertText.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			alertText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (alertText != null)
				{
					alertText.setText(trackInfoShoutcast);
					alertText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (alertText != null)
					alertText.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			alertText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if (alertText != null)
				{
					alertText.setText(trackInfoDescription);
					alertText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted instead of applied at once, so it happens after the
						// new text has been set in the dialog.
						scrollView.post(new Runnable()
						{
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
				if (headingView != null)
					headingView.setVisibility(View.GONE);

				if (lineView != null)
					lineView.setVisibility(View.GONE);

				if (alertText != null)
					alertText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				// Three routes: a live stream uses StreamInfoTask unless its URI is the last one
				// that gave nothing; an asset uses AssetInfoTask; anything else uses
				// RemoteInfoTask.
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						Radio89274AudioLoadListener listener = new Radio89274AudioLoadListener(this, audioItem);

						StreamInfoTask getInfoTask = new StreamInfoTask(listener);
						trackInfoTask = getInfoTask;
						getInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					// A stream already known to give nothing goes straight to the info dialog with
					// empty info.
					showTrackInfo(audioItem, TrackInfo2.empty());
				}
				else
				{
					trackInfoItem = audioItem;
					TrackInfoCallback listener = new Radio89274TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetInfoTask getInfoTask = new AssetInfoTask(listener);
						trackInfoTask = getInfoTask;

						AssetFileDescriptor afd = null;
						String assetFilename = "";

						try
						{
							assetFilename = audioItem.uri;
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; without a folder the URI is used as it is.
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
								assetFilename = folder + "/" + assetFilename;
							afd = getAssets().openFd(assetFilename);
							getInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and
							// Radio89274ShowInfoRunnable is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Radio89274ShowInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						RemoteInfoTask getInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = getInfoTask;
						getInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no item to fetch, Radio89274ErrorRunnable is posted.
					handler.post(new Radio89274ErrorRunnable(this));
				}
			}
		}
	}

	// Update the track info dialog.
	private void updateTrackInfo(AudioItem audioItem, TrackInfo2 info)
	{
		if ((info != null) && (info != TrackInfo2.empty()))
		{
			String newLine = System.getProperty("line.separator");
			String shoutcast;

			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song"; an empty song title leaves just "Station".
			trackInfoTitle =
					(info.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine + info.getSongTitle()) : (audioItem.title);

			// Shoutcast information.
			shoutcast = (info.status != 0) ?
					getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			shoutcast += newLine;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += newLine;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += newLine;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += newLine;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

			trackInfoShoutcast = shoutcast;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always emptied, so their sections stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Shown as an action at all times; when the share action is turned off it is
				// removed from the menu.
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

		if (needRefreshAction)
		{
			// The refresh item is kept only when needed, and progress flagged earlier by
			// beginRefresh starts now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				beginRefresh();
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
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// This entry only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The shuffle entries leave result false, so they also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries do something only with a playlist; without one they fall
				// through to the superclass.
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.refresh:
				// The position is saved first so the list returns to it after the expanded
				// playlist arrives.
				savePositionState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share:
				String text = "";

				// While the service has a track, its now-playing text is used unless it is the
				// no_track text, and a remote item's URI is appended after a space.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String itemText = audioService.getNowPlayingText();
					if ((itemText != null) && (itemText.length() > 0))
					{
						if (!itemText.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, itemText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (text.length() > 0)
							text += " ";

						text += currentItem.uri;
					}
				}
				else
				{
					// Without a service track, the current item of the shown list is described
					// instead.
					if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
						text = buildListeningText(currentPlaylist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String stationName = StationNames.getName(this, stationIndex);
					text = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;

			default:
				// Nothing to do.
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// The keys here match those read back in onCreate.
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live view only while the dialog shows; otherwise no
		// offset is written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start, so a preference change takes effect when the activity comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			// Binds with a START intent carrying player type 3; the connection callback then fills
			// in the controls.
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// The receiver covers state, now-playing text, position, track change and error broadcasts
		// from the audio service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			// Covers SetRingtoneService's success and error broadcasts.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			// Covers load, not-loaded, saved, expanded and error replies from the playlist
			// manager.
			IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Only updates the controls if a service reference is already held and plays this list.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is busy saving or expanding.
		if (playlistExpandable && !Radio89274_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only happens after a bind has been made. Both flags are reset so onStart
		// binds again.
		if (audioServiceBound || audioServiceBinding)
		{
			// Unbinding also covers a bind still pending; both flags are reset so onStart binds
			// again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			// The cache reference is dropped here, so cache actions made later use intents until
			// the service reconnects.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The lazily found views are forgotten, and endRefresh collapses the refresh action.
		trackTitleView = null;
		seekBar = null;
		endRefresh();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// Codes 1–3 are the local kinds that requestSetRingtone used as request codes, mapped back
		// to RingtoneManager types.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// Cancels an unfinished info lookup so it does not report back into a destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on restart: if the manager's status is EXPANDED it
		// expands again, if SAVED it reloads the file with a 24-hour maximum age.
		if (playlistExpandable)
		{
			// Update ads.
			AdManager.reset();

			PlaylistStatus status = Radio89274_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);

		}
	}

	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		// The manager handles LOAD and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
		// latter starts an expansion.
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.action.LOAD", null, this, Radio89274_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89274_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// True if we should start a progress operation on the refresh action,
	// right after we do an onCreateOptionsMenu.
	private boolean startProgressWhenReady;

	// True if we need a refresh action.
	private boolean needRefreshAction;

	/**
	 * Must exist after onCreate, since several methods use it without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu and null when the refresh action was removed; beginRefresh and
	 * endRefresh expand and collapse it.
	 */
	private MenuItem refreshItem;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;			// Current rotation.

	/**
	 * -1 means no pending request; both are set together before a permission or settings prompt
	 * and cleared together afterwards.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder svc)
		{
			// The binder carries a reference to the service, whose get() gives the instance.
			audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
			audioServiceBound = true;
			updateNowPlaying();

			if ((audioService != null) && isPlayingPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				// Blink the time display while paused.
				pauseBlink();
			}

			if ((currentPlaylist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no list, or an empty one, receives the shown list; a service
				// already holding the same list is kept, and its object replaces the activity's so
				// both share one index and state.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The service already has this playlist; use its copy.
					if (currentPlaylist.isSameAs(servicePlaylist))
					{
						currentPlaylist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					// Autoplay follows the same rule as refreshList: only when stopped, or when
					// paused on another list.
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnStart = false;
				}
				else if (playFirstOnStart)
				{
					// Unlike refreshList, a pending play-first request plays track 0 here without
					// checking the service's state.
					playTrack(0);
					playFirstOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder svc)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file is merged in first, then this station's own cache file is set,
			// and finally the rows are synchronized.
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Radio89274_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheSession is cleared together with the service reference.
			audioCacheService = null;
			cacheSession = null;
		}
	};


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// playlistsAreSame is computed before currentPlaylist is replaced, so it compares the
			// service's list with the old one; a service without a list also counts as the same.
			if ("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistsAreSame = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))));

				// The loaded list takes the stored repeat and shuffle modes before the service
				// sees it.
				Playlist.RepeatMode rm = getRepeatModeForLoad();
				Playlist.ShuffleMode sm = Radio89274.this.getShuffleMode();

				// Pull the new playlist from the PlaylistManager.
				Playlist platformPlaylist = Radio89274_PlaylistManager.getLastPlaylist();

				if (platformPlaylist != null)
				{
					currentPlaylist = platformPlaylist;
					currentPlaylist.repeatMode = rm;
					currentPlaylist.shuffleMode = sm;
					adoptPlaylist(currentPlaylist);
					Radio89274.this.refreshList();
					// The loaded list is written back through the manager after it has been
					// adopted and shown.
					savePlaylistState();

					// Report the state back to the service.
					if (playlistsAreSame)
					{
						// The service gets the new list only if it had none or held the list being
						// replaced, so a different station's list keeps playing.
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if ((audioService != null) && isPlayingPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						pauseBlink();
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is built again by expansion.
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsAreSame = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))));

				Playlist.RepeatMode rm = getRepeatModeForLoad();
				Playlist.ShuffleMode sm = Radio89274.this.getShuffleMode();

				// Pull the new playlist from the PlaylistManager.
				Playlist platformPlaylist = Radio89274_PlaylistManager.getLastPlaylist();

				if (platformPlaylist != null)
				{
					currentPlaylist = platformPlaylist;
					currentPlaylist.repeatMode = rm;
					currentPlaylist.shuffleMode = sm;
					adoptPlaylist(currentPlaylist);
					Radio89274.this.refreshList();

					// Report the state back to the service.
					if (playlistsAreSame)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}

				// The expand request already asked the manager to save, so only the refresh
				// progress is stopped here.
				endRefresh();
			}
			else if (!"com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PLAYLIST_SAVED is ignored; for ERROR, only an ERROR_EXPANDING status stops the
				// refresh progress. valueOf throws IllegalArgumentException for a status that is
				// not a PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this list.
			if (!isPlayingPlaylist())
				return;

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				int playerType = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				// A STATE extra that is missing or not a PlaybackState constant makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						pauseBlink();
						break;

					// The title is cleared on stop unless it is null or the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();

						if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
						{
							// Leave the track title alone.
						}
						else
						{
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws the rows and resynchronizes the cache states.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);

				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0 and shows "0:00".
					int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String playingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

				// A null or empty text shows no_track; a real text is replaced by "" while the
				// service is stopped and a real title is already shown.
				if ((playingText == null) || (playingText.length() == 0))
				{
					// Nothing is playing.
					playingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// Clear the text when stopped and a track title is already shown.
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
								(statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							playingText = "";
						}
					}
				}

				setTrackTitle(playingText);
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

				// The service's error message replaces the track title.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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

	private void resetProgress()
	{
		// Clears both the seek bar, looked up once if needed, and the time text.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setTimeText("0:00");
	}


	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The activity's fields are copied once at the start, so a list or service swapped
			// during the run does not change what this pass walks over.
			Playlist currentPlaylist = Radio89274.this.currentPlaylist;
			AudioService audioService = Radio89274.this.audioService;
			AudioCacheService audioCacheService = Radio89274.this.audioCacheService;
			boolean anyChanges = false;

			if ((currentPlaylist != null) && (audioCacheService != null))
			{
				boolean downloadAvailable = NetworkState.isAvailable();

				if (audioService != null)
				{
					boolean currentPlaylistIsRunning = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When this list is not the running one, AudioItem.empty() stands in for the
					// service's item when each track is compared.
					AudioItem runningTrack = (currentPlaylistIsRunning) ? audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = currentPlaylist.size();

					for (int track = 0; (track < numTracks) && (!isCancelled()); ++track)
					{
						AudioItem item = currentPlaylist.getItem(track);

						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(runningTrack);

							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								CacheItem.CacheState cacheState;

								// A cached file stays available only while the file exists.
								// Otherwise it is marked unavailable.
								if (cacheItem.cached)
								{
									// Only keep the file while it exists.
									boolean okToUseFile = isCachedFile(cacheItem.fileName);

									if (!okToUseFile)
									{
										audioCacheService.setDownloaded(uri, false);
										anyChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Don't allow files that don't exist.
									boolean okToUseFile = isCachedFile(cacheItem.fileName);

									if (okToUseFile)
									{
										audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}

								cacheState = cacheItem.state;

								// With a network available, QUEUED downloadable items that are not
								// live streams are requested again.
								if (downloadAvailable && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Request queued items again while downloads are allowed.
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
											audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									// Set the state to stopped if it says playing, but the current track
									// doesn't match and/or the playlist isn't running.
									if (!currentPlaylistIsRunning || !currentTrack)
									{
										audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}

							// The running track takes STREAMING, PLAYING or PAUSED from the
							// service, so its row matches playback.
							if (currentPlaylistIsRunning && currentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									anyChanges = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only file states are reconciled; entries whose file still
					// exists, and entries in other states, are skipped, so anyChanges is set only
					// after a state was written.
					int numTracks = currentPlaylist.size();

					for (int track = 0; (track < numTracks) && (!isCancelled()); ++track)
					{
						AudioItem item = currentPlaylist.getItem(track);

						if (item == null)
							continue;

						String uri = item.uri;

						if (audioCacheService.contains(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);

							if (cacheItem.cached)
							{
								// Only keep the file while it exists.
								boolean okToUseFile = isCachedFile(cacheItem.fileName);

								if (okToUseFile)
									continue;

								audioCacheService.setDownloaded(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Don't allow files that don't exist.
								boolean okToUseFile = isCachedFile(cacheItem.fileName);

								if (okToUseFile)
								{
									audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}

							anyChanges = true;
						}
					}
				}
			}

			return new Boolean(anyChanges);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean) result;
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && anyChanges && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Receives RINGTONE_SET and ERROR from SetRingtoneService; both branches are empty, so neither
	 * result changes anything in this activity.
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
}
