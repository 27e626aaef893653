package com.wellelio.nutapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.fragment.dialog.UserRatingBLDialog;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** More settings jobs: the rating prompt, logs and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    @Before
    public void signedIn() {
        Host.start();
        User user = new User();
        user.uuid = "more-settings-user";
        user.accessToken = "token";
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static UserRatingBLDialog ratingOf(SettingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserRatingBLDialog && f.isAdded()) return (UserRatingBLDialog) f;
        }
        return null;
    }

    /** What FindDeviceFragment does on the third ring: prompt when due, at most weekly, blocked after two cancels. */
    @Test
    public void ratingPromptIsWeeklyAndStopsAfterTwoCancels() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(PrefUtils.isRatingPopDue(activity));   // never shown: due now
        assertFalse(PrefUtils.isRatingPopDue(activity));  // shown just now: not again this week
        activity.initSdkBuildFlavor();
        ratingOf(activity).getView().findViewById(R.id.tv_user_rating_cancel).performClick();
        assertEquals(null, ratingOf(activity));
        PrefUtils.setUserRatingPopTime(activity, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertTrue(PrefUtils.isRatingPopDue(activity));   // a week later: due again

        activity.initSdkBuildFlavor();
        ratingOf(activity).getView().findViewById(R.id.tv_user_rating_cancel).performClick();
        assertEquals(Long.MAX_VALUE, PrefUtils.getUserRatingPopTime(activity));
        assertFalse(PrefUtils.isRatingPopDue(activity));
    }

    private static SettingActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemClick(R.id.nav_menu_setting);
        return Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void appLogIsReadNewestFirst() throws Exception {
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        FileUtils.writeLog(app, "first line");
        FileUtils.writeLog(app, "second line");
        SettingActivity settings = openFromDrawer();
        for (int i = 0; i < 10; i++) settings.findViewById(R.id.tv_phone_smart_alert).performClick();   // unlocks the test tools
        settings.findViewById(R.id.tv_app_log).performClick();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Host.waitFor(() -> log.logLines.size() == 2);
        String text = log.logLines.get(1);
        assertTrue(text, text.indexOf("second line") >= 0 && text.indexOf("second line") < text.indexOf("first line"));
    }

    @Test
    public void phoneAlertShortcutIsTurnedOnForATracker() throws Exception {
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        Nut nut = new Nut();
        nut.uuid = "article-shortcut";
        nut.deviceId = "211252839294550";
        nut.productId = 3;
        nut.initDefaults();
        nut.name = "Bag";
        nut.phoneAlertDisconnect = 0;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        SettingActivity settings = openFromDrawer();
        settings.findViewById(R.id.tv_app_setting_phone_alert).performClick();
        ShortcutSettingActivity shortcuts = Robolectric.buildActivity(ShortcutSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> shortcuts.nutList.size() == 1);
        RecyclerView rows = shortcuts.findViewById(R.id.rv_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        CheckBox box = rows.getChildAt(0).findViewById(R.id.cb_device_setting);
        assertFalse(box.isChecked());
        box.performClick();
        Host.waitFor(() -> app.getDatabaseManager().findNutByIdentifier(nut.deviceId).isSoundOn());
    }
}
