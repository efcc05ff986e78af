/*
 * Runs playlist work in an Android IntentService: a load intent reads a saved playlist file and
 * checks its age, an expand intent rebuilds the current playlist from four string-array resources
 * and can save it, and a save intent writes the current playlist to a file. Each branch moves the
 * status through setStatus and ends with one local broadcast (loaded, not loaded, expanded, saved
 * or error) carrying the filename, playlist id or status as extras. The result is kept in a static
 * field that AudioService is told about and that getPlaylist returns. Loader and expander fields
 * are shared with the main thread so that a cancel can reach the running job.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. The
 * status is written to shared preferences so other components can read it through readStatus.
 * CANCEL is acted on in onStartCommand, so it does not wait behind the intent already running.
 */
public class Radio83056_PlaylistManager extends IntentService
{

	/**
	 * Action strings are compared in onHandleIntent and onStartCommand to pick the branch for an
	 * intent.
	 */
	private final static String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.LOAD";

	private static String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager";

	/**
	 * Static, so it outlives each service instance. setPlaylist and a successful load or expand
	 * write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;


		
	/**
	 * Gives UNKNOWN when no status key is stored. Otherwise the stored name is parsed with
	 * valueOf, which throws IllegalArgumentException for a name that is not a constant; setStatus
	 * only ever stores constant names.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (PREF_STATUS))
		{	status = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	}

	public static String getPrefix ()
	{
		return (PREFS_NAME + ".");
	}
	
	public Radio83056_PlaylistManager () 	
	{
		// IntentService uses this name for its worker thread.
		super("Radio83056_PlaylistManager");
	}

	static Intent createLoadIntent (Context context, String filename)
	{
		// An explicit intent aimed at this service; the caller still has to pass it to
		// startService.
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio83056_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// a max age of 0 means the saved playlist never goes stale
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	static void setPlaylist (Playlist playlist)
	{	currentPlaylist = playlist;
	}

	
	private final static String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

	/**
	 * Ids of the four string-array resources used by expand; an absent extra reads as 0, so the
	 * caller must supply all four.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, and each
	 * carries CATEGORY_DEFAULT.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private final static String BROADCAST_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_SAVED";	

	private final static String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.ERROR";


	/**
	 * These helpers read the stored status rather than the field, so they work from any
	 * ContextWrapper, even when no service instance exists.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{	PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{	PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}

	
	static Playlist getPlaylist ()
	{
		return currentPlaylist;
	}

	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * is using these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written only by a CANCEL intent. It is checked after a load returns and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for the EXTRA_STATUS of broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREF_STATUS = "STATUS";

	private final static String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.EXPAND";

	private final static String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.SAVE";

	private final static String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.CANCEL";

	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * load leaves the status at whatever the caller set.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist result = null;	
		// The field is replaced for each load, so a CANCEL that arrives meanwhile marks this
		// loader.
		loader = new Playlist.PlaylistLoader ();
		if (loader != null)
		{	
			try
			{
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long nowInMillis = System.currentTimeMillis ();
							
				loader.load (this, filename);	
				if (!loader.isCancelled () && !loader.hasFailed ())
				{
					// Example: maxAge 86,400,000 (one day) and a timestamp two hours old gives an
					// age of 7,200,000, which is within range, so the status is FRESH. A timestamp
					// in the future gives a negative age and STALE.
					long ageInMillis = nowInMillis - loader.timestamp;
					if (maxAge <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAge))
					{	result = loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
					else 
					{	setStatus (PlaylistStatus.STALE);			
					}	
				}					
				else if (loader.hasFailed ())
				{	setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{	setStatus (PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException e)
			{	e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);			
			}
		}
		return result;
	}
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
		// without writing anything.
		if (playlist == null || filename == null || "".equals (filename))
		{	setStatus ((PlaylistStatus.ERROR_SAVING));
			broadcastError (filename, null);
		}
		else
		{	
			setStatus (PlaylistStatus.SAVING);
			// The loader is built around the playlist in order to write it, and it replaces the
			// loader field; onDestroy does not cancel the loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null)
			{	
				try
				{
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra (EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast (broadcastIntent);
				}
				catch (IOException e)
				{	e.printStackTrace ();	
					setStatus ((PlaylistStatus.ERROR_SAVING));
					broadcastError (filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus already sees the new value when the broadcast that
	 * follows is sent.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{	
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{	
				editor.putString (PREF_STATUS, status.name ());
				editor.commit ();
			}
		}
	}
		
	/**
	 * Takes the extra from the status field, so callers call setStatus first. Filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra (EXTRA_STATUS, status.name ());

		if (filename != null)
		{	broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{	broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate ();
      // onCreate runs before any onHandleIntent call, so every broadcast in this class can use
      // this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{					
		// A loader is left alone during a save so that the write is not cut off. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{	if (loader != null && (loader.isPending() || loader.isRunning()))
			{	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{	expander.cancel ();
		}
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is stored before the filename is checked, so readers see the load as
				// under way at once.
				setStatus (PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				Playlist result = null;
				if (filename == null || "".equals (filename))
				{	setStatus (PlaylistStatus.ERROR_LOADING);			
					
					broadcastError (filename, null);
					
				}
				else 
				{	result = loadPlaylist (filename, maxAge);
					// The flag is checked before the result. A load cancelled through
					// onStartCommand is reported as CANCELLED_LOADING even if a playlist was
					// built.
					if (cancelled)
					{	setStatus (PlaylistStatus.CANCELLED_LOADING);			
						
						broadcastError (filename, null);
							
					}
					else if ((loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ()))
					{	setStatus (PlaylistStatus.CANCELLED_LOADING);			

						broadcastError (filename, null);
						
					}
					else 
					{	if (result != null)
						{	if (result != null)
							{	AudioService.onPlaylistLoaded (result);
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers that call getPlaylist
								// get the new playlist.
								currentPlaylist = result;
									
								broadcastIntent.putExtra (EXTRA_FILENAME, filename);
								broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast (broadcastIntent);
							}
						}
						else
						{	Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

							// The status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
							broadcastIntent.putExtra (EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast (broadcastIntent);
						}
					}
				}
				
			}
			else if (ACTION_EXPAND.equals (action))
			{					
				setStatus (PlaylistStatus.EXPANDING);

				// Needs a playlist from an earlier load or from setPlaylist. Without one the
				// status becomes ERROR_EXPANDING and the error broadcast has no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist result = null;

					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// Example: a null filename with the flag true gives save true, and
					// savePlaylist then reports ERROR_SAVING. An empty filename or a false flag
					// gives save false.
					boolean save = (!("".equals (filename)) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{	
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError (null, playlist.id);
						// Returns before any resources are read, leaving the status at
						// CANCELLED_EXPANDING.
						return;
						
					}
					else if (playlist != null)
					{
						Resources res = getResources ();
						if (res != null)
						{	
							// The expander gets the id and title here and the author, image URL
							// and owner class name below, all before expand runs.
							expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
							if (expander != null)
							{	
								String[] files = res.getStringArray (filesResId);
								String[] titles = res.getStringArray (titlesResId);
								String[] descriptions = res.getStringArray (descriptionsResId);
								String[] trackTypes = res.getStringArray (trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								// The four arrays are passed in this fixed order to expand, and
								// build gives the new playlist.
								result = (playlistExpander.expand (files, titles, descriptions, trackTypes).build ());
							}
						}
					}				
					// Cancellation is checked only after expand returns, so a playlist built by a
					// cancelled expander is dropped.
					if ((expander != null && expander.isCancelled ()))
					{	setStatus (PlaylistStatus.CANCELLED_EXPANDING);			
						
						broadcastError (null, playlistId);
						
					}
					else 
					{	if (result != null)
						{	setStatus (PlaylistStatus.EXPANDED);			

							// Receives the expanded playlist, before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded (result);
							
							if (result != null)
							{	Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
									
								broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast (broadcastIntent);
							}
							// The save runs after the expanded broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (save)
							{	savePlaylist (result, filename);
							}
						}
						else
						{	setStatus (PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError (null, playlistId);
						}
					}
				}
				else
				{	setStatus (PlaylistStatus.ERROR_EXPANDING);

					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{	
				// SAVING is stored before the inputs are checked; savePlaylist replaces it with
				// ERROR_SAVING if they are invalid.
				setStatus (PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			}
			else if (ACTION_CANCEL.equals (action))
			{		
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
					
			if (ACTION_CANCEL.equals (action))
			{	cancelled = true;
				if (loader != null)
				{	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{	expander.cancel ();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();	
			}
		}
		
		// The parent call queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return (super.onStartCommand(intent, flags, startId));
	}

}
