/*
 * The start example: it does the host's part and starts the app the way Android would, under
 * Robolectric. It runs the stand-in backend (stubs/server) on this machine and points the app at
 * it, lets Robolectric create NutTrackerApplication from the manifest, stores one tracker, asks
 * the package manager for the LAUNCHER activity (GuidePageActivity), presses its start button and
 * follows the intent it sends to MainActivity. For each screen it prints the activity and its
 * visible texts and saves a PNG of it under target/.
 *
 *   mvn -B test -Dtest=Start
 */
package com.wellelio.nutapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelio.nutapp.db.entity.Nut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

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
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT);

            Nut nut = new Nut();
            nut.uuid = "start-nut-1";
            nut.deviceId = "C0:FF:EE:00:00:01";
            nut.name = "Keys";
            nut.productId = 1;
            NutTrackerApplication.getInstance().getDatabaseManager().saveNutEntity(nut);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity guide = startScreen(launch);
            show(guide, "start-1-guide");

            guide.findViewById(R.id.bt_guide_start).performClick();
            Activity main = startScreen(shadowOf(guide).getNextStartedActivity());
            show(main, "start-2-main");
        } finally {
            server.stop();
        }
    }

    private static Activity startScreen(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Room and the view models deliver on background threads; give them time to land.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
