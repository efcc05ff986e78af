/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps the status in a volatile field and commits it to shared preferences, so
 * the static readStatus helpers can query progress from other components. The static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND takes as its source and
 * SAVE writes out. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the running loader and expander; onDestroy cancels unfinished work but leaves the loader
 * running while the status is SAVING.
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

public class Radio83052_PlaylistManager extends IntentService {

	/**
	 * Request actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys for request intents and broadcasts; FILENAME is used in both, while STATUS and
	 * PLAYLIST_ID are only put into broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key holding the status name, written by setStatus and read back by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio83052.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
	 * and setCurrentPlaylist; onHandleIntent replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the job in progress so that onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio83052_PlaylistManager() {
		super("Radio83052_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit; without
	 * the extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Radio83052_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ); // no maximum age

		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale or missing. Cancel leaves the status
	 * as it was, which is LOADING on the LOAD path; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
		Playlist result = null;

		this.fileLoader = new Playlist.PlaylistLoader();
		if ( null != this.fileLoader )
		{
			try
			{
				// The time is taken before loading, so the time spent loading doesn't add to the
				// file's measured age.
				final long now = System.currentTimeMillis();

				this.fileLoader.load( this, filename );
				if ( this.fileLoader.isCancelled() || this.fileLoader.hasFailed() )
				{
					// Cancelled: the status stays unchanged. Failed: ERROR_LOADING
					if ( this.fileLoader.hasFailed() )
					{
						this.setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
				else
				{
					// Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
					// earlier has age 90,000,000 and is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					final long age = now - this.fileLoader.timestamp;
					if ( maxAgeMillis > 0 && (  age < 0 || age > maxAgeMillis ) )
					{
						this.setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = this.fileLoader.createPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( final FileNotFoundException fnfe )
			{
				// Listed before IOException because FileNotFoundException is a subclass of it; a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException ioe )
			{
				ioe.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN until setStatus has written once; otherwise it maps the stored name back
	 * with Enum.valueOf, which throws IllegalArgumentException for a name that matches no
	 * constant.
	 */
	static PlaylistStatus readStatus( final ContextWrapper cw )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( null != prefs )
		{
			if ( prefs.contains( PREFS_KEY_STATUS ) )
			{
				result = Enum.valueOf( PlaylistStatus.class, prefs.getString( PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return result;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the file entirely; that case and any
	 * IOException from save both end in ERROR_SAVING and an ERROR broadcast, which carries the
	 * filename when it isn't null.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		boolean ok = false;

		if ( null != playlist && null != filename && !"".equals( filename ) )
		{
			// SAVING is set before the save starts, so onDestroy leaves this loader running.
			this.setStatus( PlaylistStatus.SAVING );
			this.fileLoader = new Playlist.PlaylistLoader( playlist );
			if ( null != this.fileLoader )
			{
				try
				{
					this.fileLoader.save( this, filename );
					ok = true;
					this.setStatus( PlaylistStatus.SAVED );
					final Intent bc = new Intent();
					bc.setAction( ACTION_PLAYLIST_SAVED );
					bc.addCategory( Intent.CATEGORY_DEFAULT );
					bc.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( bc );
				}
				catch ( final IOException ioe )
				{
					ioe.printStackTrace();
				}
			}
		}

		if ( !ok )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( filename, null );
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus sees the new value.
	 */
	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( null != prefs )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor )
			{
				editor.putString( PREFS_KEY_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status current at call time, so callers must set the failure status before
	 * calling.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent bc = new Intent();
		bc.setAction( ACTION_ERROR );
		bc.addCategory( Intent.CATEGORY_DEFAULT );
		bc.putExtra( EXTRA_STATUS, status.name() );
		if ( null != filename )
		{
			bc.putExtra( EXTRA_FILENAME, filename );
		}
		if ( null != playlistId )
		{
			bc.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( bc );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding( final ContextWrapper cw )
	{
		return PlaylistStatus.EXPANDING == Radio83052_PlaylistManager.readStatus( cw );
	}

	static boolean isLoadingOrExpanding( final ContextWrapper cw )
	{
		final PlaylistStatus status = Radio83052_PlaylistManager.readStatus( cw );

		return PlaylistStatus.LOADING == status
			|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding( final ContextWrapper cw )
	{
		final PlaylistStatus status = Radio83052_PlaylistManager.readStatus( cw );

		return PlaylistStatus.SAVING == status
			|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled
		if ( this.status != PlaylistStatus.SAVING )
		{
			if (this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
				this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so within one service
	 * instance a LOAD, EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( null != intent )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the request starts.
				this.setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L );
				if ( null != filename && !"".equals( filename ) )
				{
					final Playlist playlist = this.loadPlaylist( filename, maxAgeMillis );
					// Cancellation wins over any result: a playlist that did load is dropped when
					// the flag, the loader or the expander reports cancelled.
					if ( this.cancelled
						|| ( null != this.fileLoader && this.fileLoader.isCancelled() )
						|| ( null != this.expander && this.expander.isCancelled() )
						)
					{
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else
					{
						if ( null != playlist )
						{
							if ( null != playlist )
							{
								// AudioService is told before currentPlaylist changes and before
								// the broadcast goes out.
								AudioService.onPlaylistLoaded( playlist );
								final Intent bc = new Intent();
								bc.setAction( ACTION_PLAYLIST_LOADED );
								bc.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = playlist;
								bc.putExtra( EXTRA_FILENAME, filename );
								bc.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( bc );
							}
						}
						else
						{
							final Intent bc = new Intent();
							bc.setAction( ACTION_PLAYLIST_NOT_LOADED );
							bc.addCategory( Intent.CATEGORY_DEFAULT );
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							bc.putExtra( EXTRA_STATUS, this.status.name() );
							bc.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( bc );
						}
					}
				}
				else
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				// EXPANDING is set before the source is checked, so a missing currentPlaylist
				// still ends in ERROR_EXPANDING with an ERROR broadcast that has no extras but the
				// status.
				this.setStatus( PlaylistStatus.EXPANDING );
				final Playlist sourcePlaylist = currentPlaylist;
				if ( null != sourcePlaylist )
				{
					final String sourcePlaylistId = sourcePlaylist.id;

					Playlist playlist = null;

					// Resource ids of the string arrays of files, titles, descriptions and track types to add
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, so with the flag set savePlaylist still
					// runs and ends in ERROR_SAVING; an empty filename skips the save.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A CANCEL that arrived before this point ends the job before anything is
					// built.
					if ( cancelled )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, sourcePlaylist.id );
						return;
					}
					else if ( null != sourcePlaylist )
					{
						final Resources res = this.getResources();
						if ( null != res )
						{
							// The expander is built with the source's id and title and then given
							// its description, image, author and owner class before the added
							// tracks go in.
							this.expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );
							if ( null != this.expander )
							{
								// An id extra that was not sent stays 0 and is passed to
								// getStringArray as it is.
								final String[] fileStrings = res.getStringArray( filesResId );
								final String[] titleStrings = res.getStringArray( titlesResId );
								final String[] descriptionStrings = res.getStringArray( descriptionsResId );
								final String[] trackTypeStrings = res.getStringArray( trackTypesResId );
								this.expander.description = sourcePlaylist.description;
								this.expander.image = sourcePlaylist.image;
								this.expander.author = sourcePlaylist.author;
								this.expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = this.expander.expand( fileStrings, titleStrings, descriptionStrings, trackTypeStrings ).build();
							}
						}
					}

					// A cancel during expansion discards the built playlist, even when build
					// returned one.
					if ( null != this.expander && this.expander.isCancelled() )
					{
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, sourcePlaylistId );
					}
					else
					{
						if ( null != playlist )
						{
							this.setStatus( PlaylistStatus.EXPANDED );
							// Called with the expanded playlist, before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded( playlist );
							if ( null != playlist )
							{
								final Intent bc = new Intent();
								bc.setAction( ACTION_PLAYLIST_EXPANDED );
								bc.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = playlist;
								bc.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( bc );
							}
							// The save runs after EXPANDED has been broadcast, so the persisted
							// status then moves on to SAVING and then SAVED or ERROR_SAVING.
							if ( saveAfterExpanding )
							{
								this.savePlaylist( playlist, filename );
							}
						}
						else
						{
							this.setStatus( PlaylistStatus.ERROR_EXPANDING );
							this.broadcastError( null, sourcePlaylistId );
						}
					}
				}
				else
				{
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself; with no currentPlaylist it goes straight
				// to ERROR_SAVING.
				this.setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				this.savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker reaches it, so a CANCEL
	 * affects a job that is already in progress.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{

		if ( null != intent && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			this.cancelled = true;
			if ( null != this.fileLoader )
			{
				this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( null != this.expander )
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}

		// A CANCEL intent is still passed on here and queued; onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
}
