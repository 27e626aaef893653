/*
 * Drives the add-user scan under Robolectric. A QR image of a join URL is put before
 * StandInCamera, and the add-user menu item of PairGuideListActivity starts CaptureActivity. The
 * test then waits for CaptureActivity to decode the image and pass the URL to JumpWebViewActivity.
 * Native graphics mode makes bitmap drawing produce real pixels for the decoder to read.
 */
package com.wellelio.nutapp.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.qrcode.encode.QRCodeEncoder;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.device.PairGuideListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import camera.StandInCamera;

/** The "add user" scan: the camera sees a group's join code, which opens the join page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    @After
    public void lensCovered() {
        // Clearing the scene after each test leaves the camera with nothing to show the next one.
        StandInCamera.setScene(null);
    }

    /** A white scene 480 px wide with the code printed in its middle. */
    static Bitmap sceneWithCode(String text) throws Exception {
        // The 240 px code drawn at 120,120 in a 480 px square leaves a 120 px white margin on
        // every side: 120 + 240 + 120 = 480.
        Bitmap code = new QRCodeEncoder(null, new Intent().putExtra("ENCODE_DATA", text), 240, false).encodeAsBitmap();
        Bitmap scene = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, 120, 120, null);
        return scene;
    }

    @Test
    public void aScannedJoinCodeOpensTheJoinPage() throws Exception {
        String join = Config.h5BaseUrl + "joinGroup?uuid=u-1&code=g-1&timestamp=1&app=nut";
        StandInCamera.setScene(sceneWithCode(join));
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        // Both permissions are granted up front, so neither activity stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        PairGuideListActivity guide = Robolectric.buildActivity(PairGuideListActivity.class).setup().get();
        shadowOf(guide).clickMenuItem(R.id.action_add_user);
        // Running 600 ms of looper time lets the menu action's posted or delayed steps finish
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent scan = shadowOf(guide).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Gives decoding up to 100 rounds of looper idling and 20 ms sleeps, and stops as soon as
        // CaptureActivity is finishing.
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(capture.isFinishing());
        Intent page = shadowOf(capture).getNextStartedActivity();
        assertEquals(JumpWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The decoded text must arrive unchanged in the URL extra.
        assertEquals(join, page.getStringExtra("URL"));
    }
}
