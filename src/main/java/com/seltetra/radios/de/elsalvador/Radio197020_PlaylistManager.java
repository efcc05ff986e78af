/*
 * Runs playlist work on a background worker thread. A LOAD intent reads a saved playlist file and
 * checks its age. EXPAND rebuilds the in-memory playlist from string-array resources named in the
 * intent, and SAVE writes the in-memory playlist to a file. Each action records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static isLoading, isExpanding
 * and isSaving checks work without a service instance. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field and handed to AudioService; a CANCEL
 * intent is acted on in onStartCommand.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio197020_PlaylistManager  extends IntentService
{
	/**
	 * Extras read from incoming intents; EXTRA_FILE_NAME is also echoed back in the loaded,
	 * not-loaded, saved and error broadcasts.
	 */
	public static final String EXTRA_FILE_NAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_ARRAY_RESOURCE_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_ARRAY_RESOURCE_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_ARRAY_RESOURCE_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_ARRAY_RESOURCE_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras only written into outgoing broadcasts: the status name on error and not-loaded
	 * results, and the playlist id on loaded, expanded and some error results.
	 */
	public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio197020.PlaylistManager";
	/**
	 * Actions and broadcasts are namespaced as the preferences name plus a dot; getActionPrefix
	 * exposes this prefix to code outside the class.
	 */
	private static final String ACTION_PREFIX = PREFS_NAME + ".";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a LOAD intent has no max-age extra;
	 * createLoadIntent sets that extra to 0, which turns the age check off instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; //1440min = 1day = 24hr

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing in this class resets it, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader field serves both loading and saving, the expander serves expanding;
	 * onStartCommand and onDestroy flag them on the main thread while onHandleIntent uses them on
	 * the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name,
	 * so setStatus has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//current playlist in memory
	private static Playlist currentPlaylist;

	//-----------------------------------------------------------------------------------------------
	//static

	/**
	 * Returns action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Creates a Load intent
	 */
	static Intent createLoadIntent(Context ctxt, String fileName)
	{
		// The max age is 0, so loadPlaylist accepts a saved file of any age.
		Intent rVal = new Intent(ACTION_LOAD, null,
			ctxt, Radio197020_PlaylistManager.class);

		rVal.putExtra(EXTRA_FILE_NAME, fileName);
		rVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return rVal;
	}

	/**
	 * Checks current status to determine if the playlist is being expanded
	 * @param context Context
	 * @return <code>true</code> if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks current status to determine if the playlist is being loaded
	 * @param context Context
	 * @return <code>true</code> if the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
		// with a save.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks current status to determine if the playlist is being saved
	 * @param context Context
	 * @return <code>true</code> if the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns status from shared preferences
	 * @param context Context
	 * @return Status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Without a stored value this returns UNKNOWN; a stored name matching no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus rVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(pref != null && pref.contains(STATUS))
		{
			String temp = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			
			rVal = PlaylistStatus.valueOf(temp);
		}
		
		return rVal;
	}
	
	/**
	 * Returns the current memory-resident playlist or <code>null</code>
	 * if it hasn't been loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the current memory-resident playlist.
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Load a previously-saved playlist.
	 * @param filename Filename
	 * @param maxAgeMillis Maximum age for saved file in milliseconds
	 * @return The loaded playlist or <code>null</code>
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist rVal = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before the load, so age runs from the request. Example: checkTime
				// 90,000,000 and a file timestamp of 10,000,000 give age 80,000,000 ms, within the
				// 86,400,000 ms default, so the result is FRESH.
				final long checkTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
				// then reports the cancel.
				if(!loader.isCancelled())
				{
					if(!loader.hasFailed())
					{
						long modTime = loader.timestamp;

						long age = checkTime - modTime;

						// A max age of zero or less skips the check; with a positive max age, a
						// negative age (timestamp later than checkTime) counts as STALE.
						if(maxAgeMillis <= 0 ||
							(age >= 0 && age <= maxAgeMillis))
						{
							rVal = loader.createPlaylist(this);

							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other I/O failures, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rVal;
	}

	/**
	 * Save playlist to a file and broadcast the result.
	 * @param playlist Playlist
	 * @param filename Filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input fails before the status becomes SAVING; the error broadcast carries
		// the filename only when it is not null.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	
	    	broadcastError(filename, null);
	    	
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field with one wrapping the playlist lets a CANCEL flag this save,
		// while onDestroy leaves it unflagged as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			
			// SAVED is stored before the broadcast, so a receiver calling readStatus sees the
			// finished state.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILE_NAME, filename);

			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	
	    	broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// commit writes synchronously, so the stored status is in place before the next step on
		// this worker thread and before any broadcast that follows.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
        	MODE_PRIVATE);

		if(pref != null)
		{
	        SharedPreferences.Editor editor = pref.edit();

	        if(editor != null)
	        {
	        	editor.putString(STATUS, status.name());

	        	editor.commit();
	        }
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status field rather than a parameter, so every caller sets the status first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			intent.putExtra(EXTRA_FILE_NAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	//-----------------------------------------------------------------------------------------------
	//non-static
	
	public Radio197020_PlaylistManager()
	{
		super("Radio197020_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained once per service instance; every result broadcast goes through it and stays
		// inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is not flagged; otherwise a pending or running loader is marked
		// CANCELLED. A pending or running expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
			}
		}

		if(builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel(); 
		}
		
		super.onDestroy();
	}

	/**
	 * Handle the loading, expanding or saving of a Playlist serialized to disk.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    //
	    // -- Load playlist
	    //
	    
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is validated, so isLoading reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if(fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
			    	
			    	broadcastError(fileName, null);
			    	
			    	return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Checked after the load returns: the cancel flag, a cancelled loader, or a
				// cancelled expander left from an earlier EXPAND in this instance all end as
				// CANCELLED_LOADING with an error broadcast.
				if(cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(fileName, null);
					
					return;
				}

				if(playlist != null)
				{
					//
					// -- Build intent to actually notify of results
					//

					if(playlist != null)
					{
						// AudioService gets the playlist first, and currentPlaylist is set before
						// the broadcast, so a receiver calling getCurrentPlaylist sees the new
						// one; the status stays FRESH from loadPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						bIntent.putExtra(EXTRA_FILE_NAME, fileName);
						bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(bIntent);
					}
				}
				else
				{
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING after a cancelled open.
					bIntent.putExtra(EXTRA_STATUS, status.name());
					bIntent.putExtra(EXTRA_FILE_NAME, fileName);

					broadcastManager.sendBroadcast(bIntent);
				}
			}
		    
		    //
		    // -- Expand playlist
		    //

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion starts from the in-memory playlist; without one it ends as
				// ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
				Playlist prevPlaylist = currentPlaylist;

				if(prevPlaylist != null)
				{
					final String prevPlaylistId = prevPlaylist.id;
					
					//just to get strings arrays
					Resources resources = getResources();

					// Each resource ID defaults to 0 when its extra is absent; the four arrays go
					// to expand as files, titles, descriptions, track types.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAY_RESOURCE_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RESOURCE_ID, 0);
					int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RESOURCE_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RESOURCE_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

					// A null filename is not equal to "", so with the save flag set this is still
					// true and savePlaylist later rejects it as ERROR_SAVING; only an empty
					// filename turns saving off.
					boolean saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the flag is checked before building; a cancel arriving during expand is
					// caught by the isCancelled check after it.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, prevPlaylist.id);

						playlist = null;

						return;
					}
					else if(prevPlaylist != null && resources != null)
					{
						// The new playlist takes the previous id and name here, and the previous
						// shuffle mode, repeat mode and owner class below, so these carry over to
						// the expanded playlist.
						builder = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);

						if(builder != null)
						{
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descs = resources.getStringArray(descArrayId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayId);

							//set playlist state
							builder.shuffleMode = prevPlaylist.shuffleMode;
							builder.repeatMode = prevPlaylist.repeatMode;
							builder.ownerClassName = prevPlaylist.ownerClassName;

							//expand playlist
							playlist = builder.expand(files, titles, descs, trackTypes).
								build();
						}
					}

					//check whether the expansion was cancelled meanwhile
					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, prevPlaylistId);
						
						return;
					}

					if(playlist != null)
					{
						// With saving requested, the status then moves on from EXPANDED to SAVING
						// and to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						//
						// -- Build intent to actually notify of results
						//

						if(playlist != null)
						{
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = playlist;

							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(bIntent);
						}

						if(saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, prevPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}

		    //
		    // -- Save playlist
		    //

			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is in memory now; if none has been loaded or expanded,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
			    
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				
				savePlaylist(playlist, filename);
			}

		    //
		    // -- Cancel playlist
		    //

			else if (ACTION_CANCEL.equals(action))
			{
			    //handled in onStartCommand
			}
		}
	}

	/**
	 * Cancels long-running operations and stops the service.
	 * @param intent Intent
	 * @param flags Flags
	 * @param startId Start ID
	 * @return Start mode
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load, save or expansion already running on the worker thread instead of
			// waiting behind it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				//cancel a running load or save
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				//cancel a running expansion
				if(builder != null)
				{
					builder.cancel();
				}
				
				// After stopSelf the CANCEL intent is still passed to super and queued, where
				// onHandleIntent does nothing with it.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
