/*
 * Drives the launcher entry point. The package's launch intent must resolve to GuidePageActivity,
 * whose start button goes straight to MainActivity when the location and Bluetooth permissions are
 * granted. Without them it first requests PermissionGuideActivity and moves on to MainActivity
 * once that returns. Host.start and Host.stop bracket each test, so every test gets a fresh
 * BLEService binding and cleared singletons.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.fragment.NutListFragment;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.stop();
    }

    private GuidePageActivity launchGuide() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry is checked before the activity is built from that same
        // intent.
        assertEquals(GuidePageActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(GuidePageActivity.class, launch).setup().get();
    }

    @Test
    public void launcherGuideStartsMainWithTheTrackerList() {
        // All three permissions are granted so the start button skips the permission guide; the
        // second test leaves them ungranted to take the other path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        GuidePageActivity guide = launchGuide();
        ViewPager pager = guide.findViewById(R.id.contentPager);
        assertEquals(3, pager.getAdapter().getCount());

        guide.findViewById(R.id.bt_guide_start).performClick();
        // Robolectric records started intents instead of launching them, so the next screen is
        // read from the shadow and built by hand from that intent.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The list fragment is found by the tag MainActivity adds it under.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(NutListFragment.TAG));
        // Logged out: the login bar shows and the drawer header says so.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_frame_bottom).getVisibility());
        assertEquals(main.getString(R.string.home_user_not_login), main.nameView.getText().toString());
    }

    @Test
    public void withoutPermissionsTheGuideGoesThroughThePermissionGuide() {
        GuidePageActivity guide = launchGuide();
        guide.findViewById(R.id.bt_guide_start).performClick();
        ShadowActivity.IntentForResult request = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(PermissionGuideActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is asserted because receiveResult below replays this same intent, so
        // the guide gets the result under the code it sent.
        assertEquals(100, request.requestCode);

        // Even a cancelled result from the permission guide must lead on to MainActivity rather
        // than leave the user on the guide.
        shadowOf(guide).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
