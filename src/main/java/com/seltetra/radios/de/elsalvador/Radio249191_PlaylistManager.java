/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so static helpers
 * such as readStatus and isLoadingOrExpanding can query progress from any component. A loaded or
 * expanded playlist becomes the shared static currentPlaylist, which a later EXPAND or SAVE
 * request works on, so a LOAD or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread before queuing, so they can flag the running loader or
 * expander.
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

public class Radio249191_PlaylistManager extends IntentService {

    	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio249191.PlaylistManager.";
        private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";

        // Actions
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        // Extra parameters
        public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        /**
         * Read as a long; zero or a negative value turns off the staleness check in loadPlaylist.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        /**
         * Each resource id extra names a string array; the EXPAND branch reads all four and passes
         * them to the expander in the order files, titles, descriptions, track types.
         */
        public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        /**
         * Honoured only when EXTRA_FILENAME is not empty; see the EXPAND branch.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

        /**
         * Carries PlaylistStatus.name(), letting a receiver tell why an ERROR or NOT_LOADED
         * broadcast was sent.
         */
        public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


        // Broadcasts
        public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        /**
         * Sent when loading ends without a playlist and without a cancel, with EXTRA_STATUS set to
         * STALE, NOT_FOUND or ERROR_LOADING.
         */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        /**
         * Sent for cancels, missing input, and expand or save failures; EXTRA_STATUS says which.
         */
        public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        // Preferences
        private static final String PREF_FILE = "com.seltetra.radios.de.elsalvador.Radio249191.PlaylistManager";
        /**
         * Preferences key under which setStatus stores the status name and readStatus reads it
         * back.
         */
        private static final String KEY_STATUS = "STATUS";

        /**
         * Volatile because the worker thread replaces these objects while onStartCommand and
         * onDestroy read them on the main thread to cancel work.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;

        // Set when a cancel request arrives.
        private volatile boolean cancelled;

        /**
         * In-memory copy of the status last passed to setStatus; the broadcasts read it to fill
         * EXTRA_STATUS.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Static so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE
         * read it, and other classes reach it through the static accessors.
         */
        private static Playlist currentPlaylist;

        /**
         * Set in onCreate, so every broadcast below relies on onCreate having run first.
         */
        private LocalBroadcastManager broadcastManager;

        public Radio249191_PlaylistManager()
        {
                // The name is given to the IntentService worker thread.
                super("Radio249191_PlaylistManager");
        }

