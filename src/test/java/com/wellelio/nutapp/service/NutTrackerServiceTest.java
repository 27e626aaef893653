package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;

import org.junit.After;
import org.junit.Before;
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

import tracker.NutTracker;

/**
 * The service's jobs with BLEService bound and the stand-in tracker paired.
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceTest {
    static final String MAC = "C0:11:22:33:44:55";
    static final String ID = String.valueOf(0xC01122334455L);

    NutTrackerApplication app;
    ServiceController<BLEService> ble;
    Messenger bleMessenger;
    ServiceController<NutTrackerService> controller;
    NutTrackerService service;
    NutTracker tracker;
    final List<Integer> relayed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WorkManager.initialize(app, new Configuration.Builder().build());
        User user = new User();
        user.uuid = "u-1";
        user.phoneAlertSoundOpen = 1;
        user.phoneAlertVibrationOpen = 1;
        MyUserManager.getInstance().setUser(user);
        NutTrackerApplication.inBackground = false;

        ble = Robolectric.buildService(BLEService.class).create();
        bleMessenger = new Messenger(ble.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        controller = Robolectric.buildService(NutTrackerService.class).create();
        service = controller.get();
        idle();
        // A second client sees what BLEService relays to the service.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                relayed.add(msg.what);
            }
        });
        bleMessenger.send(register);
        tracker = new NutTracker(MAC, 3);
        tracker.comeInRange();
        pairTracker();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        ble.destroy();
        NutTrackerApplication.inBackground = true;
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        AppDatabase.instance.close();
        AppDatabase.instance = null;
        DataRepository.instance = null;
        ShadowToneGenerator.reset();
        resetWorkManager();
    }

    static void resetWorkManager() throws Exception {
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    void pairTracker() throws Exception {
        Bundle pair = new Bundle();
        pair.putString("device_address", MAC);
        pair.putInt("device_product_id", 3);
        sendToBle(40, pair);
        awaitRelayed(23);
        sendToBle(60, DeviceCmdFactory.createCommand1(ID));
        awaitRelayed(42);
        Nut nut = new Nut();
        nut.deviceId = ID;
        nut.name = "Keys";
        nut.state = Nut.STATE_CONNECTED;
        nut.phoneAlertDisconnect = 1;
        nut.phoneAlertConnect = 1;
        nut.findPhone = 1;
        app.getDatabaseManager().getNutDao().insertNut(nut);
    }

    void sendToBle(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        bleMessenger.send(msg);
        idle();
    }

    /** Waits for BLEService to relay this code, and forgets what it relayed up to it. */
    void awaitRelayed(int what) throws InterruptedException {
        await(() -> relayed.contains(what));
        relayed.subList(0, relayed.indexOf(what) + 1).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock, and lets wall time pass for BLEService's own timers (9 s disconnect delay). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(i > 40 ? 50 : 5);
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent nextDialog() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (DialogContainerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    void startCommand(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void trackerOutOfRangeRaisesTheDisconnectAlert() throws Exception {
        tracker.goOutOfRange();
        awaitRelayed(26);
        idle();
        assertTrue(service.getAlertManager().isPlaying());
        assertEquals(2, nextDialog().getIntExtra("type", 0));
    }

    @Test
    public void silentTimeHoldsTheDisconnectAlertUntilItEnds() throws Exception {
        User user = MyUserManager.getInstance().getUser();
        Silence allDay = new Silence();
        allDay.endTime = 24 * 3600;
        user.silenceTime = new SilenceTime();
        user.silenceTime.enabled = 1;
        user.silenceTime.silences = new ArrayList<>(List.of(allDay));
        tracker.goOutOfRange();
        awaitRelayed(26);
        idle();
        assertFalse(service.getAlertManager().isPlaying());
        assertNull(nextDialog());
        assertEquals(Boolean.TRUE, service.pendingRegionAlerts.get(ID));

        user.silenceTime.enabled = 0;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellelio.action.region.change"));
        idle();
        // Replayed as a disconnect during silence.
        assertEquals(7, nextDialog().getIntExtra("type", 0));
        assertTrue(service.pendingRegionAlerts.isEmpty());
    }

    @Test
    public void inBackgroundARepeatAlertRingsAgainUntilThePhoneIsUnlocked() throws Exception {
        Nut nut = app.getDatabaseManager().findNutByIdentifier(ID);
        nut.phoneAlertRepeat = 1;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        NutTrackerApplication.inBackground = true;
        tracker.goOutOfRange();
        awaitRelayed(26);
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Keys is disconnected".contentEquals(shadowOf(n).getContentText())));
        assertNotNull(service.repeatFuture);
        service.getAlertManager().stop();
        service.new RepeatAlertTask(nut).run();
        assertTrue(service.getAlertManager().isPlaying());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellelio.action.cancel.scheduled.alert.disconnect"));
        idle();
        assertFalse(service.getAlertManager().isPlaying());
        assertTrue(service.repeatFuture.isCancelled());
    }

    @Test
    public void reconnectPlaysTheReconnectTone() throws Exception {
        tracker.goOutOfRange();
        awaitRelayed(26);
        tracker.comeInRange();
        awaitRelayed(23);
        idle();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Intent dialog;
        do {
            dialog = nextDialog();
        } while (dialog.getIntExtra("type", 0) != 1);
    }

    @Test
    public void buttonPressRingsThePhoneUntilStopped() throws Exception {
        tracker.pressButton();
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
        startCommand(new Intent("com.wellelio.action.app.background"));
        assertTrue(service.isBackground);
        assertTrue(ble.get().backgroundRun);
        await(() -> uniqueWork("WORKER_NAME_SCAN_RESTART") != null);
        // The periodic worker runs at once: its rescan re-arms the watchdog.
        await(() -> uniqueWork("WORKER_NAME_WATCHDOG") == WorkInfo.State.ENQUEUED);

        startCommand(new Intent("com.wellelio.action.app.foreground"));
        assertFalse(service.isBackground);
        assertFalse(ble.get().backgroundRun);
        await(() -> uniqueWork("WORKER_NAME_SCAN_RESTART") == WorkInfo.State.CANCELLED);
    }

    static WorkInfo.State uniqueWork(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
