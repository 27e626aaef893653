/*
 * Exercises settings-area screens end to end under Robolectric, each test bracketed by Host.start
 * and Host.stop and run with a signed-in user set in signedIn. Pages are reached the way a user
 * reaches them, mostly through MainActivity's drawer via openFromDrawer, which builds each next
 * page from the intent the previous one started. RecyclerViews are measured and laid out by hand
 * before rows are clicked, because children exist only after layout. Assertions check started
 * intents, stopped or started services, requested permissions, and values stored in preferences or
 * the database.
 */
package com.wellelio.nutapp.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.fragment.dialog.UserRatingBLDialog;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** More settings jobs: the rating prompt, logs, shortcuts, permission guide and status, repair, beginner guide and contact. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    @Before
    public void signedIn() {
        Host.start();
        User user = new User();
        user.uuid = "more-settings-user";
        user.accessToken = "token";
        // The user is set after Host.start, and Host.stop in tearDown ends the pair.
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void tearDown() throws InterruptedException {
        Host.stop();
    }

    /**
     * Idles first so a dialog added by a posted transaction is attached, then returns the first
     * added UserRatingBLDialog, or null when none is showing.
     */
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
        // initSdkBuildFlavor is what shows the rating dialog here; ratingOf then finds it.
        activity.initSdkBuildFlavor();
        // The first cancel dismisses the dialog, so ratingOf finds none afterwards.
        ratingOf(activity).getView().findViewById(R.id.tv_user_rating_cancel).performClick();
        assertEquals(null, ratingOf(activity));
        // Back-dates the last pop by 8 days, 8 × 24 × 3600 × 1000 = 691,200,000 ms, more than a
        // week. The final 1000L makes that step a long multiply.
        PrefUtils.setUserRatingPopTime(activity, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        assertTrue(PrefUtils.isRatingPopDue(activity));   // a week later: due again

        activity.initSdkBuildFlavor();
        ratingOf(activity).getView().findViewById(R.id.tv_user_rating_cancel).performClick();
        // After the second cancel the stored pop time is Long.MAX_VALUE, which is never a week in
        // the past, so the prompt is never due again.
        assertEquals(Long.MAX_VALUE, PrefUtils.getUserRatingPopTime(activity));
        assertFalse(PrefUtils.isRatingPopDue(activity));
    }

    /**
     * Builds a fresh MainActivity and opens settings through its drawer.
     */
    private static SettingActivity openFromDrawer() {
        return openFromDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_menu_setting, SettingActivity.class);
    }

    /**
     * Clicks the drawer item, takes the intent main started for a result, and builds that page
     * from it. The page is made visible so it has a window, and each call consumes one started
     * intent.
     */
    private static <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> page) {
        main.onNavigationItemClick(item);
        return Robolectric.buildActivity(page, shadowOf(main).getNextStartedActivityForResult().intent).setup().visible().get();
    }

    @Test
    public void appLogIsReadNewestFirst() throws Exception {
        NutTrackerApplication app = NutTrackerApplication.getInstance();
        // Two lines are written in order; the log screen must show the later one before the
        // earlier one.
        FileUtils.writeLog(app, "first line");
        FileUtils.writeLog(app, "second line");
        SettingActivity settings = openFromDrawer();
        for (int i = 0; i < 10; i++) settings.findViewById(R.id.tv_phone_smart_alert).performClick();   // unlocks the test tools
        settings.findViewById(R.id.tv_app_log).performClick();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Advances 700 ms of looper time, then polls until two lines have loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Host.waitFor(() -> log.logLines.size() == 2);
        // Entry 1 must contain both written lines, with the newer one earlier in its text.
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
        // initDefaults runs before name and phoneAlertDisconnect are set, so those overrides are
        // not replaced by defaults.
        nut.initDefaults();
        nut.name = "Bag";
        // With phoneAlertDisconnect at 0, the shortcut box for this tracker starts unchecked.
        nut.phoneAlertDisconnect = 0;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        SettingActivity settings = openFromDrawer();
        settings.findViewById(R.id.tv_app_setting_phone_alert).performClick();
        ShortcutSettingActivity shortcuts = Robolectric.buildActivity(ShortcutSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> shortcuts.nutList.size() == 1);
        RecyclerView rows = shortcuts.findViewById(R.id.rv_list);
        // Exact 1000 by 2000 specs give the list a real size, so row 0 is created before it is
        // read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        CheckBox box = rows.getChildAt(0).findViewById(R.id.cb_device_setting);
        assertFalse(box.isChecked());
        box.performClick();
        // Ticking the box must turn sound on for this tracker in the stored row, checked by
        // polling findNutByIdentifier.
        Host.waitFor(() -> app.getDatabaseManager().findNutByIdentifier(nut.deviceId).isSoundOn());
    }

    /** Bluetooth off, location not granted: the guide asks to enable Bluetooth, then for location and background location; the status list shows the result. */
    @Test
    public void permissionGuideIsWalkedAndTheStatusListShowsTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth off, with scan and connect granted but both location permissions denied, means
        // the guide must go through the Bluetooth, location and background steps.
        bluetooth.setEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.checkPermissions();   // what the tracker list does once it holds a tracker
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(105, open.requestCode);
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class, open.intent).setup().get();
        Button allow = guide.findViewById(R.id.btn_permission_guide_allow);
        allow.performClick();   // Bluetooth step
        ShadowActivity.IntentForResult enable = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is turned on before the result arrives, so the guide moves on to the
        // location step.
        bluetooth.setEnabled(true);
        shadowOf(guide).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_privacy_location_text).getVisibility());   // location step
        allow.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(guide).getLastRequestedPermission();
        // Fine and coarse location are requested together; the results of 0 are PERMISSION_GRANTED
        // for both.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        guide.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(guide.getString(R.string.permission_guide_setup), allow.getText().toString());   // background step
        allow.performClick();
        asked = shadowOf(guide).getLastRequestedPermission();
        // The background permission is asked separately, after foreground location is granted.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        guide.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        // Granting background location is the last step, so the guide finishes.
        assertTrue(guide.isFinishing());

        // The status page opens from the same main activity's drawer and reflects the grants made
        // above.
        PermissionStatusActivity status = openFromDrawer(main, R.id.nav_menu_permission, PermissionStatusActivity.class);
        assertEquals(View.GONE, status.findViewById(R.id.tv_permission_status_bluetooth_tips).getVisibility());     // on
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_permission_status_whitelist_tips).getVisibility());  // not exempt
        // Each of the two rows opens the matching system settings screen by its action.
        status.findViewById(R.id.fl_permission_status_whitelist).performClick();
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(status).getNextStartedActivity().getAction());
        status.findViewById(R.id.fl_permission_status_power_mode).performClick();
        assertEquals(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(status).getNextStartedActivity().getAction());
    }

    /** The repair stops the service and turns Bluetooth off; once off it asks to turn it on, then MainActivity restarts the service. */
    @Test
    public void bluetoothRepairRestartsBluetoothAndTheService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = openFromDrawer(main, R.id.nav_menu_setting, SettingActivity.class);
        settings.findViewById(R.id.tv_app_setting_repair).performClick();
        RepairActivity repair = Robolectric.buildActivity(RepairActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, repair.findViewById(R.id.tv_repair_step_setting_paired_btn).getVisibility());   // nothing bonded
        repair.findViewById(R.id.tv_repair_step_bluetooth_btn).performClick();
        // The Bluetooth step stops NutTrackerService and disables the adapter.
        assertEquals(NutTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The off-state broadcast is sent by hand, and the looper then idles so the repair
        // screen's receiver runs and asks to enable Bluetooth.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult enable = shadowOf(repair).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(repair).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Clears earlier service starts, so the next one read is the restart.
        shadowOf(app).clearStartedServices();
        // The intent the repair screen started is delivered to main as a new intent, which must
        // start the service by its action.
        main.onNewIntent(shadowOf(repair).getNextStartedActivity());
        assertEquals("com.wellelio.action.start.service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void beginnerGuidePagesThroughFourTips() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BeginnerGuideActivity guide = openFromDrawer(main, R.id.nav_menu_beginner_guide, BeginnerGuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.lvp_banner);
        assertEquals(4, pager.getAdapter().getCount());
        // After jumping to index 3, the pager's children are searched for the last tip's title,
        // since the pager can hold more than one page as children.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        String last = guide.getString(R.string.beginner_guide_two_tip7_title);
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown |= last.equals(((TextView) pager.getChildAt(i).findViewById(R.id.tv_beginner_guide_tip_title)).getText().toString());
        }
        assertEquals(3, pager.getCurrentItem());
        assertTrue(shown);
    }

    /** The help center puts the first three groups of its index into its three lists; a row opens its page. */
    @Test
    public void helpCenterShowsItsGroupsInThreeLists() throws Exception {
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // Waiting for the progress dialog to go away keeps the screen's own load from replacing
        // the data rendered below.
        Host.waitFor(() -> help.getSupportFragmentManager().findFragmentByTag("Progress_Dialog") == null);   // its own load of the index is over
        // Reads the bundled index from the source assets and appends a group with one entry; its
        // helpList is stored as a JSON string, not as an array.
        JSONObject index = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/help-center/app/help-center-index-cn.json")), StandardCharsets.UTF_8));
        index.getJSONArray("data").put(new JSONObject().put("title", "Battery").put("helpList",
                new JSONArray().put(new JSONObject().put("title", "Replace it").put("url", "https://apps.example/battery.md")).toString()));
        // renderHelpIndex is called directly with the extended index, so the lists show this data.
        help.renderHelpIndex(index.toString());
        int[] lists = {R.id.rv_list_one, R.id.rv_list_two, R.id.rv_list_three};
        // The third list counts 2, the appended group's title and its single entry, so its child 1
        // is that entry.
        int[] rows = {3, 3, 2};   // the group's title and its entries
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i], ((RecyclerView) help.findViewById(lists[i])).getAdapter().getItemCount());
        }
        RecyclerView third = help.findViewById(R.id.rv_list_three);
        third.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        third.layout(0, 0, 1000, 2000);
        third.getChildAt(1).performClick();
        // The entry's row starts a page whose markdown_url extra is the entry's url.
        assertEquals("https://apps.example/battery.md", shadowOf(help).getNextStartedActivity().getStringExtra("markdown_url"));
    }

    @Test
    public void contactPageMailsAndCallsSupport() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutUsActivity about = openFromDrawer(main, R.id.nav_menu_about, AboutUsActivity.class);
        about.findViewById(R.id.tv_contact_us).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        // The list is laid out at 1000 by 4000 so that all five rows exist as children.
        RecyclerView rows = contact.findViewById(R.id.rv_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 4000);
        assertEquals(5, rows.getAdapter().getItemCount());   // four channels and the about footer
        assertTrue(((TextView) contact.findViewById(R.id.tv_about_us)).getText().toString().startsWith("About Nut"));
        // Row 1 opens mail with ACTION_SENDTO and a mailto uri; row 0 dials a tel uri.
        rows.getChildAt(1).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@contact.example", mail.getDataString());
        rows.getChildAt(0).performClick();
        assertEquals("tel:400-000-0000", shadowOf(contact).getNextStartedActivity().getDataString());
    }
}
