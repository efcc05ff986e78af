/*
 * Shows one radio station's playlist in a list, plays it through a bound audio service and keeps
 * each row's download state in step with a bound cache service. The playlist is either built
 * straight from resource arrays or, when those arrays call for expanding, loaded, expanded and
 * saved by a playlist manager service that answers with local broadcasts. AudioServiceReceiver and
 * PlaylistManagerReceiver turn those broadcasts into updates of the play/pause buttons, elapsed
 * time, seek bar, title and list. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so each visible period is paired. A
 * long press on a row offers track info (looked up by background tasks behind a progress dialog),
 * sharing, setting the track as a system sound after permission checks, and cache actions.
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

/**
 * Playlist screen and playback controls for this station; it listens to row clicks and row context
 * menus from AudioListAdapter and to clicks on its own control buttons.
 */
public class Radio197025 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing so
	 * onSaveInstanceState can store it, and compared with the no_track string before the title is
	 * cleared.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * Stays -1 until onCreate asks StationNames for the default index; the share actions use it
	 * for the station-name fallback text.
	 */
	int stationId = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColorBase;
	private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSession.StatusListener cacheListener;
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means no request, and it is reset to -1 once served.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item: the title, then album, artist and year in parentheses
	 * joined by ", ", then the URI when the item says it is shareable. Example: title "Song", no
	 * album, artist "Band", year "1999" gives "Song (Band, 1999)" before it is put into the
	 * listening_to string. With no title only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String fullTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				// Despite its name this local holds item.year, and that year is what gets
				// appended.
				String genre = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				fullTitle = title;
				if (haveAlbum || haveArtist || haveGenre) {
					fullTitle += " (";
					if (haveAlbum) {
						fullTitle += album;
						if (haveArtist) {
							fullTitle += ", " + artist;
						}
						if (haveGenre) {
							fullTitle += ", " + genre;
						}
					} else if (haveArtist) {
						fullTitle += artist;
						if (haveGenre) {
							fullTitle += ", " + genre;
						}
					} else if (haveGenre) {
						fullTitle += genre;
					}
					fullTitle += ")";
				}
				// The URI follows the title and any parentheses after a single space.
				if (item.hasShareableUri()) {
					if (fullTitle.length() > 0) {
						fullTitle += " ";
					}
					fullTitle += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					fullTitle = item.uri;
				}
			}
		}
		// An empty track text gives an empty result, so the caller falls back to the station name.
		String str = fullTitle.length() > 0 ? getString(R.string.listening_to, fullTitle) : "";
		return str;
	}

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
	 * permission dialogs and the system's permission and settings results; -1 means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;

	/**
	 * Records the request first because the answer may come back later, through
	 * onRequestPermissionsResult or the rationale dialog. With the storage permission already
	 * granted the sound is set at once and the pending values are cleared; otherwise the user is
	 * asked, directly or after the rationale dialog.
	 */
	private void ensureStoragePermission(int requestCode, int itemId) {
		pendingRequestType = requestCode;
		pendingRequestItem = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the confirm dialog comes first;
			// OK goes on to the system request, while Cancel or dismissing it drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								boolean granted = false;
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										granted = true;
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										granted = false;
										break;
								}

								if (granted) {
									// The stored type is reused as the request code so
									// onRequestPermissionsResult can tell which sound type was
									// wanted.
									ActivityCompat.requestPermissions(Radio197025.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
								} else {
									pendingRequestType = -1;
									pendingRequestItem = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Only codes 1, 2 and 3 map to a RingtoneManager type; any other code sets nothing,
			// but the pending values are still cleared.
			switch (requestCode) {
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action on this station's JSON file and passes maxAge in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.action.LOAD",
				null, this, Radio197025_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197025_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Texts for the track info dialog (id 2): filled by showTrackInfo and the info helper classes,
	 * read by onPrepareDialog, and saved and restored across recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog; new info starts at 0.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is in progress; non-null only while a lookup runs, and saved as
	 * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Lookup task now running; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup brought back no info; further requests for that
	 * same URI show the dialog without another lookup. Volatile because lookup callbacks may touch
	 * it from other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Entry point for lookup results. The task and item are cleared at once; the dialog work is
	 * posted to the main thread, where the progress dialog (id 3) is removed, the fields are
	 * filled and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// No info, null or the shared empty instance (compared by identity), shows
					// only the item's title, and the listener section stays empty so
					// onPrepareDialog hides it.
					if (info == null || info == TrackInfo2.empty()) {
						infoTitle = item.title;
					} else {
						String eol = System.getProperty("line.separator");
						String title = info.getSongTitle();
						// When the stream reports a song title it is added under the item title
						// after two line separators; otherwise the item title alone is used.
						infoTitle = (title.length() > 0) ? (item.title + eol + eol
								+ info.getSongTitle()) : item.title;
						// A nonzero status is shown as online, zero as offline.
						String status = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast = status + eol
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					infoShoutcast = shoutcast;
					// Album, artist and year are always cleared on this path, so those rows are
					// hidden in the dialog.
					infoAlbum = "";
					infoArtist = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembers a live stream that gave no info, so onPrepareDialog case 3 shows
					// the empty dialog for it next time instead of fetching again.
					if (Radio197025.this.isNewBadHtml(item.uri) && item.type.isLiveStream()
							&& (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True while the info dialog should be on screen; cleared by its OK button or cancel, saved
	 * across recreation, and used by onCreate to ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Tint for the control icons and text; applyToolbarColors replaces it with the theme's text
	 * color or the color it is given.
	 */
	private int defaultColor = 0xDFFFFFFF;
	/**
	 * Accent color taken from the toolbar theme in applyToolbarColors, falling back to
	 * defaultColor.
	 */
	private int toolbarTintColor = defaultColor;

	/**
	 * Pause is shown only while playing and the service holds this playlist; otherwise play is
	 * shown. The buttons are looked up lazily, and a layout without them is skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the remembered one; a null URI gives false, so
	 * such a stream gets the empty info dialog without a lookup.
	 */
	private boolean isNewBadHtml(String pageUrl) {
		return pageUrl != null && !pageUrl.equals(lastBadHtml);
	}

	// The track info helpers (Radio197025TrackInfoCallback, Radio197025ShowInfoRunnable) call these while they fill the info dialog's fields
	void clearTrackInfoState() {
		// Forget the info task
		infoTask = null;
	}

	void resetDialogState() {
		// No lookup is pending any more
		trackInfoItem = null;
	}

	void updateTrackInfoViews() {
		// onPrepareDialog fills the views from the fields; the new info starts at the top
		trackInfoScrollY = 0;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cache reconciliation task now running; at most one is kept, and onStop cancels it.
	 */
	private MetadataLoadTask metadataTask;

	// Runs the cache state task again, in place of one still running
	private void updateCacheState() {
		// The old task is cancelled so its onPostExecute, which checks isCancelled, does not
		// redraw with stale results.
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
		metadataTask = new MetadataLoadTask();
		metadataTask.owner = this;
		metadataTask.execute();
	}

	/**
	 * Background pass over the playlist that brings each cache entry in line with the files on
	 * storage and with what the service is playing. doInBackground returns whether any entry
	 * changed, and onPostExecute then redraws the list on the main thread. owner must be set
	 * before execute.
	 */
	final class MetadataLoadTask extends AsyncTask {
		Radio197025 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Reads the owner's references once at the start; a null playlist or cache service
			// makes the pass report no change.
			Playlist playlist = owner.playlist;
			AudioCacheService cache = owner.cacheService;
			AudioService audioService = owner.audioService;
			boolean changed = false;
			if (playlist != null && cache != null) {
				// Despite its name this is true only when external storage is mounted; when it is
				// not, every cached file counts as missing.
				boolean online = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				// Queued entries are sent for download only when this network check passes.
				boolean cache_allowed = NetworkState.isAvailable();
				if (audioService != null) {
					boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, current_item is AudioItem.empty()
					// and is_current_playlist is false, so the current-track branch below never
					// runs for this list.
					AudioItem current_item = (is_current_playlist) ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String source_uri = item.uri;
							boolean is_current = item.isSameAs(current_item);
							if (cache.contains(source_uri)) {
								CacheItem cache_item = cache.getItem(source_uri);
								boolean item_changed = false;
								// An entry flagged as cached whose file is gone is marked as not
								// downloaded.
								if (cache_item.cached) {
									boolean file_exists = (online && cache != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(cache.getFilePath(cache_item.fileName)).exists());
									if (!file_exists) {
										cache.setDownloaded(source_uri, false);
										item_changed = true;
									}
								} else {
									// An entry in DOWNLOADED state that is not flagged as cached
									// is settled by the file: flagged as cached if the file
									// exists, reset to NONE if not.
									if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached_file_exists = (online && cache != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(cache.getFilePath(cache_item.fileName)).exists());
										if (cached_file_exists) {
											cache.setDownloaded(source_uri, true);
										} else {
											cache.setState(source_uri, CacheItem.CacheState.NONE);
										}
										item_changed = true;
									}
								}
								CacheItem.CacheState state = cache_item.state;
								// Entries in PLAYING or STREAMING that are not the current track
								// of this playlist are set to STOPPED; QUEUED entries start
								// downloading when the network check passes and the item is a
								// downloadable non-stream.
								if (!cache_allowed || state != CacheItem.CacheState.QUEUED) {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!is_current_playlist || !is_current)) {
										cache.setState(source_uri, CacheItem.CacheState.STOPPED);
										item_changed = true;
									}
								} else {
									if (item.isDownloadable() && !item.type.isStream()) {
										cache.download(item.uri);
									}
								}
								changed |= item_changed;
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; this sets changed, so the list
							// redraws on every pass during playback.
							if (is_current_playlist && is_current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setState(source_uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(source_uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (audioService.isPaused()) {
										cache.setState(source_uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no playing states
					// are touched.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String source_uri = item.uri;
							if (cache.contains(source_uri)) {
								CacheItem cache_item = cache.getItem(source_uri);
								boolean item_changed = false;
								if (cache_item.cached) {
									boolean file_exists = (online && cache != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(cache.getFilePath(cache_item.fileName)).exists());
									if (!file_exists) {
										cache.setDownloaded(source_uri, false);
										item_changed = true;
									}
								} else {
									if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached_file_exists = (online && cache != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(cache.getFilePath(cache_item.fileName)).exists());
										if (cached_file_exists) {
											cache.setDownloaded(source_uri, true);
										} else {
											cache.setState(source_uri, CacheItem.CacheState.NONE);
										}
										item_changed = true;
									}
								}
								changed |= item_changed;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			}
			// Boxed because AsyncTask's untyped result carries the flag to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only for a task that was not cancelled and saw a change.
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Works out the control tint and applies it to the play, pause and stop icons and to the title
	 * and time text. Opaque white as input means "no color given": the toolbar theme's text color
	 * is used when a theme is set, otherwise defaultColor is kept. Example: onCreate passes
	 * 0xFFFFFFFF, so the theme color applies until onToolbarSwatchReady passes a real color.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == 0xFFFFFFFF) {
			int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (style != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
			}
		} else {
			defaultColor = toolbarTextColor;
		}
		toolbarTintColor = defaultColor;
		// Accent color from the same toolbar theme, with defaultColor as fallback when the theme
		// has none.
		int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (style != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), defaultColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}
		trackTitle = (TextView) findViewById(R.id.time_current);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One toast is created and reused, so each message is set on the same instance before it is
	 * shown.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		// Null or empty messages show nothing.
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

	/**
	 * Checks in order external storage, playlist, index and item type, and shows a long toast for
	 * the first one that fails. A valid non-stream item goes to SetRingtoneService together with
	 * the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (!item.type.isStream()) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A ringtone is refused only when a TelephonyManager exists and reports
						// PHONE_TYPE_NONE; a missing manager lets the request through.
						if (soundType == RingtoneManager.TYPE_RINGTONE && telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * The view is looked up on first use; without one in the layout the text is dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks the track as current in this activity's playlist, takes the item from the adapter,
	 * gives the service this playlist and sends the play action with the track index. If the
	 * service is not bound yet, the same intent is used to bind; otherwise the UI is refreshed at
	 * once. Does nothing when the adapter has no item at that position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate, so this must not run before it.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
						"com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
				// text, since it sets the title only while this is null.
				trackTitleView = null;
				// serviceStarted marks a bind in progress, so onStart does not bind a second time
				// and onStop unbinds.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds "radio_event" by lowercasing "Radio".
	 */
	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the path, modes and owner as the manager's current playlist,
	 * then asks the manager to expand it from the four resource arrays and save it to the JSON
	 * file. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio197025_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio197025/radio_playlist_416339_432666_197025";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle comes from getPlaylistMode; repeat starts OFF, and PlaylistManagerReceiver
		// applies the stored repeat mode once the list is ready.
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// Set before the service starts so the EXPAND action finds this playlist as the current
		// one.
		Radio197025_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio197025_track_files);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio197025_track_titles);
		intent.putExtra(
				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio197025_track_descriptions);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio197025_track_types);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197025_playlist.json");
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then starts a cache
	 * pass, scrolls back to the saved row, and serves an auto-play request if one is waiting and
	 * the service is bound. Returns at once before the list view exists.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this,
							this,
							this,
							playlist, R.layout.audio_list_row_radio197025));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each new playlist gets a cache pass so its rows show the right download and playing
		// states.
		updateCacheState();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Row saved by savePlaybackState under "listIndex"; 0 when none was saved.
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean haveServicePlaylist;
			// The requested track plays only when the service is stopped, or paused on another
			// playlist. Example: service paused on this same playlist, request 5: nothing starts,
			// yet the request is still consumed.
			if (autoPlayTrack >= 0) {
				haveServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !haveServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				// With no explicit track and no pending request there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				haveServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !haveServicePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * True when the resource arrays call for expanding; the playlist then goes through the manager
	 * service, is saved in onStop and reloaded in onRestart. Kept in saved state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * The stored mode comes first; without one it is taken from the playlist, then the service,
	 * and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored string that is not a constant name;
		// setPlaylistMode writes name(), so its own values read back unchanged.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file used for the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Sets the mode on this activity's playlist and on the service's (they may be one object),
	 * stores it with commit, which writes synchronously, and shows the message if it has text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// getPlaylistMode reads this key back before it looks at any playlist.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter and also onto this playlist; the stored value
	 * is what PlaylistManagerReceiver applies to each loaded or expanded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row, and with a playlist its playback state name and current
	 * index, in the per-activity preferences. Needs the layout manager, so nothing is saved before
	 * onCreate sets it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is saved as row 0.
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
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
	 * Gate for every UI update from the service: true only when both exist and the service's
	 * playlist is the same list as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// With the very same object only the playback state is copied over.
				if (servicePlaylist != newPlaylist) {
					// A service playlist that is a different list is left in place; the method
					// returns without handing over the new one.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// If the service's index is unset or no longer points at the item playing, the
					// playing item is looked up in the new list, first by item and then by URI.
					// Example: a reload moved the playing track from index 4 to 7, so the new
					// list's current index becomes 7.
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A track not found leaves the new list's current index as it was built.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's playback state so rows and buttons show it at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Binding callbacks for the audio service. On connect it takes the service from the binder,
	 * refreshes the UI, restarts the blink when paused on this list, settles which playlist object
	 * both sides use, and serves any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder carries a reference to the service instance; this class uses the object
			// directly rather than through intents.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			Playlist servicePlaylist;
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				// A service already holding a non-empty copy of this list wins, and the activity
				// adopts that object so both share one instance; a service with no or an empty
				// playlist gets this one. A non-empty different list on the service is left as it
				// is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service's own auto-play is turned off so only the requests below start
					// playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play request is served here as soon as the service is available.
				// An explicit track index wins over the pending track-0 request; it plays only when
				// the service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the cache service: on connect it merges in "audio_cache.dat", switches
	 * to this station's cache file, and runs a cache pass so rows show the loaded states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
			cacheBound = true;
			// mergeFrom runs before setCacheFile, in that order, on every connect.
			cacheService.mergeFrom("audio_cache.dat");
			cacheService.setCacheFile("Radio197025_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheService = null;
			cacheListener = null;
		}
	};

	/**
	 * True from connect until onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; it covers the gap before the connection arrives.
	 */
	private boolean serviceStarted = false;

	/**
	 * From API 23 the system setting permission must be granted; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Keeps the request, then asks by dialog; OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult picks up from there. Cancel or dismissing
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestType = requestCode;
		pendingRequestItem = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						boolean granted = false;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								granted = true;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								granted = false;
								break;
						}
						if (granted) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
							// Request code 50 is what onActivityResult checks for.
							startActivityForResult(intent, 50);
						} else {
							pendingRequestType = -1;
							pendingRequestItem = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as absent.
	 * Used to hide the ringtone menu entry.
	 */
	private boolean hasTelephony() {
		boolean telephonyFlag;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			telephonyFlag = true;
		} else {
			telephonyFlag = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephonyFlag;
	}

	/**
	 * Switch the context-menu entries and their handlers; the three sound types start off and
	 * sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Which visibility the next blink tick sets.
	 */
	private boolean blinkVisible = false;
	// Toggles the elapsed time view while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refresh menu item, present only while refreshPending is true when the options menu is built.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that progress was asked for before the menu item existed, so onCreateOptionsMenu
	 * can start it; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Expands the refresh item's action view to show progress, or defers until the menu is built.
	 */
	private void updateRefreshAction() {
		boolean delayProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			delayProgress = true;
		}
		progressPending = delayProgress;
	}

	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Updates the title, time and buttons only while the service holds this playlist. The time
	 * comes from the service position through TimeFormatter, with "0:00" for -1 or no track, and
	 * one progress tick is scheduled a second ahead while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					// The title is fetched only while no title view is cached, which holds after
					// onCreate, playTrack and onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if (position != -1) {
						String time = TimeFormatter.format(position);
						setTimeText(time);
					} else {
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					// The first tick is posted on the time view; later ticks repost themselves
					// from progressUpdater.
					if (playing) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Moves the seek bar and time once a second while the service plays, reposting itself on the
	 * seek bar when it was found and otherwise on the time view. The chain ends when playback
	 * stops or when onStop removes it from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setTimeText(time);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					// A new tick is posted only while the service still reports playing.
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String time = TimeFormatter.format(position);
						setTimeText(time);
					} else {
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, give it the stored repeat mode
	 * (OFF when none is stored), and hand the list to the service. Only LOADED saves the list
	 * again. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing = false;
			if ("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist currentPlaylist;
				// Worked out before this playlist is replaced: true when the service has no
				// playlist or holds the same list as the old one, and then the service gets the
				// new list below.
				playing = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
				// Without a stored value the repeat mode is OFF; a stored name that is not a
				// constant makes valueOf throw.
				Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				currentPlaylist = Radio197025_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is saved again with the modes just applied.
					savePlaylist();
					// Set again after syncServicePlaylist, which returns early when the service
					// holds another list.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else {
				if ("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					if ("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						Playlist currentPlaylist;
						playing = (audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
						String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
						Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode playlistMode = getPlaylistMode();
						currentPlaylist = Radio197025_PlaylistManager.getCurrentPlaylist();
						if (currentPlaylist != null) {
							playlist = currentPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = playlistMode;
							syncServicePlaylist(playlist);
							refreshPlaylistAdapter();
							if (playing) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}
						// The refresh progress stops whether or not the manager had a playlist.
						stopRefreshAction();
					} else {
						// PLAYLIST_SAVED needs no action; an ERROR with status ERROR_EXPANDING
						// stops the refresh progress, and other statuses are ignored. An unknown
						// status name makes valueOf throw.
						if (!"com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
								&& "com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.ERROR".equals(action)) {
							String extra = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
							if (extra != null) {
								PlaylistStatus errorType = PlaylistStatus.valueOf(extra);
								switch (errorType) {
									case ERROR_EXPANDING:
										stopRefreshAction();
										break;
									default:
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Saves this playlist to the station's JSON file through the manager service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.action.SAVE", null,
				this, Radio197025_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
				"Radio197025_playlist.json");
		// Published before the service starts so the SAVE action writes this list.
		Radio197025_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Turns audio service broadcasts into UI updates; all are ignored while the service holds
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked first so another playlist's playback never moves this screen's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
				intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// The seek bar is looked up lazily here and in POSITION_CHANGED; onStop
						// clears it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows pause and the now-playing title, and resets the time
					// to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn and a cache pass updates the rows'
				// playing states.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheState();
			} else {
				// The seek bar and time follow the position sent in the extra; 0 when absent.
				if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String position = TimeFormatter.format(seekPosition);
						setTimeText(position);
					} else {
						int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
						String position = TimeFormatter.format(seekPosition);
						setTimeText(position);
					}
				} else {
					if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String str = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
						// An empty text becomes the no_track string; a non-empty one is blanked
						// while the service is stopped, unless the title already shows no_track.
						if (str != null && str.length() != 0) {
							if (audioService != null
									&& audioService.getState() == AudioService.PlaybackState.Stopped
									&& statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								str = "";
							}
						} else {
							str = getString(R.string.no_track);
						}
						setTrackTitle(str);
					} else {
						// TRACK_CHANGED needs no action here; ERROR shows its message, if any, as
						// the title.
						if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
								&& "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
							String extra = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
							if (extra != null) {
								setTrackTitle(extra);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int adapterPosition) {
		if (adapterPosition < 0) {
			return;
		}
		playTrack(adapterPosition);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the playlist index;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is offered only when the row has an item.
				menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, since setAsSound refuses ringtones without
			// it.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio197025_activity_title);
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

	/**
	 * One static checker is shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen; if the permission is now held and a
	 * request is pending, it goes on to the storage check, otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestItem != -1) {
						ensureStoragePermission(pendingRequestType, pendingRequestItem);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service as
	 * intents; previous and next go to the service only while it holds this playlist, and
	 * otherwise move this list's own current track. Shuffle and repeat change the stored modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else {
				if (id == R.id.play) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex;
						// Without a playlist the play action asks for track 0.
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						} else {
							trackIndex = 0;
						}
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
								3);
						startService(intent);
						getEventKey();
						getActivityTitleForAnalytics();
					}
				} else {
					if (id == R.id.pause) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					} else {
						if (id == R.id.prev) {
							// While the service is on another list, previous and next move only
							// this list's marker and redraw the rows.
							if (isPlayingThisPlaylist()) {
								Intent intent = new Intent(audioService.getPreviousAction(), null,
										this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent intent = new Intent(audioService.getNextAction(), null,
											this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this,
												R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// Toggles between SEQUENTIAL and SHUFFLE based on
									// getPlaylistMode, so the stored value decides.
									if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
												getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
												getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
										// starting from this playlist's mode, or OFF without a
										// playlist.
										Playlist.RepeatMode repeatMode = (playlist != null)
												? playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (repeatMode) {
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
														getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
														getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF,
														getString(R.string.repeat_is_off));
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The item id is the playlist index given by onCreateItemContextMenu; -1 and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			AudioItem item;
			// Group 6 records the item and shows the progress dialog; onPrepareDialog for id 3
			// then starts the lookup.
			if (groupId == 6) {
				if (playlist != null) {
					item = playlist.getItem(itemId);
					if (item != null) {
						item.type.isStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
			} else {
				switch (groupId) {
					// Each sound type goes write-settings permission first, then storage
					// permission, then setAsSound, each step only when the permission is missing.
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								ensureStoragePermission(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								ensureStoragePermission(2, itemId);
							} else {
								requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								ensureStoragePermission(3, itemId);
							} else {
								requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					// Shares describeTrack's text, or the station name when that is empty.
					case 4:
						if (shareAllowed) {
							Intent intent = null;
							if (playlist != null) {
								item = playlist.getItem(itemId);
								if (item != null) {
									String message = describeTrack(item);
									if (message.length() == 0) {
										message = getString(R.string.listening_to,
												StationNames.getName(this, stationId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					// Downloads a non-stream track and plays it when done: the play intent carries
					// the index, player type, playlist id, manager prefix, title and a pending
					// reload of the playlist, so the service can play it even after this screen is
					// gone.
					case 11:
						if (playlist != null) {
							item = playlist.getItem(itemId);
							if (item != null && item.isDownloadable() && !item.type.isStream()) {
								int requestCode = IdGenerator.next();
								String title = item.title;
								Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
										itemId);
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
										3);
								if (playlist != null) {
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
											playlist.id);
								}
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
										Radio197025_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE",
											title);
								}
								// Each PendingIntent gets its own request code from IdGenerator,
								// so the two do not collapse into one.
								Intent loadIntent = Radio197025_PlaylistManager.createLoadIntent(this,
										"Radio197025_playlist.json");
								intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(),
												loadIntent,
												0));
								// Flag 0 lets the system return an existing matching
								// PendingIntent.
								PendingIntent pendingIntent = PendingIntent.getService(
										this,
										requestCode,
										intent,
										0);
								// Without a PendingIntent the download is not started and an error
								// toast is shown.
								if (pendingIntent == null) {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									break;
								}
								// A bound cache service is called directly; otherwise the same
								// request goes to AudioCacheService as an intent.
								if (cacheService != null) {
									cacheService.download(item.uri,
											false,
											true, pendingIntent);
								} else {
									intent = new Intent(
											"com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
											item.uri);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
											true);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
						break;
					case 12:
						if (playlist != null) {
							item = playlist.getItem(itemId);
							if (item != null && item.isDownloadable() && !item.type.isStream()) {
								if (cacheService != null) {
									cacheService.download(item.uri);
								} else {
									Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
											item.uri);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
						break;
					case 13:
						if (playlist != null && cacheService != null) {
							item = playlist.getItem(itemId);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getEventKey();
						getActivityTitleForAnalytics();
						break;
					case 16:
						if (audioService != null && playlist != null) {
							boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId));
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(itemId));
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 18:
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// On the current track of the service's list, playback stops and the
							// count resets; on other tracks only the count resets, and only with a
							// bound cache service.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setCount(playlist.getUri(itemId), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setCount(playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							item = playlist.getItem(itemId);
							if (item != null) {
								if (cacheService != null) {
									cacheService.delete(item.uri);
								} else {
									Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
											item.uri);
									startService(intent);
								}
							}
						}
						break;
					// Unknown groups return the superclass result instead of true.
					default:
						return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the radio controls and wires the buttons and list, restores the track info and menu
	 * state, and reads any auto-play request. Then it loads or builds the playlist, unless the
	 * manager is already busy, in which case the broadcasts received once onStart registers the
	 * receivers deliver it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio197025_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so lookups of R.id.music_controls still
			// find it.
			controlsStub.setInflatedId(View.NO_ID);
			View customView = controlsStub.inflate();
			if (customView == null) {
				controlsStub.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		boolean isGettingTrackInfo = false;
		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" is also the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = (trackInfoItem != null);
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not play
		// it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from the JSON file; otherwise
		// the list is built straight from the resource arrays and shown at once.
		if (!Radio197025_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio197025_track_types, R.array.Radio197025_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// 86400000 ms is 24 hours; while the info dialog is shown or a lookup is pending,
				// 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !isGettingTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio197025/radio_playlist_416339_432666_197025";
				expander = expander.fromResources(this,
						R.array.Radio197025_track_files, R.array.Radio197025_track_titles,
						R.array.Radio197025_track_descriptions, R.array.Radio197025_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start works out expandability here; a recreated activity keeps the
			// saved flags.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio197025_track_types, R.array.Radio197025_track_files);
			}
			// While the manager is expanding, the refresh progress is shown or deferred until the
			// menu exists.
			boolean expanding = Radio197025_PlaylistManager.isExpanding(this);
			if (expanding) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Opaque white tells applyToolbarColors to use the toolbar theme's text color.
		applyToolbarColors(0xFFFFFFFF);
	}

	private int displayRotation = -1;

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it;
	 * dialog 3 is the indeterminate progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Inflated without a parent because the AlertDialog hosts it.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and clears its state; with no task running
						// the dialog is only cancelled.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is pinned to the toolbar, or removed when sharing is hidden; the refresh item
	 * is kept only while refreshPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Starts progress that was requested before the menu existed.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The lookup is cancelled so its callback does not post into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * handled marks items handled here; for the rest the superclass result is returned. Since
	 * doSuper starts true, a handled item always returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		boolean doSuper = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items set the mode and still go on to the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// While the service has a track, the text is its now-playing text (skipping no_track)
			// plus a shareable URI; otherwise the playlist's current item is described. The
			// station name is the last fallback.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else {
					// An index of -1 means no current item, so none is described.
					if (playlist != null
							&& playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				doSuper = true;
			} else {
				doSuper = false;
			}
		}
		// Example: an unknown item that the superclass rejects gives false | false, so false; a
		// handled item gives true | true.
		return handled | doSuper;
	}

	/**
	 * Saves the scroll row and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Dialog 2 is refilled from the info fields each time it is shown; dialog 3 starts the lookup
	 * for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		boolean trackInfoVisible;
		String description;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, listeners, description) shows its heading,
				// divider and text only when its text is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						boolean usePrimaryTitle = infoTitle != null && infoTitle.length() > 0;
						String titleContent = usePrimaryTitle ? infoTitle : getString(R.string.track_has_no_title);
						titleText.setText(titleContent);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					description = infoArtist;
					// The same visibility rule repeats below for album, year, listener and
					// description sections.
					trackInfoVisible = (description != null)
							&& description.length() > 0;
					if (trackInfoVisible) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(description);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					description = infoAlbum;
					trackInfoVisible = (description != null)
							&& description.length() > 0;
					if (trackInfoVisible) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(description);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					description = infoYear;
					trackInfoVisible = (description != null)
							&& description.length() > 0;
					if (trackInfoVisible) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(description);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					description = infoShoutcast;
					trackInfoVisible = (description != null)
							&& description.length() > 0;
					if (trackInfoVisible) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(description);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					description = infoDescription;
					trackInfoVisible = (description != null)
							&& description.length() > 0;
					if (trackInfoVisible) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(description);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has been laid out
							// with the new text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				}
				break;
			// With no item to describe, the progress dialog is removed, and the failure told,
			// through a posted call rather than from inside the prepare callback.
			case 3:
				final AudioItem item = trackInfoItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Radio197025ErrorRunnable(this));
					}
				} else {
					// Streams: a URI that differs from the last empty one is fetched by
					// StreamInfoTask; the last empty one shows the empty info at once.
					if (item.type.isStream()) {
						String pageUrl = item.uri;
						if (isNewBadHtml(pageUrl)) {
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio197025AudioLoadListener(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoCallback listener = new Radio197025TrackInfoCallback(this, item);
						// Bundled assets are opened as file descriptors inside the playlist
						// folder; other items are fetched by URI with RemoteInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String fileName = item.uri;
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
								// null or empty folder uses the URI alone.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio197025ShowInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types from ensureStoragePermission; a denial does nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			// EXPANDED makes it expand again, SAVED reloads with the one-day limit, and any other
			// status leaves the playlist as it is.
			PlaylistStatus status = Radio197025_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Notes that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the lookup item only while a lookup is pending, and the dialog's live scroll offset
	 * only while the info dialog is shown; all keys mirror what onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset replaces the saved one so a recreated dialog opens where it was.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers; each step is
	 * guarded so a repeated onStart does not bind or register twice. Ends with a UI refresh, which
	 * does nothing until the service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		// serviceStarted is set before binding, so a second onStart that arrives before the
		// connection completes does not bind again. onStop resets both flags.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
					3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps the cache state of the playlist's tracks
		if (!cacheBound) {
			// bindService returning false leaves cacheBound false, so the next onStart tries
			// again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio receiver takes state, now-playing text, position, track and error broadcasts.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltetra.radios.de.elsalvador.Radio197025.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
	 * stops blinking, progress ticks and refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding.
		if (playlistExpandable) {
			if (!Radio197025_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinds when a bind was issued, even if its connection has not arrived yet.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again, and updatePlaybackUi
		// sets the title afresh.
		trackTitleView = null;
		seekBar = null;
		// The blink and the progress updater start again once the service is bound again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Collapses the refresh progress and clears any deferred start.
		stopRefreshAction();
	}

	/**
	 * Paints the controls bar with the toolbar color when one is given, then retints the controls
	 * from the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// Opaque white means no toolbar color, and the bar keeps its background.
		if (toolbarColor != 0xFFFFFFFF) {
			toolbarColorBase = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColorBase);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Uses the shared audio_main layout, which holds the music_controls stub filled in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
