/*
 * Used with try-with-resources by the location and MQTT tests. The constructor must run before the
 * service needs WorkManager or BLEService. close clears the static instances that would otherwise
 * carry one test's WorkManager and database into the next.
 */
package com.wellelio.nutapp.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.service.NutTrackerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Does Android's part for NutTrackerService under Robolectric: WorkManager, and BLEService for it
 * to bind; close undoes it and the static database.
 */
public class ServiceHost implements AutoCloseable {
    public final ServiceController<BLEService> ble;
    public final ServiceController<NutTrackerService> controller;

    public ServiceHost(Intent start) {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager runs work only in its default process, and the ApplicationInfo that Robolectric
        // builds from this manifest names none.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        ble = Robolectric.buildService(BLEService.class).create();
        // Any bindService for an Intent aimed at BLEService then connects to this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        // create() runs onCreate only; a start intent also gets onStartCommand with flags 0 and
        // start id 1.
        controller = Robolectric.buildService(NutTrackerService.class, start).create();
        if (start != null) {
            controller.startCommand(0, 1);
        }
        // Runs the work the service posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public NutTrackerService service() {
        return controller.get();
    }

    @Override
    public void close() throws Exception {
        // The service that binds BLEService is destroyed before BLEService itself.
        controller.destroy();
        ble.destroy();
        // WorkManager.initialize refuses a second initialisation, so the static default instance
        // is cleared by reflection for the next host.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Closing and nulling the static database and repository makes the next test's application
        // open its own.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        DataRepository.instance = null;
    }
}