        @Override
        public void onCreate()
        {
                super.onCreate();
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
                // A loader that is loading or saving is marked CANCELLED unless the status is
                // SAVING, so a shutdown during a save leaves that loader's state untouched.
                if ((status != PlaylistStatus.SAVING) && (loader != null)
                                && (loader.isLoading() || loader.isSaving())) {
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ((expander != null)
                                && (expander.isPending() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                // IntentService runs this on its single worker thread, one queued intent at a
                // time, so the branches below never overlap each other.
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Defaults to one day
                                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                86400000L);
                                Playlist playlist = null;
                                // A null or empty filename fails at once with ERROR_LOADING and an
                                // error broadcast, without creating a loader.
                                if ((filename != null) && !"".equals(filename)) {
                                        playlist = loadPlaylist(filename, maxAgeMillis);
                                } else {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                // loadPlaylist returns null on cancel without changing the status,
                                // so this check turns that case into CANCELLED_LOADING; it also
                                // catches a cancel that arrived after a successful load, and that
                                // playlist is then dropped.
                                if (cancelled 
                                                || ((loader != null) && loader.isCancelled())
                                                || ((expander != null) && expander.isCancelled())) {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                if (playlist != null) {
                                        if (playlist != null) {
                                                // AudioService is told first, and currentPlaylist is
                                                // set before sending, so a receiver calling
                                                // getCurrentPlaylist sees the new playlist.
                                                AudioService.onPlaylistLoaded(playlist);
                                                // Send a broadcast 
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                currentPlaylist = playlist; 
                                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                } else {
                                        // Send a broadcast 
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The status here is whatever loadPlaylist left: STALE,
                                        // NOT_FOUND or ERROR_LOADING.
                                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                }

                        } else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                Playlist newPlaylist = null;
                                // Expansion works on the playlist from the last successful LOAD or
                                // EXPAND, or one placed with setCurrentPlaylist; without one, the
                                // outer else reports ERROR_EXPANDING with no id.
                                final Playlist playlist = currentPlaylist;
                                if (playlist != null) {
                                        // The id is captured before expansion so every later error
                                        // broadcast names the source playlist.
                                        final String playlistId = playlist.id;
                                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                        // An empty filename forces false, so no save is attempted
                                        // after expanding.
                                        final boolean shouldSaveAfterExpanding =
                                                        (!"".equals(filename) ? 
                                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
                                                                        : false);
                                        // Only the flag from onStartCommand is checked here,
                                        // because no expander exists yet for this request.
                                        if (cancelled) {
                                                // This task was cancelled.
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlist.id);
                                                return;
                                        } else if (playlist != null) {
                                                final Resources resources = getResources();
                                                if (resources != null) {
                                                        // The new expander is stored in the field so a
                                                        // cancel arriving during expand can reach it; its
                                                        // constructor takes only id and name, so title,
                                                        // description and owner class are copied over below.
                                                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                                        if (expander != null) {
                                                                // All four arrays are fetched before expanding and
                                                                // passed to expand in this same order.
                                                                String[] files = resources.getStringArray(filesResId);
                                                                String[] titles = resources.getStringArray(titlesResId);
                                                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                                expander.title = playlist.title;
                                                                expander.description = playlist.description;
                                                                expander.ownerClassName = playlist.ownerClassName;
                                                                newPlaylist = expander.expand(
                                                                                files, titles, descriptions, trackTypes).build();
                                                        }
                                                }
                                        }
                                        // A cancelled expansion is reported as CANCELLED_EXPANDING
                                        // even if build returned a playlist, which is then
                                        // dropped.
                                        if ((expander != null) && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                                return;
                                        }

                                        if (newPlaylist != null) {
                                                // EXPANDED is set before AudioService and receivers
                                                // are told, and currentPlaylist is replaced before
                                                // the broadcast, as in LOAD.
                                                setStatus(PlaylistStatus.EXPANDED);
                                                AudioService.onPlaylistExpanded(newPlaylist);
                                                if (newPlaylist != null) {
                                                        // Send a broadcast 
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = newPlaylist; 
                                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                                        broadcastManager.sendBroadcast(broadcastIntent);
                                                }

                                                // Saving runs synchronously on this thread and moves
                                                // the status on to SAVED or ERROR_SAVING, each with
                                                // its own broadcast.
                                                if (shouldSaveAfterExpanding) {
                                                        savePlaylist(newPlaylist, filename);
                                                }
                                        } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                        
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // SAVE always uses currentPlaylist; with none set, or with a null
                                // or empty filename, savePlaylist reports ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                final Playlist playlist = currentPlaylist;
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                savePlaylist(playlist, filename);
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancellation is handled in onStartCommand.
                        }
                }
        }
        
        /**
         * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
         * while onHandleIntent is busy with earlier work instead of waiting behind it. The cancel
         * intent is still passed to super and queued, and onHandleIntent does nothing with it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                // Set first so onHandleIntent's own checks see the cancel even if
                                // no loader or expander exists yet; nothing in this class clears
                                // it, so it holds for the rest of this service instance.
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                // stopSelf asks the service to stop; onDestroy then repeats the
                                // loader and expander cancellation where they are still active.
                                stopSelf();
                        }
                }
                return super.onStartCommand(intent, flags,  startId);
        }
        
        /**
         * Returns null for every outcome except a fresh playlist. Cancel leaves the status
         * unchanged; the other outcomes set it to STALE, NOT_FOUND or ERROR_LOADING.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis)
        {
                Playlist playlist = null;
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // The time is taken before load, so the age is measured from the
                                // start of the load rather than its end.
                                long currentTime = System.currentTimeMillis();
                                loader.load(this, filename);
                                // Failure sets ERROR_LOADING here; for a cancel, the caller's
                                // check in onHandleIntent sets CANCELLED_LOADING.
                                if (loader.isCancelled() || loader.hasFailed()) {
                                        // Loading was cancelled or aborted.
                                        if (loader.hasFailed()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                        return playlist;
                                }

                                // Example: with the default max age of 86400000 ms, a file stamped
                                // 90000000 ms ago is STALE and one stamped 3600000 ms ago passes;
                                // a timestamp in the future gives a negative age and is also
                                // STALE. A max age of 0, as createLoadIntent sends, skips the
                                // check.
                                long age = currentTime - loader.timestamp;
                                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                                        setStatus(PlaylistStatus.STALE);
                                        return null;
                                }

                                // The playlist is built only after the age check, so stale data
                                // never becomes currentPlaylist.
                                playlist = loader.createPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                        } catch (FileNotFoundException e) {
                                // NOT_FOUND is kept apart from other IO errors so receivers can
                                // tell a missing file from an unreadable one; this catch must stay
                                // before IOException, its superclass.
                                setStatus(PlaylistStatus.NOT_FOUND);

                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }

        private void savePlaylist(Playlist playlist, String filename)
        {
                // A null playlist or a null or empty filename falls straight through to
                // ERROR_SAVING.
                if ((playlist != null) && (filename != null) && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Stored in the shared loader field so onDestroy can see it; onDestroy
                        // skips cancelling it while the status is SAVING.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader != null) {
                                try {
                                        loader.save(this, filename);
                                        setStatus(PlaylistStatus.SAVED);

                                        // Send a broadcast 
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                                        // Returning here keeps a successful save from reaching the
                                        // error path below.
                                        return;
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }
                // Reached on bad input or an IOException from save; the error broadcast carries
                // the filename.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }

        private void broadcastError(String filename, String playlistId)
        {
                // Send a broadcast 
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current status tells receivers which failure this was; filename and id are
                // added only when known, so receivers must allow for either being absent.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                }
                if (playlistId != null) {
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }

                broadcastManager.sendBroadcast(broadcastIntent);
        }

        static Intent createLoadIntent(Context context, String filename)
        {
                // Explicit intent aimed at this service; the caller still has to pass it to
                // startService.
                Intent intent = new Intent(ACTION_LOAD, null, context, Radio249191_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Max age 0 turns off the staleness check, so a load started from here accepts a
                // file of any age.
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        static Playlist getCurrentPlaylist()
        {
                // Holds the playlist from the last successful LOAD or EXPAND, or from
                // setCurrentPlaylist; null before any of these.
                return currentPlaylist;
        }

        static void setCurrentPlaylist(Playlist playlist)
        {
                // Lets other code seed the playlist that EXPAND and SAVE will act on.
                currentPlaylist = playlist;
        }

        static boolean isExpanding(ContextWrapper context)
        {
                // These checks read the persisted status, not the field, so they work from any
                // context without a service instance and still show the last status written after
                // the service has stopped.
                return (readStatus(context) == PlaylistStatus.EXPANDING);
        }


        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);
                return ((status == PlaylistStatus.LOADING) 
                                || (status == PlaylistStatus.EXPANDING));
        }

        static boolean isSavingOrExpanding(ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);
                return ((status == PlaylistStatus.SAVING) 
                                || (status == PlaylistStatus.EXPANDING));
        }

        private void setStatus(PlaylistStatus status)
        {
                // The field is updated first for the broadcasts in this process; commit writes
                // synchronously, so a readStatus right after sees the new value.
                this.status = status;
                final SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if (sharedPrefs != null) {
                        final SharedPreferences.Editor editor = sharedPrefs.edit();
                        if (editor != null) {
                                editor.putString(KEY_STATUS, status.name());
                                editor.commit();
                        }
                }
        }

        static PlaylistStatus readStatus(ContextWrapper context)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                final SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS)) {
                        // valueOf accepts the stored text because setStatus stores only enum
                        // names; UNKNOWN applies only when the key is missing.
                        status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }

        public static String getActionPrefix() {
                // Exposes the action prefix so other code can build or match actions in the same
                // namespace.
                return ACTION_PREFIX;
        }

}
