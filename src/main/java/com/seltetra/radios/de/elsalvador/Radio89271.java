/*
 * Shows a radio station playlist as a list and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps cache and playback states for each track, which SyncTask
 * reconciles off the main thread. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by the Radio89271_PlaylistManager service. That service replies with local
 * broadcasts, which PlaylistManagerReceiver handles by replacing the playlist field. onStart binds
 * both services and registers the receivers; onStop saves the playlist, unbinds and unregisters,
 * so code checks the service references before each use. AudioServiceReceiver turns state,
 * position and now-playing broadcasts into the play and pause buttons, the progress bar and a
 * blinking time display, while context menu and toolbar actions share tracks, show track info, set
 * ringtones after permission steps and start cache downloads.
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

// Radio station list with playback controls


public class Radio89271 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean			firstLaunch											= true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ActivityChecker parentReachability					= new AndromoActivity.ActivityChecker();

	/**
	 * -1 means no station chosen; onCreate replaces it with StationNames' default index, and both
	 * share actions use it to name the station when no track text can be built.
	 */
	int								stationId											= -1;
	private boolean					enableRingtones										= false;					// Enable "Set as ringtone" context menu
	private boolean					enableNotifications									= false;					// Enable "Set as notification sound" context menu
	private boolean					enableAlarms										= false;					// Enable "Set as alarm sound" context menu
	private boolean					enableSharing										= true;						// Enable "Share" context menu
	private boolean					enableShareAction									= true;						// Show the share action in the toolbar

	/**
	 * Set by onToolbarSwatchReady when it receives a background color other than -1, and painted
	 * onto the music controls layout.
	 */
	private int						customBackgroundColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so instance state
	 * can save it; the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String					statusText;

	/**
	 * Ringtone request code held across permission dialogs and the system settings screen: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. Every outcome of the request resets it to -1.
	 */
	private int						pendingRequestCode									= -1;
	/**
	 * Holds the track position of the pending request, which onRequestPermissionsResult and
	 * onActivityResult pass on toward setRingtone; -1 means none.
	 */
	private int						pendingRingtoneType									= -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType				playbackMode										= PlayerType.STREAM;

	private Toast					toast												= null;						// Pop-up notification

	/**
	 * Tint for the play, pause and stop icons and text color for the title and time;
	 * applyToolbarColor replaces this starting value with the toolbar theme's text color or a
	 * swatch color.
	 */
	private int						toolbarTextColor									= 0xDFFFFFFF;
	/**
	 * Set together with toolbarTextColor, then overwritten by the toolbar theme's text color
	 * whenever that theme resolves.
	 */
	private int						secondaryColor										= 0xDFFFFFFF;

	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog
	 * fills it. Id 2 is the track info dialog, id 3 the progress dialog shown while info is
	 * fetched.
	 */
	private static final int		dialogTrackInfo										= 2;
	private static final int		dialogGettingTrackInfo								= 3;

	/**
	 * Request code for the system write-settings screen; it differs from the ringtone codes 1 to
	 * 3, so onActivityResult can tell it apart.
	 */
	private static final int		WRITE_SETTINGS_REQUEST_CODE							= 50;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
	 * can still point at a service that is no longer bound.
	 */
	private AudioService			audioService;
	private AudioServiceReceiver	audioServiceReceiver;
	/**
	 * serviceBound turns true on connection; serviceBindRequested is set before each bindService,
	 * so no second bind is issued while the first is pending. onStop unbinds when either flag is
	 * set and clears both.
	 */
	private boolean					serviceBound										= false;
	private boolean					serviceBindRequested								= false;

	private AudioCacheService		audioCacheService;											// Caching service instance
	private boolean					cacheBound;													// True if cache service is bound
	private CacheSession			cacheStatusPoller;

	/**
	 * Each receiver is registered with the local broadcast manager in onStart only when null, and
	 * is unregistered and nulled in onStop, so null means not registered.
	 */
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	private LocalBroadcastManager	localBroadcaster;											// To get commands from the AudioService

	/**
	 * At most one cache sync runs: updateCacheState cancels the old task before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private Radio89271.SyncTask		syncTask;
	/**
	 * Inflated once by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View					trackInfoView;

	// Stuff we need to restore when re-creating the track info dialog
	int								trackInfoScrollY;
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	/**
	 * Multi-line stream status text built by fillStreamTrackInfo; an empty string hides the stream
	 * section of the dialog.
	 */
	String							trackInfoShoutcast;
	String							trackInfoDescription;
	AudioItem						gettingTrackInfo;											// Item whose track info is being fetched
	TrackInfoTask					trackInfoGetter;											// Track info getter async task
	/**
	 * URI of the last live stream whose lookup returned no metadata; isNewBadHtml uses it to skip
	 * a new lookup for that same URI. It is saved under "LastBad7Html" in instance state.
	 */
	volatile String					lastBadHtml;

	/**
	 * True when the resource track arrays must be expanded by the playlist manager. It decides
	 * whether the playlist is loaded through the manager, saved on stop and reloaded on restart,
	 * and it survives re-creation through instance state.
	 */
	private boolean					playlistExpandable;
	private boolean					autoPlayPending;											// Play a track when service connects
	private boolean					configChanging;
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when no refresh action is needed; while
	 * it is null, startRefreshSpinner only records the request in refreshSpinning.
	 */
	private MenuItem				refreshMenuItem;
	private boolean					refreshSpinning;											// Start the refresh progress once the menu item exists
	private boolean					needRefreshAction;											// True if we need a Refresh overflow menu option
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. It is saved in instance
	 * state, and while it is true onCreate loads the saved playlist with a max age of 0.
	 */
	boolean							showingTrackInfo;
	/**
	 * The activity's playlist; onServiceConnected may swap it for the service's own instance when
	 * both describe the same list, and playlist manager broadcasts replace it.
	 */
	private Playlist				playlist;

	/**
	 * These views are looked up lazily with findViewById. onStop nulls trackTitleView and
	 * progressBar so they are looked up again, and a null trackTitleView also makes
	 * refreshPlaybackUi re-read the now-playing text.
	 */
	private SeekBar					progressBar;
	private TextView				currentTimeView;
	private TextView				trackTitleView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;

	private boolean					blinkVisible										= false;					// Play time visibility while blinking
	/**
	 * Created on the thread that constructs the activity; showTrackInfo and the info lookup paths
	 * post their dialog work through it.
	 */
	private final Handler			handler												= new Handler();
	private int						displayRotation										= (-1);						// Display rotation for orientation changes
	private int						autoPlayTrack										= (-1);						// Play a specific track when service connects

	/**
	 * Connection for the AudioService binding. On connect it refreshes the controls, reconciles
	 * this playlist with the service's and carries out any pending autoplay request.
	 */
	private ServiceConnection		playbackConnection									= new ServiceConnection()
																						{
                                                                                            @Override
                                                                                            public final void onServiceConnected(ComponentName name, IBinder service)
                                                                                            {
                                                                                                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                                                                                                serviceBound = true;

                                                                                                // Does nothing unless the service is on this
                                                                                                // playlist, so a service busy with another list
                                                                                                // leaves these controls alone.
                                                                                                refreshPlaybackUi();

                                                                                                // If the service was already paused on this playlist
                                                                                                // before the bind, the time display starts blinking
                                                                                                // at once.
                                                                                                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                                                                                                {
                                                                                                    startBlinking();
                                                                                                }

                                                                                                if (playlist != null && audioService != null)
                                                                                                {
                                                                                                    Playlist servicePlaylist = audioService.getPlaylist();

                                                                                                    // A service holding a non-empty list keeps it unless
                                                                                                    // it is the same list as ours. In that case the
                                                                                                    // activity adopts the service's instance, so both
                                                                                                    // share one current index and state, and the adapter
                                                                                                    // is pointed at it. A missing or empty service list
                                                                                                    // is replaced by ours.
                                                                                                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                                                                                                    {
                                                                                                        if (playlist.isSameAs(servicePlaylist))
                                                                                                        {
                                                                                                            playlist = servicePlaylist;
                                                                                                            // Same settings as the other hand-offs of this
                                                                                                            // playlist to the service: playerType 3 and autoplay
                                                                                                            // off.
                                                                                                            audioService.playerType = 3;
                                                                                                            audioService.setAutoPlay(false);

                                                                                                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                                                                                                            if (adapter != null)
                                                                                                            {
                                                                                                                adapter.setPlaylist(servicePlaylist);
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        audioService.setPlaylist(playlist);
                                                                                                        audioService.playerType = 3;
                                                                                                        audioService.setAutoPlay(false);
                                                                                                    }

                                                                                                    // A track index from the launch intent wins over
                                                                                                    // autoPlayPending; both are cleared, so the autoplay
                                                                                                    // happens only once.
                                                                                                    if (autoPlayTrack >= 0)
                                                                                                    {
                                                                                                        playTrack(autoPlayTrack);

                                                                                                        autoPlayTrack = -1;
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
                                                                                            public final void onServiceDisconnected(ComponentName name)
                                                                                            {
                                                                                                // Only the flag is cleared; audioService keeps its
                                                                                                // old reference until onDestroy.
                                                                                                serviceBound = false;
                                                                                            }
                                                                                        };

	private ServiceConnection		cacheConnection										= new ServiceConnection()
																						{
                                                                                            @Override
                                                                                            public final void onServiceConnected(ComponentName name, IBinder service)
                                                                                            {
                                                                                                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                                                                                                cacheBound = true;

                                                                                                // The cache first takes in "audio_cache.dat" and is
                                                                                                // then pointed at this activity's own file;
                                                                                                // updateCacheState then reconciles the list rows
                                                                                                // against it.
                                                                                                audioCacheService.mergeFrom("audio_cache.dat");
                                                                                                audioCacheService.setCacheFile("Radio89271_cache.dat");
                                                                                                updateCacheState();
                                                                                            }

                                                                                            @Override
                                                                                            public final void onServiceDisconnected(ComponentName name)
                                                                                            {
                                                                                                // With the reference gone, the cache actions of the
                                                                                                // context menu fall back to intents sent with
                                                                                                // startService; cacheBound stays set until onStop
                                                                                                // unbinds.
                                                                                                audioCacheService = null;
                                                                                                cacheStatusPoller = null;
                                                                                            }
                                                                                        };

	// Toggles the current time view while blinking
	private BlinkTimer				blinkController										= new BlinkTimer(new Runnable()
																														{
                                                                                            @Override
                                                                                            public final void run()
                                                                                            {
                                                                                                // Each tick flips blinkVisible, so successive ticks
                                                                                                // alternate between showing and hiding the time;
                                                                                                // BlinkTimer decides when the ticks come.
                                                                                                if (currentTimeView != null)
                                                                                                {
                                                                                                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                                                                                                    blinkVisible = !blinkVisible;
                                                                                                }
                                                                                            }
                                                                                        });

	// Handles current track time display
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Shows the service position and reposts itself every 1000 ms only while the service
			// reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
			// "0:00". The repost goes through the progress bar when it exists and through the time
			// view otherwise.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int timeElapsedMillis = audioService.getPosition();

                    if (timeElapsedMillis != -1)
                    {
                        progressBar.setProgress(timeElapsedMillis);
                        setCurrentTime(TimeFormatter.format(timeElapsedMillis));
                    }
                    else
                    {
                        progressBar.setProgress(timeElapsedMillis);
                        setCurrentTime("0:00");
                    }

					if (audioService.isPlaying())
					{
                        progressBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}

				int timeElapsedMillis = audioService.getPosition();

				if (timeElapsedMillis != -1)
                {
                    setCurrentTime(TimeFormatter.format(timeElapsedMillis));
                }
                else
                {
                    setCurrentTime("0:00");
                }

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//**********************************************************************
	// Utilities

	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds the share text for one item: the title, then artist, album and year in
		// parentheses, then the URI when it is shareable, all wrapped in listening_to. Example:
		// title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". An item
		// without a title yields its URI alone; a null item, or one with neither title nor URI,
		// gives "", which callers replace with the station name.
		String nowPlaying = "";

		if (audioItem != null)
		{
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of the three parts exists; a title
				// alone stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String text = title + " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
                        {
                            text += (", " + album);
                        }

						if (hasYear)
                        {
                            text += (", " + year);
                        }
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasYear)
                        {
                            text += (", " + year);
                        }
					}
					else if (hasYear)
					{
						text += year;
					}

					title = text + ")";
				}

                if (audioItem.hasShareableUri())
                {
                    // The title is non-empty here, so a space always separates it from the URI.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // The selected track has no title, share its URI
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
		}

		// A non-empty result is wrapped in the listening_to string.
		return(nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying);
	}

	/**
	 * Entry point for ringtone requests once write-settings access exists. It stores the request.
	 * Without storage permission it either shows the rationale dialog or asks directly, and the
	 * grant then arrives in onRequestPermissionsResult. With permission it sets the ringtone at
	 * once and clears the pending pair.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The negative button and any other button drop the pending request; the
                        // cancel listener below does the same for back presses or outside taps.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Asks with the stored request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio89271.this, (new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }), pendingRequestCode);
                                return;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
			}

			// The pending pair stays set here, because onRequestPermissionsResult reads the track
			// position from it.
			ActivityCompat.requestPermissions(this, (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), requestCode);
			return;
		}

        // Request codes match the context menu groups 1 to 3; any other code only clears the
        // pending pair.
        switch (requestCode)
        {
            case 1:
            {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void loadPlaylistViaPlaylistManager(long maxAgeMillis)
	{
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers
        // pass either 0 or 86400000, which is 24 × 60 × 60 × 1000 ms.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.LOAD", null, this, Radio89271_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89271_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	// Show the track info dialog for the given item
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata)
	{
		// Clearing these first means that cancelling the progress dialog no longer cancels a
		// lookup that has already finished.
		trackInfoGetter = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			// Posted to the handler, so the dialog calls run on the handler's thread whichever
			// thread the lookup callback used.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog also drops the progress dialog from the managed dialogs, so it
					// is not re-created on restore.
					removeDialog(dialogGettingTrackInfo);
					fillStreamTrackInfo(audioItem, metadata);
					// New info starts at the top of the scroll view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dialogTrackInfo);
					// A live stream whose lookup gave no metadata (null or the shared empty
					// instance) is remembered, so a later request for that URI shows the dialog
					// without a new lookup.
					if (isNewBadHtml(audioItem.uri) && audioItem.type.isLiveStream()
							&& (metadata == null || metadata == TrackInfo2.empty()))
					{
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It stores the mode as PLAYLIST_MODE, which getPlaylistMode reads first, and
     * shows msg when it is non-empty; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist(): null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

    /**
     * Repeat reaches the service through its setRepeatMode method and the local playlist as a
     * field; REPEAT_MODE is read back whenever a playlist arrives from the manager.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	// Fill the track info fields from SHOUTcast stream metadata
	private void fillStreamTrackInfo(AudioItem audioItem, TrackInfo2 metadata)
	{
		String shoutcastText;

		// Compares by reference with the shared empty instance as well as with null.
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// Example: item title "Station" and song title "Live Show" give "Station", a blank
			// line, then "Live Show"; an empty song title leaves the item title alone.
			trackInfoTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title);
			// Five lines joined by the platform line separator: online or offline from status !=
			// 0, current and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Stream items carry no artist, album or year, so those fields are blanked and
		// onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share onClickListener, which tells them apart by its which argument; back
		// presses and outside taps go to onCancelListener.
		new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
	}

	// Update play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing with the service on this playlist; otherwise play is
		// shown. Example: if the service plays another playlist, isPlaying is true but play stays
		// visible here.
		boolean show = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

		if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

		if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
	}

	// True if the cached file for this key exists
	private boolean cacheFileExists(String key)
	{
		AudioCacheService cache = audioCacheService;
		// The key is the cache item's file name, which the cache service resolves to a path; a
		// null or empty key, or an unbound service, gives false.
		return(cache != null && key != null && key.length() > 0 && new File(cache.getFilePath(key)).exists());
	}

	// True unless this URL is the last one that returned bad HTML
	private boolean isNewBadHtml(String uri)
	{
		// A null URI also gives false, so no lookup is started for it.
		return(uri != null && !uri.equals(lastBadHtml));
	}

	// The track info helpers (Radio89271TrackInfoCallback, Radio89271ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfo()
	{
		// Forget the info task
		trackInfoGetter = null;
	}

	void refreshTrackInfoState()
	{
		// No lookup is pending any more
		gettingTrackInfo = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	// Runs the cache sync task again, in place of one still running
	private void updateCacheState()
	{
		if (syncTask != null)
		{
			syncTask.cancel(true);
		}
		// A fresh task is made each time because an AsyncTask executes only once; activity is set
		// before execute so doInBackground can read it.
		syncTask = new SyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The screen returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which
	 * retries through setRingtoneWithPermission when access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	// Hand the newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// If the service already holds newPlaylist itself, the index carried in
				// newPlaylist is trusted. Otherwise the service's current track has to be found in
				// newPlaylist.
				if (servicePlaylist != newPlaylist)
				{
					// A different list returns early, so the service keeps its own playlist
					// untouched.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// If the service list's current index still points at the service's current
					// item, that index is reused. Otherwise the item is searched for in
					// newPlaylist by equality, then by URI. For example, an item found at position
					// 5 sets index 5, while -1 fails isValidIndex and leaves newPlaylist's own
					// index in place.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// newPlaylist takes over the service's playback state before the hand-off.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is created lazily and reused, so a new message replaces the text on screen
			// instead of queueing another toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Color the playback controls; -1 takes the color from the toolbar theme
	private void applyToolbarColor(int color)
	{
		// With -1 and no toolbar theme, the previous toolbarTextColor stays in use.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarTextColor = color;
			}
		}
		else
		{
			toolbarTextColor = color;
		}

		secondaryColor = toolbarTextColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		}

		// Icons are tinted with SRC_IN, so only their shape takes the color; the title and time
		// take it as text color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(toolbarTextColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(toolbarTextColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone(int position, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and a phone radio for TYPE_RINGTONE; each failure shows a long toast.
		// getRingtoneTypeName throws for any type other than the three RingtoneManager ones, which
		// are the only types callers here pass.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // type, and reports back by broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	// Display string in current time field
    private void setCurrentTime(String currentTimeText)
	{
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

		if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
	}

	/**
	 * Moves the playlist to the track, hands the playlist to the service and sends a play intent
	 * carrying TRACK_INDEX. Without a service, only the playlist index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index moves even when no play intent follows.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		// A null item from the adapter rejects positions outside the list.
		if ((adapter != null ? adapter.getItem(position): null) != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(audioIntent);

			// Nulling the view makes the next refreshPlaybackUi re-read and show the service's
			// now-playing text.
			trackTitleView = null;

			// When the service is not bound yet, this binds with the play intent and leaves the
			// refresh to onServiceConnected.
			if (!serviceBound)
			{
				serviceBindRequested = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	// Display string on status line
    private void setTrackTitle(String trackTitle)
	{
        // statusText is updated even when the view is missing, so instance state keeps it.
        statusText = trackTitle;

		if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;

		// Maps each RingtoneManager type to its display string; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

			case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

			case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

			default:
            {
                throw(new IllegalArgumentException("Invalid type: " + type));
            }
		}

		return(getString(resId));
	}

	private static String getAnalyticsEvent()
	{
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return("Radio".toLowerCase() + "_event");
	}

	// Ask the playlist manager to expand the playlist from the track resources
	private void expandPlaylistViaPlaylistManager()
	{
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio89271_PlaylistManager.class);
		// The template carries the name, the source, the current shuffle mode, repeat OFF and this
		// class as owner. It is placed in the manager's shared current playlist before the intent
		// is sent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = "Radio89271/radio_playlist_416339_432666_89271";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
        Radio89271_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The four resource arrays give the file, title, description and type of each track;
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
        // loads read.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio89271_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio89271_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio89271_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio89271_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89271_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops the spinner again.
		startRefreshSpinner();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
        {
            return;
        }

		// The adapter is created on the first call only; later calls swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio89271));
		}
		else
		{
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
		}

		// Each new playlist starts a cache sync, so the row states match it.
		updateCacheState();

        // Restore the saved top list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when none
            // was saved.
            int trackIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        // Pending autoplay runs only when the service is preparing, or is paused on a different
        // list. Example: with autoPlayTrack 3 and the service paused on another playlist, track 3
        // plays; with the service playing this list nothing plays, but the request is still
        // cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean shouldAutoPlay = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !shouldAutoPlay))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Returns before clearing autoPlayPending, which is already false here.
                    return;
                }

                boolean shouldAutoPlay = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !shouldAutoPlay))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
	}

	private SharedPreferences getAudioPreferences()
	{
        // A fixed-name file, unlike the per-activity getPreferences file that holds the list
        // position.
        return(getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Lookup order: the stored PLAYLIST_MODE, the playlist's mode, the service's mode, then
		// SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that matches no
		// ShuffleMode constant.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return(playlist.shuffleMode);
            }

            if (audioService != null)
            {
                return(audioService.getShuffleMode());
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return(shuffleMode);
	}

	private void savePlaybackState()
	{
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is saved as 0.
            int lastTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastTrackIndex == -1)
            {
                lastTrackIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", lastTrackIndex);

                    if (playlist != null)
                    {
                        // The playlist's state name and current index are stored next to the list
                        // position in the per-activity file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}

	private boolean isPlayingThisPlaylist()
	{
		// Uses isSameAs, so an equivalent list held by the service counts even when it is another
		// object.
		return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	// Show the current time again and stop blinking it
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// From Android 6.0 (Build.VERSION_CODES.M), writing system settings needs a grant the
			// user gives in the settings screen; earlier levels have no runtime check.
			return(Settings.System.canWrite(this));
		}

		return(true);
	}

	// True unless the device has no phone radio
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as a phone; only PHONE_TYPE_NONE marks a device without a phone
		// radio.
		return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Start the refresh progress, or remember to start it once the menu item exists
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
            // Expanding the action view shows its progress. refreshSpinning is saved in instance
            // state, so a re-created activity starts the spinner again once the menu exists.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even when there is no menu item, so a later onCreateOptionsMenu does not restart
		// the spinner.
		refreshSpinning = false;
	}

	// Update UI per playback state
    private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is set only when the view has not been looked up yet; playTrack and
				// onStop null it to force this.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int timeElapsedMillis = audioService.getPosition();

				setCurrentTime(timeElapsedMillis != -1 ? TimeFormatter.format(timeElapsedMillis) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps a single updater loop when this runs several times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistViaPlaylistManager()
	{
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.action.SAVE", null, this, Radio89271_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89271_playlist.json");
        // The manager's shared current playlist is set before the SAVE intent, and a
        // PLAYLIST_SAVED broadcast comes back when the save is done.
        Radio89271_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	// User selected a track in the list
	@Override
    public final void onItemClick(int trackPosition)
	{
		// Negative positions are ignored.
		if (trackPosition < 0)
		{
			return;
		}

		playTrack(trackPosition);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// Create context menu for a track in the recycler view
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition)
	{
		// Group ids name the action and item ids carry the track position; onContextItemSelected
		// switches on the group. Track info (6) needs a non-null item, ringtone (1) also needs a
		// phone radio, and the enable flags gate groups 1 to 4.
		if (playlist != null && playlist.isValidIndex(trackPosition))
		{
			AudioItem audioItem = playlist.getItem(trackPosition);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (enableRingtones && isPhoneDevice())
			{
				menu.add(1, trackPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (enableNotifications)
			{
				menu.add(2, trackPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (enableAlarms)
			{
				menu.add(3, trackPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (enableSharing)
			{
				menu.add(4, trackPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return(getString(R.string.Radio89271_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from the activity_000_classes array.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

    @Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(parentReachability.isReachable(this, "material"));
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, a granted request goes on to the storage permission step and
		// a refused one is dropped; every request code still reaches super.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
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
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Play hands the playlist to the service and resumes at its current index (0 without a
			// playlist); with no service bound, the tap does nothing.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex(): 0));
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
			else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
			else if (viewId == R.id.prev)
			{
				// When the service is on this playlist it changes track itself; otherwise only the
				// playlist index moves, and the list is redrawn so the highlight follows.
				if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

				if (playlist != null)
				{
					playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
                // The toggle reads getPlaylistMode, so a stored preference outranks the playlist's
                // own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and starts from OFF
				// when there is no playlist.
				Playlist.RepeatMode nextStyle = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (nextStyle)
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
						break;
				}
			}
		}
	}

	// Handle context menu selections
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An id of -1 carries no track position, so the item goes to super.
		if (itemId == -1)
		{
			return(super.onContextItemSelected(item));
		}

		switch (item.getGroupId())
		{
			case 6:
			{
				// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
				// starts the lookup.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(dialogGettingTrackInfo);
					}
				}
				break;
			}

			case 1:
			{
				if (enableRingtones)
				{
					// Write-settings access comes first; without it the request waits in the
					// pending fields until onActivityResult.
					if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
					else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
				}
				break;
			}

			case 2:
			{
				if (enableNotifications)
				{
					if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
					else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
				}
				break;
			}

			case 3:
			{
				if (enableAlarms)
				{
					if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
					else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
				}
				break;
			}

			case 4:
			{
				if (enableSharing)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Shares the item's text, or the station name when the item yields
							// none.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a new request code from IdGenerator. With flags
						// 0, getService returns an existing equal PendingIntent with its old
						// extras, so a shared code would replay an earlier track.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

                        // The autoplay intent names the track, player type, playlist id, manager
                        // prefix and title for AudioService, and carries a second PendingIntent
                        // that loads the playlist file.
                        Intent autoplayIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
						autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
						}

                        autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio89271_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio89271_PlaylistManager.createLoadIntent(this, "Radio89271_playlist.json");
                        autoplayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service downloads directly; otherwise the same request
							// goes out as a DOWNLOAD intent with autoplay on.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
                                Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
								audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
								audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(audioIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return(true);
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return(true);
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return(true);
						}

                        Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
						startService(audioIntent);
						return(true);
					}
				}
				break;
			}

			case 13:
            {
                // Cancelling needs the bound cache service; without it the group falls through to
                // the final return of true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return(true);
                    }
                }
                break;
            }

			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the track.
				playTrack(itemId);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return(true);
			}

			case 16:
			{
				// Pause here, and stop in group 17, act only when the service holds this playlist
				// and the position is playable.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
				{
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return(true);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
				{
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return(true);
				}
				break;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// If the service is on this list with a playable track, playback stops and the
					// URI's count resets to 0; otherwise only the count resets, and only when the
					// cache service is bound. The list is redrawn when either case applied.
					boolean enqueued = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            // The cache service's count for this track's URI goes back
                            // to 0.
                            audioCacheService.setCount(playlist.getUri(itemId), 0);
                        }

                        enqueued = true;
					}
					else if (audioCacheService != null)
					{
                        audioCacheService.setCount(playlist.getUri(itemId), 0);
                        enqueued = true;
					}

					if (enqueued)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return(true);
                        }
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
							return(true);
						}

                        Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
						startService(audioIntent);
						return(true);
					}
				}
				break;
			}

			default:
			{
				return(super.onContextItemSelected(item));
			}
		}

		// Every handled group that does not return earlier reports true here.
		return(true);
	}

	// Perform startup stuff
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts link this activity with AudioService, SetRingtoneService and the
		// playlist manager.
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio89271_activity_title);

		// Playback controls
		ViewStub ctrlStub = (ViewStub) findViewById(R.id.music_controls);

		if (ctrlStub != null)
		{
			// The controls stub is inflated with radio_controls before the play, pause and stop
			// buttons are looked up.
			ctrlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			ctrlStub.setInflatedId(View.NO_ID);
			View expanded = ctrlStub.inflate();

			if (expanded == null)
			{
				ctrlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Connect layout objects
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultIndex(this);
		}

		// Restore values remembered across screen rotations and activity re-creations
		boolean trackInfoPending;

		// trackInfoPending is true when the dialog was showing or a lookup was running; it makes
		// the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Launch extras are read only on a fresh start, so a rotation does not replay the
			// autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from it and
        // arrives later by broadcast, while a plain list is built here from the resource arrays
        // and shown at once. While it is loading, no new request is sent; a fresh start only
        // recomputes the flags, and a running expansion shows the spinner.
        if (!Radio89271_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio89271_track_types, R.array.Radio89271_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist up to one day old is used unless track info is being shown
                loadPlaylistViaPlaylistManager(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Create the playlist from the track resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio89271/radio_playlist_416339_432666_89271";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Radio89271_track_files,
                        R.array.Radio89271_track_titles,
                        R.array.Radio89271_track_descriptions,
                        R.array.Radio89271_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio89271_track_types, R.array.Radio89271_track_files);
            }

            if (Radio89271_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

		// Make volume buttons control MUSIC instead of NOTIFICATIONS
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Rotation of the default display at creation time.
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id; onPrepareDialog refreshes the contents on each showDialog.
		switch (id)
		{
			case dialogTrackInfo:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both end showingTrackInfo, so the dialog is not
                                // brought back after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
			}

            case dialogGettingTrackInfo:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and drops the progress dialog, so a later
                        // request builds a fresh one.
                        if (trackInfoGetter != null)
                        {
                            trackInfoGetter.cancel(true);
                            trackInfoGetter = null;
                            gettingTrackInfo = null;

                            removeDialog(dialogGettingTrackInfo);
                        }
                    }
                });

                return dialog;
            }

			default:
				return(super.onCreateDialog(id));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (enableShareAction)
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

		// The refresh item exists only for expandable playlists; a spin requested before the menu
		// existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
        // Stops any running lookup, the blink timer and the service reference before the activity
        // goes away.
        if (trackInfoGetter != null)
        {
            trackInfoGetter.cancel(true);
            trackInfoGetter = null;
        }

        gettingTrackInfo = null;

        blinkController.stop();
        audioService = null;

		super.onDestroy();
	}

	//	Handle extra built-in action bar items, return TRUE if handled
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylistViaPlaylistManager();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Without a playlist, the repeat items count as unhandled and go to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";

				// The service's text is used whenever it has a track, even on another playlist,
				// but the no_track placeholder is never shared. Example: text "Song" and a
				// shareable URI u give listening_to("Song") followed by a space and u.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUri())
					{
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing else to share, the text names the station.
				if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items change the mode yet report unhandled, so super receives them
				// too.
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
			return(super.onOptionsItemSelected(item));
		}

		return(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is stored on every pause.
		savePlaybackState();

		configChanging = false;
	}

	// Managed dialogs get onCreateDialog() the first time only, then onPrepareDialog() on every showDialog()
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream status and description) is shown with its
		// heading and line only when its text is non-empty, and hidden otherwise; an empty title
		// shows track_has_no_title.
		if (id == dialogTrackInfo)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog lays out the text; before
							// layout the ScrollView has no content height to scroll into.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (horizontalLine != null)
					{
						horizontalLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == dialogGettingTrackInfo)
		{
			// Start fetching the track info; the track info dialog is shown when it arrives
			final AudioItem item = gettingTrackInfo;

			if (item != null)
			{
				// Live streams go to StreamInfoTask unless the URI is lastBadHtml, in which case
				// the dialog opens at once with empty info.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						gettingTrackInfo = item;

						StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio89271AudioLoadListener(this, item));
						trackInfoGetter = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				gettingTrackInfo = item;

				TrackInfoCallback listener = new Radio89271TrackInfoCallback(this, item);

				// Assets are opened from the playlist folder joined to the URI, or from the URI
				// alone when there is no folder. Example: folder "tracks" and uri "a.mp3" open
				// "tracks/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoGetter = assetTask;

					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the lookup state is cleared and the
						// info runnable is posted instead.
						e.printStackTrace();
						trackInfoGetter = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							handler.post(new Radio89271ShowInfoRunnable(this, item));
						}
						return;
					}
				}

				// Every other item is looked up remotely by its URI.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoGetter = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// With no item to look up, an error runnable is posted.
			if (handler != null)
			{
				handler.post(new Radio89271ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setRingtoneWithPermission. The track position is read from
		// pendingRingtoneType, and a refusal does nothing. The pending pair is cleared for every
		// code.
		switch (requestCode)
		{
			case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

			case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

			case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

			default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
		}

        pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // If the manager last expanded the list, it is expanded again; if the manager last saved
        // it, the saved file is loaded with a max age of 86400000 ms.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Radio89271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylistViaPlaylistManager();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistViaPlaylistManager(86400000L);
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
        // Marks that the activity is being re-created for a configuration change; onPause clears
        // the flag.
        configChanging = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        // These keys are the ones onCreate reads back.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again from PodcastPreferences on each start.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The START intent binds the audio service; the request flag is set first, so playTrack
		// does not bind a second time before the connection arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

            Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound)
		{
			// bindService returns false when no binding is made, so cacheBound tells onStop
			// whether to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers on LocalBroadcastManager get only broadcasts sent within this process.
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
                localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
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
                localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// Restores the controls when the service is still bound from an earlier start.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Radio89271_PlaylistManager.isSaving(this))
        {
            savePlaylistViaPlaylistManager();
        }

		if (syncTask != null)
		{
            syncTask.cancel(true);
            syncTask = null;
        }

		// A pending bind counts here too, since unbindService must match the earlier bindService.
		if (serviceBound || serviceBindRequested)
		{
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null)
		{
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Dropped so the next start looks them up again and re-reads the now-playing text.
		trackTitleView = null;

        progressBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color was supplied; the text color is applied either way.
		if (backgroundColor != -1)
		{
			customBackgroundColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(customBackgroundColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
    protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The activity's layout is audio_main.
		setContentView(R.layout.audio_main);
	}

	// Receive broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistManager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it is playing this playlist or none
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // updateService above compares the service's list with the playlist before it is
                // replaced. valueOf throws IllegalArgumentException for a stored repeat name that
                // matches no constant.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist resultPlaylist = Radio89271_PlaylistManager.getCurrentPlaylist();

                if (resultPlaylist != null)
                {
                    playlist = resultPlaylist;
                    // After a load or expand, repeat is the stored mode (OFF when none is stored)
                    // and shuffle comes from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is then reconciled, the list redrawn, and the result saved back
                    // through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistViaPlaylistManager();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // A service already paused on the loaded list makes the time blink.
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is expanded from the resource arrays.
                expandPlaylistViaPlaylistManager();
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist resultPlaylist = Radio89271_PlaylistManager.getCurrentPlaylist();

                if (resultPlaylist != null)
                {
                    // Same as a load, except that nothing is saved here, since expansion already
                    // asked the manager to save, and the spinner stops even when no playlist came
                    // back.
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            if (!"com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.seltetra.radios.de.elsalvador.Radio89271.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs action, which is stopping the spinner; loading and
                // saving errors change nothing.
                String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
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

	// Receive broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and the new title and zeroes the time; Stopped resets
                // progress, shows play and blanks the title unless it reads no_track; Playing
                // refreshes the controls; Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // After any state change, the rows are redrawn and the cache states resynced.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar == null)
                {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (progressBar != null)
                {
                    // SEEK_POSITION is in milliseconds and is 0 when absent.
                    int timeElapsedMillis = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(timeElapsedMillis);
                    setCurrentTime(TimeFormatter.format(timeElapsedMillis));
                    return;
                }

                int timeElapsedMillis = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(timeElapsedMillis));
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the line does not read no_track, so the line stays empty after a
                // stop.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // After a stop the status line stays blank
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // Display the message returned by the audio service
                String errorMsg = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                // The error message replaces the status line.
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache files and the player
    final class SyncTask extends AsyncTask
    {
        /**
         * Set by updateCacheState before execute; doInBackground reads the activity's playlist and
         * service fields from the worker thread.
         */
        Radio89271 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean updated = false;

            if (currentPlaylist != null && cache != null)
            {
                // isWifi is true when external storage is mounted; cached files count as present
                // only then.
                boolean isWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean isNetworkAvailable = NetworkState.isAvailable();

                if (audioService != null)
                {
                    // currentItem is the empty item when the service is on another list, so no row
                    // matches it as active.
                    boolean isSourcePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = (isSourcePlaylist ? audioService.getCurrentItem(): AudioItem.empty());

                    int playlistSize = currentPlaylist.size();

                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem itemToCheck = currentPlaylist.getItem(index);
                        if (itemToCheck != null)
                        {
                            String uri = itemToCheck.uri;

                            boolean isActiveTrack = itemToCheck.isSameAs(currentItem);

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                // A pinned entry stays pinned only with storage mounted and its
                                // file present. A DOWNLOADED entry becomes pinned under those same
                                // conditions, and is reset to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        cache.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only with a network and only
                                // for downloadable, non-live items. A PLAYING or STREAMING state
                                // on any row other than the active track becomes STOPPED.
                                if (isNetworkAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (itemToCheck.isDownloadable() && !itemToCheck.type.isLiveStream())
                                    {
                                        cache.download(itemToCheck.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSourcePlaylist || !isActiveTrack))
                                {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The active track takes STREAMING or PLAYING while playing, and
                            // PAUSED while paused; in any other service state it is skipped.
                            if (isSourcePlaylist && isActiveTrack)
                            {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying())
                                {
                                    newState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cache.setState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service to check against
                    int playlistSize = currentPlaylist.size();

					// Rows whose stored-file state already matches the storage check are skipped
					// without marking an update.
					for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem itemToCheck = currentPlaylist.getItem(index);
                        if (itemToCheck != null)
                        {
                            String uri = itemToCheck.uri;

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cache.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether any cache entry changed.
            return(new Boolean(updated));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
