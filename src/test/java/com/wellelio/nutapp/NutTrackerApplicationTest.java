/*
 * Drives the process lifecycle by hand to check that NutTrackerApplication starts
 * NutTrackerService only once a user is set, with the foreground action on ON_START and the
 * background action on ON_STOP. The foreground intent is then run as a service, with BLEService's
 * binder wired in, to check that it binds and registers as BLEService's one client. tearDown
 * clears the static singletons, the database and WorkManager so each test builds them fresh.
 */
package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.service.NutTrackerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NutTrackerApplicationTest {

    @After
    public void tearDown() throws Exception {
        // Puts the static background flag back to true for the next test.
        NutTrackerApplication.inBackground = true;
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        // The database is closed before its reference is dropped, so the next test opens its own.
        AppDatabase.instance.close();
        AppDatabase.instance = null;
        DataRepository.instance = null;
        // WorkManager.initialize throws when a default instance already exists, so that private
        // static field is cleared by reflection.
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void appForegroundStartsTheServiceWhichBindsBle() {
        NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        // WorkManager runs work only in its default process, and the ApplicationInfo that Robolectric
        // builds from this manifest names none.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        // The process owner's lifecycle is a LifecycleRegistry, so the test can send the app's
        // foreground and background events itself.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Logged out, the app does not start the service.
        assertNull(shadowOf(app).getNextStartedService());
        // Back to stopped, so the next ON_START is a fresh move to the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        User user = new User();
        user.uuid = "u-1";
        // With a user set, the same move to the foreground now starts the service.
        MyUserManager.getInstance().setUser(user);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.wellelio.action.app.foreground", started.getAction());
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertEquals("com.wellelio.action.app.background", shadowOf(app).getNextStartedService().getAction());

        ServiceController<BLEService> ble = Robolectric.buildService(BLEService.class).create();
        // Robolectric binds nothing by itself; this hands BLEService's binder to bindService calls
        // for that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        // Runs the service with the foreground intent; startCommand passes flags 0 and start id 1.
        ServiceController<NutTrackerService> service = Robolectric.buildService(NutTrackerService.class, started)
                .create().startCommand(0, 1);
        // Runs queued main-thread work, such as the service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.get().clientMessenger);
        // Exactly one client shows the service bound once and registered itself.
        assertEquals(1, ble.get().clients.size());
        service.destroy();
        ble.destroy();
    }
}
