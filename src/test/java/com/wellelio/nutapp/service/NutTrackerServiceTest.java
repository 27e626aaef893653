/*
 * Runs NutTrackerService under Robolectric with a real BLEService bound to it, a NutTracker object
 * playing the device, and a BackendServer playing the backend, and checks alerts, silent time,
 * repeat alerts, background scan work, the widget, server sync, the watchdog and logout. The
 * server is started once per class and its URL is published in the nutapp.api.url system property
 * before any test runs. setUp makes the service's bind to BLEService resolve to the same
 * BLEService instance and registers a second Messenger, so the codes BLEService sends that client
 * collect in relayed. Tests drive the tracker, wait with awaitRelayed or await, then inspect the
 * service, started activities, notifications, the database or WorkManager. tearDown drops the
 * cached singletons so each test starts from an empty app.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.DeviceWidgetProvider;
import com.wellelio.nutapp.appwidget.WidgetGridService;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.work.WatchdogWorker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;
import tracker.NutTracker;

/**
 * The service's jobs with BLEService bound, the stand-in tracker and the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceTest {
    static final String MAC = "C0:11:22:33:44:55";
    /**
     * MAC's twelve hex digits taken as one long and printed in decimal; this is the device id the
     * tests store, look up and find in pendingRegionAlerts.
     */
    static final String ID = String.valueOf(0xC01122334455L);

    /**
     * Static and shared by every test of the class, and by PushEventsTest through startServer and
     * stopServer.
     */
    static BackendServer server;
    NutTrackerApplication app;
    ServiceController<BLEService> ble;
    Messenger bleMessenger;
    ServiceController<NutTrackerService> controller;
    NutTrackerService service;
    NutTracker tracker;
    /**
     * Filled only by the handler on the main looper, so it grows only while that looper is idled;
     * awaitRelayed trims it from the front.
     */
    final List<Integer> relayed = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed to BackendServer.start, and the URL is read back from the running
        // server, so no fixed port is assumed.
        server = BackendServer.start(0);
        System.setProperty("nutapp.api.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so test classes run later in the same JVM do not inherit this server's URL.
        System.clearProperty("nutapp.api.url");
    }

    @Before
    public void setUp() throws Exception {
        app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        // The scan, connect and location grants let BLEService scan and connect, and the adapter
        // must report enabled for the same reason.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every media source gets a 1000 ms duration and no preparation delay, so the alert sound
        // can be prepared and played under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // WorkManager runs work only in its default process, and the ApplicationInfo that Robolectric
        // builds from this manifest names none.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        User user = new User();
        user.uuid = "u-1";
        user.phoneAlertSoundOpen = 1;
        user.phoneAlertVibrationOpen = 1;
        MyUserManager.getInstance().setUser(user);
        // Foreground state makes alerts open dialogs; the repeat-alert test switches it to true to
        // get a notification instead.
        NutTrackerApplication.inBackground = false;

        // BLEService is created by hand and its binder is given both to bleMessenger and to the
        // shadow, so when NutTrackerService binds to BLEService it talks to this same instance.
        ble = Robolectric.buildService(BLEService.class).create();
        bleMessenger = new Messenger(ble.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        // Created only after the bind is registered; the idle then lets the bind's connection
        // callback run before any test sends messages.
        controller = Robolectric.buildService(NutTrackerService.class).create();
        service = controller.get();
        idle();
        // A second client sees what BLEService relays to the service.
        Message register = Message.obtain(null, 1);
        // A Handler on the main looper, so replies are recorded only when the tests idle or
        // advance that looper.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                relayed.add(msg.what);
            }
        });
        bleMessenger.send(register);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before BLEService, and the database is closed before its
        // instance is nulled; the cleared statics make the next test build fresh managers,
        // repositories and API clients.
        controller.destroy();
        ble.destroy();
        NutTrackerApplication.inBackground = true;
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        AppDatabase.instance.close();
        AppDatabase.instance = null;
        DataRepository.instance = null;
        AppRetrofit.reset();
        ShadowToneGenerator.reset();
        // WorkManager.initialize in the next setUp would throw if the previous default instance
        // were still set.
        resetWorkManager();
    }

    /**
     * Uses reflection to null WorkManagerImpl's private static default instance, because
     * WorkManager offers no public reset; public and static so the test classes that host this one
     * can call it through tearDown.
     */
    public static void resetWorkManager() throws Exception {
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    /** Pairs the stand-in tracker through BLEService, then stores it as the user's nut "Keys". */
    void pairTracker() throws Exception {
        // Product id 3 here matches device_product_id in the first message; the tracker must be in
        // range before BLEService looks for it.
        tracker = new NutTracker(MAC, 3);
        tracker.comeInRange();
        Bundle pair = new Bundle();
        pair.putString("device_address", MAC);
        pair.putInt("device_product_id", 3);
        // Each send waits for its own relayed reply before the next one, so the pair command only
        // goes out after code 23 has come back.
        sendToBle(40, pair);
        awaitRelayed(23);
        sendToBle(60, DeviceCmdFactory.createPairCommand(ID));
        awaitRelayed(42);
        // Stored as already synced and connected, with storeNut's alert flags on, so the service
        // treats the nut as a paired tracker.
        storeNut(ID, "Keys", Nut.SYNC_DONE, Nut.STATE_CONNECTED);
    }

    /**
     * tagId is built from the id, so device "301" gets "tag-301", the text
     * backgroundUploadsLocalTrackerChanges looks for in the server's nut list; all three phone
     * alert flags are turned on.
     */
    Nut storeNut(String deviceId, String name, int syncState, int state) {
        Nut nut = new Nut();
        nut.state = state;
        nut.deviceId = deviceId;
        nut.tagId = "tag-" + deviceId;
        nut.name = name;
        nut.syncState = syncState;
        nut.phoneAlertDisconnect = 1;
        nut.phoneAlertConnect = 1;
        nut.findPhone = 1;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        return nut;
    }

    void sendToBle(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        bleMessenger.send(msg);
        // Idling after the send lets BLEService's handler process the message before the caller
        // continues.
        idle();
    }

    /** Waits for BLEService to relay this code, and forgets what it relayed up to it. */
    void awaitRelayed(int what) throws InterruptedException {
        await(() -> relayed.contains(what));
        // Drops everything up to and including the first match: with [23, 5, 42], waiting for 42
        // leaves [], and with [23, 42, 23], waiting for 23 leaves [42, 23], so a later wait needs
        // a fresh relay.
        relayed.subList(0, relayed.indexOf(what) + 1).clear();
    }

    static void idle() {
        // Runs only tasks that are already due; delayed tasks need await or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock, and lets wall time pass for BLEService's own timers (9 s disconnect delay). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each moving the looper clock 500 ms and sleeping 5 ms for the first
        // 41 rounds and 50 ms after that: 150 s of clock and about 13.2 s of wall time before the
        // final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(i > 40 ? 50 : 5);
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent nextDialog() {
        Intent intent;
        // Each call consumes the activities it reads, skipping non-dialog ones, so consecutive
        // calls see later starts and null means none is left.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (DialogContainerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    void startCommand(Intent intent) {
        // The intent goes to onStartCommand with flags 0 and start id 2, and the idle runs
        // whatever work that posts.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void trackerOutOfRangeRaisesTheDisconnectAlert() throws Exception {
        pairTracker();
        tracker.goOutOfRange();
        // Code 26 is the relay that follows the range loss; the extra idle lets the service handle
        // it before the assertions.
        awaitRelayed(26);
        idle();
        assertTrue(service.getAlertManager().isPlaying());
        assertEquals(2, nextDialog().getIntExtra("type", 0));
    }

    @Test
    public void silentTimeHoldsTheDisconnectAlertUntilItEnds() throws Exception {
        pairTracker();
        User user = MyUserManager.getInstance().getUser();
        Silence allDay = new Silence();
        // Only endTime is set: 24 * 3600 = 86400 seconds, one full day, so the disconnect falls
        // inside the silence.
        allDay.endTime = 24 * 3600;
        user.silenceTime = new SilenceTime();
        user.silenceTime.enabled = 1;
        user.silenceTime.silences = new ArrayList<>(List.of(allDay));
        tracker.goOutOfRange();
        awaitRelayed(26);
        idle();
        assertFalse(service.getAlertManager().isPlaying());
        assertNull(nextDialog());
        // The held alert is stored under the device id until silence ends.
        assertEquals(Boolean.TRUE, service.pendingRegionAlerts.get(ID));

        user.silenceTime.enabled = 0;
        // With silence now off, this broadcast makes the service replay the held alert and empty
        // pendingRegionAlerts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellelio.action.region.change"));
        idle();
        // Replayed as a disconnect during silence.
        assertEquals(7, nextDialog().getIntExtra("type", 0));
        assertTrue(service.pendingRegionAlerts.isEmpty());
    }

    @Test
    public void inBackgroundARepeatAlertRingsAgainUntilThePhoneIsUnlocked() throws Exception {
        pairTracker();
        Nut nut = app.getDatabaseManager().findNutByIdentifier(ID);
        // Turns on repeat for the stored nut and saves it again before the disconnect, so the
        // service sees the flag when the alert fires.
        nut.phoneAlertRepeat = 1;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        NutTrackerApplication.inBackground = true;
        tracker.goOutOfRange();
        awaitRelayed(26);
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Keys is disconnected".contentEquals(shadowOf(n).getContentText())));
        // The repeat task is only scheduled here; the test runs it directly below rather than
        // waiting for its delay.
        assertNotNull(service.repeatFuture);
        // Stopping first shows that the later isPlaying comes from RepeatAlertTask itself.
        service.getAlertManager().stop();
        service.new RepeatAlertTask(nut).run();
        assertTrue(service.getAlertManager().isPlaying());

        // This broadcast must both stop the sound and cancel the scheduled repeat.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellelio.action.cancel.scheduled.alert.disconnect"));
        idle();
        assertFalse(service.getAlertManager().isPlaying());
        assertTrue(service.repeatFuture.isCancelled());
    }

    @Test
    public void reconnectPlaysTheReconnectTone() throws Exception {
        pairTracker();
        tracker.goOutOfRange();
        awaitRelayed(26);
        tracker.comeInRange();
        awaitRelayed(23);
        idle();
        // The reconnect tone is the only tone played in this test, so the count is one.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Intent dialog;
        // Earlier dialogs from the disconnect are skipped; if no type 1 dialog was started,
        // nextDialog returns null and the loop fails the test with an exception.
        do {
            dialog = nextDialog();
        } while (dialog.getIntExtra("type", 0) != 1);
    }

    @Test
    public void buttonPressRingsThePhoneUntilStopped() throws Exception {
        pairTracker();
        tracker.pressButton();
        // Code 50 is the relay for the button press; the alert must keep playing until the stop
        // broadcast below.
        awaitRelayed(50);
        idle();
        assertTrue(service.getAlertManager().isPlaying());
        assertEquals(6, nextDialog().getIntExtra("type", 0));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
        idle();
        assertFalse(service.getAlertManager().isPlaying());
    }

    @Test
    public void backgroundSchedulesScanRestartAndForegroundCancelsIt() throws Exception {
        // A stored nut in state 0 gives the background scan something to look for.
        storeNut(ID, "Keys", Nut.SYNC_DONE, 0);
        startCommand(new Intent("com.wellelio.action.app.background"));
        assertTrue(service.isBackground);
        assertTrue(ble.get().backgroundRun);
        // Exists is enough here; the state is not checked until the foreground switch cancels it.
        await(() -> uniqueWork("WORKER_NAME_SCAN_RESTART") != null);
        // The periodic worker runs at once: its rescan re-arms the watchdog.
        await(() -> uniqueWork("WORKER_NAME_WATCHDOG") == WorkInfo.State.ENQUEUED);

        startCommand(new Intent("com.wellelio.action.app.foreground"));
        assertFalse(service.isBackground);
        assertFalse(ble.get().backgroundRun);
        await(() -> uniqueWork("WORKER_NAME_SCAN_RESTART") == WorkInfo.State.CANCELLED);
    }

    @Test
    public void widgetListsFiveTrackersAndATileTapRingsIt() throws Exception {
        pairTracker();
        for (int i = 1; i <= 5; i++) {
            storeNut("10" + i, "Nut " + i, Nut.SYNC_DONE, 0);
        }
        int widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(DeviceWidgetProvider.class, R.layout.widget_device_list);
        // Creating the widget makes DeviceWidgetProvider start the service with this action; the
        // intent is captured and delivered by hand below.
        Intent update = awaitStartedService("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE");
        // The provider records the new widget id in preferences, and the update below must render
        // that widget.
        assertArrayEquals(new int[]{widgetId}, PrefUtils.getDeviceAppWidgetIdList(app));
        startCommand(update);
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId));

        // Keys and nuts 101 to 105 are stored, six in all; the grid is expected to hold five items
        // with Keys as the first tile.
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.buildService(WidgetGridService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        grid.onCreate();
        assertEquals(5, grid.getCount());
        View tile = grid.getViewAt(0).apply(app, null);
        assertEquals("Keys", ((TextView) tile.findViewById(R.id.item_device_name)).getText().toString());

        // A tile tap: the launcher fills the grid's template intent with the tile's device id.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        ((PendingIntent) widget.findViewById(R.id.widget_grid).getTag())
                .send(app, 0, new Intent().putExtra("device_id", ID).putExtra("action_find_device", true));
        // The filled-in tap starts the service with the find action; delivering it must make the
        // service ring the paired tracker.
        startCommand(awaitStartedService("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE"));
        await(() -> tracker.isRinging());
    }

    @Test
    public void loginSyncsTheTrackersFromTheServer() throws Exception {
        // Signing in first gives the bind call and the login sync the same user on the server.
        signInOnServer();
        Nut onServer = new Nut();
        onServer.deviceId = "201";
        onServer.tagId = "tag-201";
        onServer.name = "Wallet";
        AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(onServer)).blockingFirst();

        // The sync runs off the main thread, so the test waits on the database rather than on the
        // looper.
        startCommand(new Intent("com.wellelio.action.login"));
        await(() -> app.getDatabaseManager().findNutByIdentifier("201") != null);
        assertEquals("Wallet", app.getDatabaseManager().findNutByIdentifier("201").name);
        assertNotNull(app.getDatabaseManager().findNutByIdentifier("201").lastPosition);   // the home list's status reads it
    }

    @Test
    public void startSyncMergesAServerTrackerIntoALocalOneWithoutPosition() throws Exception {
        // The server copy has no name while the local copy has no uuid and no position, so a
        // filled uuid and position show that the two were merged.
        signInOnServer();
        Nut onServer = new Nut();
        onServer.deviceId = "202";
        onServer.tagId = "tag-202";
        AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(onServer)).blockingFirst();
        storeNut("202", "Bike", Nut.SYNC_DONE, 0);   // paired here: no position yet

        startCommand(new Intent("com.wellelio.action.start.service"));
        await(() -> app.getDatabaseManager().findNutByIdentifier("202").uuid != null);
        assertNotNull(app.getDatabaseManager().findNutByIdentifier("202").lastPosition);
    }

    @Test
    public void backgroundUploadsLocalTrackerChanges() throws Exception {
        // The server holds 302 before the run; locally 301 waits to be bound and 302 waits to be
        // deleted.
        signInOnServer();
        Nut gone = new Nut();
        gone.deviceId = "302";
        gone.tagId = "tag-302";
        AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(gone)).blockingFirst();
        storeNut("301", "Bag", Nut.SYNC_BIND, 0);
        storeNut("302", "Old", Nut.SYNC_DELETE, 0);

        startCommand(new Intent("com.wellelio.action.app.background"));
        // Success is both uploads done: 302 gone from the local database and 301 marked SYNC_DONE.
        await(() -> app.getDatabaseManager().findNutByIdentifier("302") == null
                && app.getDatabaseManager().findNutByIdentifier("301").syncState == Nut.SYNC_DONE);
        // The raw answer is checked by text: tag-301 must now be bound and tag-302 unbound.
        String onServer = AppRetrofit.getNutApi().getNuts().blockingFirst();
        assertTrue(onServer.contains("tag-301"));
        assertFalse(onServer.contains("tag-302"));
    }

    @Test
    public void logoutClearsLocalDataAndStops() throws Exception {
        // A nut and a group are stored so the wait below can see both tables emptied.
        storeNut(ID, "Keys", Nut.SYNC_DONE, 0);
        Group group = new Group();
        group.groupCode = "g-1";
        app.getDatabaseManager().getGroupDao().insertAll(List.of(group));

        startCommand(new Intent("com.wellelio.action.logout"));
        await(() -> app.getDatabaseManager().getAllNuts().isEmpty()
                && app.getDatabaseManager().getGroupDao().getAll().blockingGet().isEmpty());
        assertFalse(MyUserManager.getInstance().isLoggedIn());
        // Logout must also stop the service itself, not only clear the data.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    void signInOnServer() {
        // The token text includes System.nanoTime, so no two sign-ins send the same token.
        String answer = AppRetrofit.getApiService().login("google",
                LoginRequestBody.createWithGoogle("client", "token-" + System.nanoTime())).blockingFirst();
        // The access token from the login answer goes into the Basic header of the user request,
        // and the parsed user is then made the current user.
        String token = AppRetrofit.toJson(answer).optString("access_token");
        String userAnswer = AppRetrofit.getApiService().getUser("Basic " + token).blockingFirst();
        User user = GsonHelper.fromJson(AppRetrofit.toJson(userAnswer).optString("user"), User.class);
        user.accessToken = token;
        MyUserManager.getInstance().setUser(user);
    }

    @Test
    public void watchdogWorkPutsTheServiceInBackground() throws Exception {
        // Enqueuing the worker makes it start the service with the watchdog action, which the test
        // captures and delivers.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(WatchdogWorker.class));
        startCommand(awaitStartedService("com.wellelio.action.worker.watchdog"));
        assertTrue(service.isBackground);
        assertTrue(ble.get().backgroundRun);
    }

    /**
     * The one-element array lets the lambda hand the match back out.
     */
    Intent awaitStartedService(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null) {
                // Non-matching started services are consumed and dropped; the loop stops at the
                // first match, leaving later starts queued.
                found[0] = action.equals(intent.getAction()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static WorkInfo.State uniqueWork(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(name).get();
            // Returns null when no work has that name, otherwise the state of the last entry; a
            // failed lookup becomes an AssertionError so the test fails.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
