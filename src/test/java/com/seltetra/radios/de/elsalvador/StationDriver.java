package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a station's screen from the start screen as a user opens it, with AudioService and AudioCacheService
 * bound, on the stand-in stream server, and works its controls, list and menus.
 */
final class StationDriver {

    final String id;
    final String stream;
    final Application app;
    final ServiceController<AudioService> audio;
    final AudioCacheService cache;
    final AndromoActivity screen;
    private final ActivityController<AndromoActivity> screenController;
    private ActivityController<AndromoActivity> reopened;
    private final Class<?> manager;

    StationDriver(String id) throws Exception {
        this.id = id;
        stream = "http://localhost:8090/" + id + "/stream";
        StubStreamServer.ensureStarted();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName(getClass().getPackage().getName() + ".Radio" + id + "_PlaylistManager");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView stations = (ListView) main.findViewById(android.R.id.list);
        int row = Arrays.asList(main.getResources().getStringArray(R.array.stations)).indexOf(id);
        stations.performItemClick(stations.getAdapter().getView(row, null, stations), row, row);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + ".Radio" + id, started.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<AndromoActivity> screenClass = (Class<AndromoActivity>) Class.forName(started.getComponent().getClassName());
        screenController = Robolectric.buildActivity(screenClass, started).setup().visible();
        screen = screenController.get();
        runStartedServices();
    }

    /** Opens a screen as the intent starts it, on the same services; close() leaves it too. */
    AndromoActivity open(Intent intent) throws Exception {
        reopened = build(intent).setup().visible();
        runStartedServices();
        return reopened.get();
    }

    /** A screen that the intent starts, not yet created. */
    @SuppressWarnings("unchecked")
    ActivityController<AndromoActivity> build(Intent intent) throws Exception {
        Class<AndromoActivity> screenClass = (Class<AndromoActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, intent);
    }

    /** Leaves the screen, so that its receivers (LocalBroadcastManager outlives a test) hear no later test. */
    void close() {
        screenController.pause().stop().destroy();
        if (reopened != null) {
            reopened.pause().stop().destroy();
        }
        // and the cache service the screen bound, which has receivers too
        cache.onDestroy();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands the services that were started to them: the playlist manager, AudioService and FileDownloader. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        idle(200);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(200)) {
            String service = intent.getComponent().getClassName();
            if (service.equals(manager.getName())) {
                Robolectric.buildIntentService((Class<IntentService>) manager, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
            }
        }
    }

    /** The manager's own record of what it last did with the playlist. */
    PlaylistStatus managerStatus() throws Exception {
        Method readStatus = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
        readStatus.setAccessible(true);
        return (PlaylistStatus) readStatus.invoke(null, screen);
    }

    /** What the now-playing notification starts when it is tapped. */
    Intent notificationIntent() {
        PendingIntent tap = shadowOf(audio.get()).getLastForegroundNotification().contentIntent;
        assertNotNull("The notification opens no screen", tap);
        Intent intent = shadowOf(tap).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        return intent;
    }

    /** The options menu as the action bar holds it, items in the overflow included. */
    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Chooses an item of the options menu, as a user does from the action bar. */
    void chooseOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        runStartedServices();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    /** Long-presses a row, as a user opens its context menu, and returns the menu's entries. */
    List<String> openContextMenu(int position) {
        row(position).performLongClick();
        idle(100);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()));
        }
        return titles;
    }

    void chooseFromContextMenu(String title) {
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        idle(100);
    }

    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
