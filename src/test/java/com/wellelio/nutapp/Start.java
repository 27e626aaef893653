/*
 * The start example: it does the host's part and starts the app the way Android would, under
 * Robolectric. It runs the stand-in backend (stubs/server) on this machine and points the app at
 * it, switches Bluetooth on with the stand-in tracker (stubs/tracker) in range, lets Robolectric
 * create NutTrackerApplication from the manifest, and stores one tracker, as a phone that has used
 * the app before holds it. Then it asks the package manager for the LAUNCHER activity
 * (GuidePageActivity), presses its start button and follows the intent it sends to MainActivity,
 * running the services that screen starts and binds. For each screen it prints the activity and
 * its visible texts and saves a PNG of it under target/.
 *
 *   mvn -B test -Dtest=Start
 */
package com.wellelio.nutapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.service.NutTrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.BackendServer;
import tracker.NutTracker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("nutapp.api.url", server.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            new NutTracker("C0:FF:EE:00:00:01", 1).comeInRange();

            Nut nut = new Nut();
            nut.uuid = "start-nut-1";
            nut.deviceId = String.valueOf(0xC0FFEE000001L);
            nut.name = "Keys";
            nut.productId = 1;
            nut.lastPosition = new PositionRecord();
            nut.lastPosition.createTime = System.currentTimeMillis() / 1000 - 3600;
            nut.lastPosition.latitude = 52.52;
            nut.lastPosition.longitude = 13.40;
            NutTrackerApplication.getInstance().getDatabaseManager().saveNutEntity(nut);

            // Screens bind BLEService; Android would create it and hand over its binder.
            BLEService ble = Robolectric.setupService(BLEService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BLEService.class), ble.onBind(null));

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity guide = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            settle();
            show(guide, "start-1-guide");

            guide.findViewById(R.id.bt_guide_start).performClick();
            Intent next = shadowOf(guide).getNextStartedActivity();
            Activity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
            settle();
            // The tracker service MainActivity starts, as Android would run it.
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (NutTrackerService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(NutTrackerService.class, started).create().startCommand(0, 1);
                }
            }
            settle();
            show(main, "start-2-main");
        } finally {
            server.stop();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Lets the database, the services and the screen's timers run for a few seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
