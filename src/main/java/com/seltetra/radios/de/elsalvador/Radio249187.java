/*
 * Shows one radio station's playlist in a RecyclerView and controls playback by binding to
 * AudioService and following its state through local broadcasts, while AudioCacheService keeps a
 * download and play state for each track. The playlist is built straight from string-array
 * resources, or, when it can be expanded, comes from Radio249187_PlaylistManager, which answers
 * LOAD and EXPAND requests with PLAYLIST_* broadcasts; these replace the playlist field and
 * re-sync the service and the adapter. onStart binds both services and registers the receivers,
 * and onStop undoes all of it, so every call in between must cope with a null audioService or
 * cacheService. Row context menus add track info lookups (dialog ids 2 and 3), sharing, and
 * setting a track as ringtone, notification or alarm sound behind storage and system-settings
 * permission flows.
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
 * The activity is its own listener three ways: it handles the play, pause and stop buttons, and
 * updateAdapter passes it to AudioListAdapter for row clicks and for building row context menus.
 */
@SuppressWarnings("deprecation")
public class Radio249187 extends AndromoActivity
	implements View.OnClickListener,
			   AudioListAdapter.ContextMenuListener,
			   AudioListAdapter.ItemClickListener {

	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Set only from onToolbarSwatchReady, and only when a real playlist colour (not -1) arrives.
	 */
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Stays -1 until onCreate replaces it with StationNames' default index; the share actions use
	 * it to name the station when nothing better describes the track.
	 */
	int stationId = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (playlist row) carry a
	 * "set as" request across the permission dialog, the system settings screen and the permission
	 * callback. -1 in both means nothing is pending, and each outcome (done, denied, cancelled)
	 * puts both back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Kept and reused by showToast, so a quick series of shuffle or repeat taps replaces the text
	 * of one toast instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyColors overwrites them from the theme or from the toolbar swatch.
	 */
	private int controlColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound turns true when onServiceConnected runs, and serviceBinding turns true as soon
	 * as bindService is called. Together they stop onStart from binding twice and tell onStop that
	 * unbindService is needed even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's return value, so it is true once the bind request was accepted, before
	 * cacheService is set by the connection callback.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one update task is kept; updateCacheState cancels the previous one before starting
	 * another.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private CacheSession cacheSession;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flipped on every blink tick, so the time label alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;
	private TextView timeCurrentView;
	private final Handler handler = new Handler();

	/**
	 * The list shown by the adapter. When the service already holds a playlist that isSameAs this
	 * one, onServiceConnected swaps in the service's instance so both sides share the current
	 * index and modes.
	 */
	private Playlist playlist;

	boolean showingTrackInfo;    // if showing in a dialog
	private View trackInfoView;
	private TextView trackTitleView;
	/**
	 * trackInfoTask and trackInfoItem are non-null only while a lookup is running;
	 * onSaveInstanceState stores the item as "GettingTrackInfo" so a recreated activity knows a
	 * lookup was in progress.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;

	private String statusText;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Remembers the last stream uri whose status page yielded no data; isNewTrackHtml then skips
	 * the network lookup for that uri and shows the plain info at once. Being volatile, a write
	 * made on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * needRefreshAction decides whether the refresh menu item stays; progressWhenReady records
	 * that the refresh indicator was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean autoPlayFirst;
	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra; it is played at most once
	 * and reset to -1 by onServiceConnected or updateAdapter, whichever consumes it first.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;
	private boolean retainingInstance;

	/**
	 * Looked up lazily on first use and cleared in onStop, so a new layout after restart is found
	 * again.
	 */
	private SeekBar seekBar;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// The binder exposes the service through serviceReference; get() may give null, which
			// is why each step below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateNowPlaying();

			// A service that is paused on this same playlist makes the time label blink straight
			// away, matching what the PAUSED broadcast would have done.
			if (audioService != null && isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds this same list (adopt its instance and push it to
				// the adapter), it holds no list or an empty one (hand ours over), or it holds a
				// different non-empty list (leave it alone so other playback keeps going).
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						Radio249187.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Example: launched with AutoPlayTrack=2. If the service is stopped, or paused on
				// another playlist, track 2 starts; a service that is playing is not interrupted.
				// && binds tighter than ||, so "paused and different list" is one case. The
				// request is cleared either way so a later reconnection doesn't repeat it.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName componentName,
				final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// mergeFrom runs before setCacheFile, so entries read from audio_cache.dat are in
			// place when the service is pointed at this activity's own file. updateCacheState
			// follows because the update task does nothing useful while cacheService is null.
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio249187_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// cacheBound is not touched here, so onStop still calls unbindService for the
			// connection.
			cacheService = null;
			cacheSession = null;
		}
	};

	/** Toggles the visibility of the current time while paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// timeCurrentView is found lazily by setTimeText, so ticks that come before the first
			// time update do nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updater */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Ends the loop once onDestroy has dropped the service reference.
			if (audioService == null) {
				return;
			}

			int position;

			// Two paths, with and without a seek bar. A position of -1 means the service has none,
			// and the label shows 0:00 then.
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// Reschedules only while playing, so the loop ends by itself on pause or stop;
				// updateNowPlaying starts it again when playback resumes.
				if (audioService.isPlaying()) {
					// Repeat after 1 second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}

			position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			}
			else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Repeat after 1 second
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		switch (id) {
			case 2:
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read the scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);

				return builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int i) {
					// Clearing the flag makes onPrepareDialog skip refilling and keeps
					// onSaveInstanceState from saving a scroll position for a closed dialog.
					showingTrackInfo = false;
				}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}
				})
				.create();

			case 3:
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// removeDialog discards the cached dialog, so the next showDialog(3) builds a
					// fresh one and onPrepareDialog starts a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
				});
				dialog = prog;
				break;

			default:
				// Use default implementation
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Also skips when the dialog was already dismissed, so stale fields are not written
			// into it.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			// Track title
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title;
				// An empty or missing title shows the track_has_no_title string rather than a
				// blank line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				}
				else {
					title = getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}

			// Track artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional field hides its heading, divider line and text together with GONE when
			// it is empty, so no blank section or stray divider is left; the album, year,
			// server-statistics and description blocks below follow the same pattern.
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

			// Track album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

			// Track year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

			// SHOUTcast information
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

			// Track description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

					// Restore saved scroll position
					final ScrollView s = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (s != null) {
						s.post(new Runnable() {
						@Override
						public final void run() {
							s.scrollTo(0, trackInfoScrollY);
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
			break;

		case 3:
			// A null item leaves no lookup to run, so an error runnable is posted and the progress
			// dialog is not given any task.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio249187ErrorRunnable(this));
				}
				return;
			}

			// For streams, the information comes from the station's status page
			if (item.type.isStream()) {
				// Example: if the item's uri equals lastBadHtml, that page gave nothing last time,
				// so the dialog is filled at once from TrackInfo2.empty() instead of fetching it
				// again.
				if (isNewTrackHtml(item.uri)) {
					trackInfoItem = item;
					StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio249187AudioLoadListener(this, item));
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.uri });
				}
				else {
					showTrackInfo(item, TrackInfo2.empty());
				}
				break;
			}

			trackInfoItem = item;
			// Files go through the same callback, which receives the item so the result is matched
			// to the row that asked for it.
			TrackInfoCallback trackInfoCallback = new Radio249187TrackInfoCallback(this, item);

			if (item.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
				trackInfoTask = assetInfoTask;

				try {
					String fileName = item.uri;
					// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
					// folder leaves just "a.mp3".
					String folderName = playlist != null ? playlist.folder : null;
					String fullName = folderName != null && !"".equals(folderName) ?
						folderName + "/" + fileName : fileName;

					// openFd throws IOException when the asset can't be opened; the catch clears
					// the pending lookup and posts Radio249187ShowInfoRunnable for the item.
					assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullName) });
				}
				catch (final IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Radio249187ShowInfoRunnable(this, item));
					}
				}
			}
			else {
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Can be called from a lookup's completion. The pending fields are cleared right away, while
	 * all view work, including removing the progress dialog before the info dialog is shown, is
	 * posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// We don't need this anymore
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Dismiss the progress dialog first
				removeDialog(3);

				String shoutcast;

				// A null result, or the very TrackInfo2.empty() instance (compared by reference),
				// means there is no server data, so only the item title is shown and the
				// statistics block stays hidden.
				if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				else {
					String sep = System.getProperty("line.separator");
					// Example: item "Radio X" and song "Song" give "Radio X", a blank line, then
					// "Song"; an empty song title leaves just "Radio X".
					String current = trackInfo.getSongTitle().length() > 0 ?
						item.title + sep + sep + trackInfo.getSongTitle() : item.title;
					String onlineStatus = trackInfo.status != 0 ?
						getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline);
					int numListeners = trackInfo.currentListeners;
					int peakListeners = trackInfo.peakListeners;
					int maxListeners = trackInfo.maxListeners;
					int bitrate = trackInfo.bitrate;

					trackInfoTitle = current;
					// Builds five lines: online or offline (status non-zero counts as online),
					// current and unique listeners, peak, maximum and bitrate, each from a
					// formatted string resource.
					shoutcast = onlineStatus + sep +
						getString(R.string.metadata_current_listeners,
						numListeners, trackInfo.uniqueListeners) + sep +
						getString(R.string.metadata_peak_listeners, peakListeners) + sep +
						getString(R.string.metadata_max_listeners, maxListeners) + sep +
						getString(R.string.metadata_bitrate, bitrate);
				}

				trackInfoShoutcast = shoutcast;
				// Artist, album and year are reset so values left from an earlier lookup don't
				// reappear; trackInfoScrollY is reset so the new info opens at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog triggers onPrepareDialog(2), which fills the views from the fields
				// set just above.
				showDialog(2);    // standard track info

				// A live stream whose page gave nothing is remembered in lastBadHtml, so the next
				// request for the same uri skips the network (see the check in onPrepareDialog).
				if (isNewTrackHtml(item.uri) && item.type.isLiveStream()
						&& (trackInfo == null || trackInfo == TrackInfo2.empty())) {
					lastBadHtml = item.uri;
				}
			}
		});
	}

	// The track info helpers (Radio249187TrackInfoCallback, Radio249187ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo() {
		// Forget the info task
		trackInfoTask = null;
	}

	void refreshTrackInfoState() {
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache update task again, in place of one still running
	private void updateCacheState() {
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		// The activity must be set before execute, because doInBackground reads the playlist and
		// both services through it.
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
	}

	private boolean isNewTrackHtml(final String html) {
		// A null uri counts as not new, so streams without a uri go straight to the empty info.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cachedFileExists(final String fileName) {
		// Reads cacheService once into a local, because this runs on the update task's thread and
		// onStop may set the field to null in between.
		final AudioCacheService cache = cacheService;
		return cache != null && fileName != null && fileName.length() > 0 &&
			new File(cache.getFilePath(fileName)).exists();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon when enabled and removed from the menu
		// otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// If expandPlaylist ran before the menu existed, progressWhenReady is set and the refresh
		// indicator starts now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefresh();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent i;
		boolean handled;
		String summary;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so updateAdapter can scroll back to the same row
			// once the expanded playlist arrives.
			savePlaybackPrefs();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			// The share text is chosen in order: the service's now-playing text plus a shareable
			// uri, then a description of this playlist's current item, then the station name.
			// Example: now playing "Song" with uri U gives listening_to("Song") followed by " U".
			summary = "";

			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track))) {
					summary = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (summary.length() > 0) {
						summary = summary + " ";
					}
					summary += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				summary = describeItem(playlist.getCurrentItem());
			}

			if (summary.length() == 0) {
				summary = getString(R.string.listening_to,
					StationNames.getName(this, stationId));
			}

			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, summary);
			startActivity(i);

			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.stop:
			// Stop is sent as a start-service intent carrying the service's stop action, so the
			// service handles it on its own command path.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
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

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		Intent i;
		if (id == R.id.play) {
			if (audioService != null) {
				// The activity's playlist is handed over before PLAY, so the service plays this
				// list; with no playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// If the service plays this list, it moves to the previous track itself; otherwise
			// only the local index moves and the list is redrawn to show the new current row.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes; setShuffleMode updates both playlists and the stored
			// preference and shows the toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no playlist the cycle starts
			// from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (canSetRingtone && isPhoneCapable()) {
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}

		if (canSetNotification) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}

		if (canSetAlarm) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (canShare) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent chooser;
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
		// Groups 1 to 3 recheck their enabling flag; when it is off, break leads to the final
		// return true. When system settings can't be written yet, the request is parked through
		// requestWriteSettings and resumed from onActivityResult.
		case 1:
			if (!canSetRingtone) {
				break;
			}

			if (canWriteSettings()) {
				setAsType(1, id);
			}
			else {
				requestWriteSettings(1, id);
			}
			return true;

		case 2:
			if (!canSetNotification) {
				break;
			}

			if (canWriteSettings()) {
				setAsType(2, id);
			}
			else {
				requestWriteSettings(2, id);
			}
			return true;

		case 3:
			if (!canSetAlarm) {
				break;
			}

			if (canWriteSettings()) {
				setAsType(3, id);
			}
			else {
				requestWriteSettings(3, id);
			}
			return true;

		case 4:
			if (!canShare) {
				break;
			}

			String text;
			chooser = null;

			if (playlist != null) {
				// Shares the long-pressed row, not the playing track; an empty description falls
				// back to the station name.
				AudioItem currentItem = playlist.getItem(id);
				if (currentItem != null) {
					text = describeItem(currentItem);
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
					}

					chooser = new Intent(Intent.ACTION_SEND);
					chooser.setType("text/plain");
					chooser.putExtra(Intent.EXTRA_TEXT, text);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}

			if (chooser != null) {
				startActivity(chooser);
			}
			return true;

		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(id);
				if (infoItem != null) {
					infoItem.type.isStream();
					// trackInfoItem must be set before showDialog(3), because onPrepareDialog(3)
					// takes the item from that field to start the lookup.
					trackInfoItem = infoItem;
					showDialog(3);
				}
			}
			return true;

		case 11:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null && playItem.isDownloadable() && !playItem.type.isStream()) {
					// Download-then-play: a PLAY intent for AudioService is wrapped in a
					// PendingIntent and handed to the download, so playback starts when the file
					// is ready. Separate request codes from IdGenerator keep this and the
					// playlist-load PendingIntent from being matched and reused as one, because
					// PendingIntent matching ignores extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = playItem.title;
					Intent i = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
						this, AudioService.class);

					i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
					i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
						Radio249187_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						i.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
					}

					Intent loadIntent = Radio249187_PlaylistManager.buildLoadIntent(this, "Radio249187_playlist.json");
					i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
					if (pendingIntent != null) {
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes through a DOWNLOAD intent with the
						// autoplay PendingIntent as an extra.
						if (cacheService != null) {
							cacheService.download(playItem.uri,
								false,
								true,
								pendingIntent);
						}
						else {
							Intent startCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
								playItem.uri);
							startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
							startCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(startCacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;

		case 12:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(id);
				// Plain download without autoplay; streams and items that are not downloadable are
				// ignored.
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
					if (cacheService != null) {
						cacheService.download(downloadItem.uri);
						return true;
					}

					Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
						downloadItem.uri);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;

		case 13:
			// Cancelling needs a bound cache service; there is no intent fallback here as there is
			// for download and delete.
			if (playlist != null && cacheService != null) {
				AudioItem cancelItem = playlist.getItem(id);
				if (cancelItem != null) {
					cacheService.cancelDownload(cancelItem.uri);
					return true;
				}
			}
			return true;

		case 14:
		case 15:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause applies only when the row is the current track of the playlist the service is
			// playing; other rows are ignored.
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
				return true;
			}
			return true;

		case 17:
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
				return true;
			}
			return true;

		case 18:
			// For the playing row, playback stops and its count is set to 0; for any other row
			// only the count is reset, and only with the cache bound. Either change redraws the
			// list.
			if (audioService != null && playlist != null) {
				boolean needUpdate = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setCount(playlist.getUri(id), 0);
					}
					needUpdate = true;
				}
				else if (cacheService != null) {
					cacheService.setCount(playlist.getUri(id), 0);
					needUpdate = true;
				}

				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			if (playlist != null) {
				AudioItem uncacheItem = playlist.getItem(id);
				// Deletes the cached copy, directly through the bound service or through a DELETE
				// intent when it isn't bound.
				if (uncacheItem != null) {
					if (cacheService != null) {
						cacheService.delete(uncacheItem.uri);
						return true;
					}

					Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
						uncacheItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager phoneService = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, rules ringtones out.
		return phoneService == null ||
			phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Registered in onStart; broadcasts are ignored unless the service is playing this activity's
	 * playlist, so another playlist's playback doesn't touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlaybackState constant; a null or
				// unknown name throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					// On stop the progress resets and the title is blanked, unless it already
					// shows the no_track text.
					resetProgress();
					updateControls(false);
					stopBlinking();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlaying();
					updateControls(true);
					stopBlinking();
					break;

				case Paused:
					updateControls(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the rows and recomputes cache states, so the row
				// icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is found lazily; without one only the time label moves.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text from a stopped service is blanked
				// while the title shows something other than no_track, matching the Stopped case
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) &&
					 "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The local index moves first, so the row is marked current even when no service or adapter is
	 * available to start playback.
	 */
	private void playTrack(final int item) {
		if (playlist != null) {
			playlist.setCurrentIndex(item);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(item) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", item);

			startService(startIntent);

			// Clearing the cached view makes updateNowPlaying write the new title, since it sets
			// the title only while trackTitleView is null.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind; onServiceConnected then calls
			// updateNowPlaying.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Brings each cache entry in line with the files on external storage and with the service's
	 * playback state, returning whether the rows need a redraw. doInBackground reads the
	 * activity's fields from the worker thread.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio249187 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean needsUpdate = false;
			if (currentPlaylist != null && cache != null) {
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean canCacheRemote = NetworkState.isAvailable();
				if (audioService != null) {
					boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of a current item, and the playingThis check below keeps rows from taking a
					// playback state.
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = currentPlaylist.size();
					for (int track = 0; track < numTracks && !isCancelled(); track++) {
						AudioItem item = currentPlaylist.getItem(track);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean current = item.isSameAs(currentItem);
						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.cached) {
								// The downloaded flag is cleared when external storage is not
								// mounted or the cached file is gone.
								if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
									cache.setDownloaded(uri, false);
									needsUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
									cache.setDownloaded(uri, true);
								}
								else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only with network available and
							// only for downloadable non-stream items.
							if (canCacheRemote && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isStream()) {
									cache.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									  state == CacheItem.CacheState.STREAMING) &&
									 (!playingThis || !current)) {
								cache.setState(uri, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}

						// The current row mirrors the service: playing a stream gives STREAMING,
						// playing a file gives PLAYING, paused gives PAUSED, and a stopped service
						// leaves the state as it is.
						if (playingThis && current) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}

							cache.setState(uri, newState);
							needsUpdate = true;
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; no playback states
					// are changed.
					int numTracks = currentPlaylist.size();
					for (int track = 0; track < numTracks && !isCancelled(); track++) {
						AudioItem item = currentPlaylist.getItem(track);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (cache.contains(uri)) {
							CacheItem cacheItem = cache.getItem(uri);
							if (cacheItem.cached) {
								if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cache.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
									cache.setDownloaded(uri, true);
								}
								else {
									cache.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							needsUpdate = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean needsUpdate = (Boolean) result;
			// A cancelled task doesn't redraw, because a newer task may already be running or the
			// activity may have stopped.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * maxAge goes out as MAX_AGE_MILLISECS. onCreate passes 0 while track info is shown or being
	 * fetched, and 86400000 ms (24 hours) otherwise; onRestart always passes 86400000.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.action.LOAD", null,
			this, Radio249187_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249187_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			boolean updateService = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;

			if ("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is re-pointed only when it holds no playlist or this same one, so
				// playback of another list is not disturbed.
				if (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}
				// The stored repeat mode wins, with OFF when none is stored; shuffle comes from
				// getShuffleMode. The new playlist does not keep the old one's modes.
				final String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
				repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				newPlaylist = Radio249187_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service sync runs before the adapter update so the new list already has
					// the service's current index when its rows are drawn.
					syncServicePlaylist(playlist);

					updateAdapter();

					// A freshly loaded list is saved back through the manager; the expanded branch
					// below skips this because its EXPAND request asked for SAVE_AFTER_EXPANDING.
					saveLoadedPlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null &&
						isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt by expanding
				// the resources.
				expandPlaylist();
			}
			else if ("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}
				final String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
				repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				newPlaylist = Radio249187_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefresh();
			}
			else if (!"com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					 "com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefresh();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/** Hands the newly loaded playlist to the service, keeping the current track index when possible */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist indexPlaylist = audioService.getPlaylist();
		if (indexPlaylist != null) {
			Playlist.isLoggingEnabled();
			// A different instance with the same content gets the service's current track.
			// Example: the service's list has index 3, but the item there no longer matches the
			// playing item, so the new list is searched by item and then by uri; a result of -1
			// leaves the new list's index as it was.
			if (indexPlaylist != newPlaylist) {
				if (!indexPlaylist.isSameAs(newPlaylist)) {
					return;
				}

				int currentItemIndex = indexPlaylist.getCurrentIndex();
				if (currentItemIndex == -1 ||
				   !AudioItem.areSame(indexPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentItemIndex = newPlaylist.indexOf(currentItem);
						if (currentItemIndex == -1) {
							currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						currentItemIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(currentItemIndex)) {
					newPlaylist.setCurrentIndex(currentItemIndex);
				}
			}
			// The playback state is copied even when both are the same instance; lists that are
			// not isSameAs returned earlier without reaching the service.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private void saveLoadedPlaylist() {
		Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.action.SAVE", null,
			this, Radio249187_PlaylistManager.class);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249187_playlist.json");
		// The playlist is stored in the manager before the SAVE intent is sent, since the intent
		// carries only the file name.
		Radio249187_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		// Before Android 6 (M) the write-settings permission is granted at install, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Parks the request, then explains why it is needed. OK opens the system's write-settings
	 * screen with request code 50, which onActivityResult handles; Cancel and dismissal clear the
	 * pending request.
	 */
	private void requestWriteSettings(final int type, final int itemIndex) {
		this.pendingType = type;
		this.pendingIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio249187.this.pendingType = -1;
						Radio249187.this.pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					Radio249187.this.pendingType = -1;
					Radio249187.this.pendingIndex = -1;
				}
			});
	}

	private String getTypeName(final int type) {
		int nameID;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameID = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types passed by setRingtoneFor are valid; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameID);
	}

	/**
	 * pendingType is stored first because the rationale dialog's OK handler uses it as the
	 * permission request code. Example: type 2 without storage permission requests with code 2,
	 * and onRequestPermissionsResult maps code 2 to TYPE_NOTIFICATION.
	 */
	private void setAsType(final int type, final int itemIndex) {
		this.pendingType = type;
		this.pendingIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249187.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio249187.this.pendingType = -1;
								Radio249187.this.pendingIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							Radio249187.this.pendingType = -1;
							Radio249187.this.pendingIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else {
			// With storage permission already granted the type is applied at once, and the pending
			// request is cleared.
			switch (type) {
			case 1:
				setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
				final String permissions[], final int[] grantResults) {
		// The request code is the pending type set by setAsType; the pending pair is cleared after
		// every result, including unknown codes passed to the base class.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFor(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	private void setRingtoneFor(final int pendingIndex, final int ringtoneType) {
		AudioItem audioItem;
		Intent setRingtoneIntent;

		// Checks run in order: storage mounted, playlist present, valid row, not a stream, and a
		// phone for ringtones; the first failure shows its toast and returns.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
				getTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		audioItem = playlist.isValidIndex(pendingIndex) ?
			playlist.getItem(pendingIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be set
		if (audioItem.type.isStream()) {
			String errorMessage = getString(R.string.unable_to_set_live_stream,
				getTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() &&
			ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		// The actual copy and registration happen in SetRingtoneService, which gets the item, the
		// playlist's asset folder and the RingtoneManager type.
		setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
		setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtoneIntent);
	}

	private void showPermissionDialog(final String message,
				final DialogInterface.OnClickListener clickListener,
				final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one click listener, which tells them apart by the which argument.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setTrackTitle(final String title) {
		// statusText is kept so onSaveInstanceState can restore the title after recreation.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopBlinking() {
		// The timer may stop in the hidden phase, so the label is made visible again; without a
		// label found yet nothing is stopped.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void applyColors(int playlistColor) {
		// -1 means no colour was supplied, so the toolbar theme's text colour is used; without
		// that theme controlColor keeps its earlier value. The accent colour is derived from the
		// theme with controlColor as fallback.
		if (playlistColor == -1) {
			int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				playlistColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
				controlColor = playlistColor;
			}
		}
		else {
			controlColor = playlistColor;
		}

		accentColor = controlColor;

		int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeID), controlColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio249187_PlaylistManager.class);

		// An expander with no tracks is registered as the loaded playlist before the EXPAND
		// request; the manager builds the real list from the resource arrays and answers with
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio249187/radio_playlist_416339_432666_249187";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio249187_PlaylistManager.setLoadedPlaylist(pe.build());

		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249187_track_files);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249187_track_titles);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249187_track_descriptions);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249187_track_types);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249187_playlist.json");
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// Shows the refresh indicator until the EXPANDED or ERROR broadcast calls stopRefresh.
		startRefresh();
	}

	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and afterwards only given the new playlist, so scrolling
			// and row views survive a reload.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio249187));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		updateCacheState();

		// listIndex lives in the activity's own preferences (getPreferences), separate from the
		// shared mode preferences read by getPrefs.
		SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			int listIndex = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null &&
			audioService != null) {
			// Same autoplay rule as onServiceConnected: start only when the service is stopped, or
			// paused on another list, and clear the request afterwards.
			if (autoPlayTrack >= 0) {
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !current) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst) {
					return;
				}

				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !current) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void showToast(final String message) {
		if (message == null ||
			message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The mode goes to both the activity's and the service's playlist and is committed
	 * synchronously, so getShuffleMode reads it back at once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of precedence: the stored preference, then this playlist, then the service, then
		// SEQUENTIAL.
		final String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Repeat is set through the service call rather than on its playlist directly, and is
		// stored under "REPEAT_MODE", which the playlist receiver reads when a new list arrives.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		// A shared preference file for the playback modes, separate from the activity's own
		// preferences used for the scroll position.
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
			MODE_PRIVATE);
	}

	private void savePlaybackPrefs() {
		if (layoutManager == null) {
			return;
		}

		// Save scroll position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist isSameAs this one; most UI updates from the
		// service depend on it.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by the
	 * uri if it is shareable. Without a title the uri alone is used. A non-empty result is wrapped
	 * in the listening_to string; otherwise it is empty.
	 */
	private String describeItem(final AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Track by name
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean addArtist = (artist != null && artist.length() > 0);
				boolean addAlbum = (album != null && album.length() > 0);
				boolean addYear = (year != null && year.length() > 0);

				// Further example: album "B" and year "2001" without an artist give "Song (B,
				// 2001)"; with none of the three the title stays bare.
				if (addArtist || addAlbum || addYear) {
					String itemTitle = title;
					itemTitle += " (";
					if (addArtist) {
						itemTitle += artist;
						if (addAlbum) {
							itemTitle += ", " + album;
						}
						if (addYear) {
							itemTitle += ", " + year;
						}
					}
					else if (addAlbum) {
						itemTitle += album;
						if (addYear) {
							itemTitle += ", " + year;
						}
					}
					else if (addYear) {
						itemTitle += year;
					}
					itemTitle += ")";
					title = itemTitle;
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += item.uri;
				}

				text = title;
			}
			else {
				// No title - use the item's address
				if (item.uri != null &&
					item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249187_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void startRefresh() {
		boolean progress;
		// If the menu item doesn't exist yet, only the request is recorded, and
		// onCreateOptionsMenu starts the indicator later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void updateNowPlaying() {
		// Nothing is shown for another playlist's playback; in that case the controls keep their
		// previous state.
		if (audioService == null ||
			!isPlayingPlaylist()) {
			return;
		}

		if (audioService.isActive()) {
			// The title is written only when the view isn't cached, which playTrack arranges by
			// clearing trackTitleView.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			if (audioService.isPlaying() && timeCurrentView != null) {
				// Repeat after 1 second, in place of an update still pending
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}

		updateControls(audioService.isPlaying());
	}

	private void updateControls(final boolean animate) {
		// Despite its name, the argument means "playing": pause is shown and play hidden only
		// while the service plays this playlist, and the reverse otherwise.
		boolean isCurrent = animate && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249187_activity_title);

		// The controls layout is inflated into the stub; setInflatedId(-1) (View.NO_ID) lets the
		// inflated root keep its own id.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View inflatedControls = musicControlsStub.inflate();
			if (inflatedControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; no null check follows.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo;
		// Restores the dialog and title state; a saved trackInfoItem means a lookup was running,
		// which also changes the playlist max age below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		if ((i = getIntent()) != null && savedInstanceState == null) {
			// -1 means no track was requested. A recreated activity does not request it again.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded through it, and a plain one
		// is built right here from the four resource arrays. When the manager is busy, its
		// broadcasts will deliver the list; the expandable flags are then computed only on a fresh
		// start, and the refresh indicator is shown if an expansion is running.
		if (!Radio249187_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio249187_track_types,
				R.array.Radio249187_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio249187/radio_playlist_416339_432666_249187";
				pe = pe.fromResources(this,
					R.array.Radio249187_track_files,
					R.array.Radio249187_track_titles,
					R.array.Radio249187_track_descriptions,
					R.array.Radio249187_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				updateAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio249187_track_types,
					R.array.Radio249187_track_files);
			}

			if (Radio249187_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the rotation at creation; later code may compare against it.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
			(LinearLayout)findViewById(
			        R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart an expandable playlist is refreshed by the manager's last status:
		// EXPANDED expands again, SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio249187_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is open; otherwise the restore
		// gives 0.
		if (showingTrackInfo &&
			trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Back from the write-settings screen: with permission now granted the parked request
		// resumes through setAsType, which may still ask for storage permission; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 &&
					pendingIndex != -1) {
					setAsType(pendingType, pendingIndex);
				}
			}
			else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		Intent i;

		// Service can't bind twice
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			i = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
				this, AudioService.class);
			i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// bindService's result is stored, so a refused bind leaves cacheBound false and a
			// later onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and unregistered and nulled in onStop, so start and
		// stop stay paired.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio249187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date when the service was already bound, since
		// onServiceConnected won't run again.
		updateNowPlaying();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and playback state whenever the activity leaves the
		// foreground.
		savePlaybackPrefs();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager isn't already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio249187_PlaylistManager.isSavingOrExpanding(this)) {
				saveLoadedPlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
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

		// The progress updates and the blinking stop here; onStart and onServiceConnected start
		// them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();

		// Cached views are dropped so lookups after a restart find the current layout.
		trackTitleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled so its result doesn't arrive for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(final int playlistColor, final int swatchColor) {
		LinearLayout controlsContainer;

		// The controls background changes only for a real playlist colour; the swatch colour is
		// always passed on to applyColors.
		if (playlistColor != -1) {
			toolbarColor = playlistColor;

			controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(swatchColor);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
}
