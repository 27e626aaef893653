/*
 * Starts MainActivity under each app_target value (nut, fusion, find) and reads the visible texts
 * of its home list to check tracker rows with their status and address, group member sections, the
 * drawer, the find guide and the empty-list and widget add paths. Host.start and Host.stop wrap
 * each test, start sets Host.TargetSetting.target before building the activity, and Geocoding
 * answers every reverse lookup with one fixed street. awaitList walks the visible view tree with
 * collect after each clock step until the expected texts appear in order. tearDown waits for
 * Room's ready state and the tracker view model's executor before stopping Host and deleting
 * nut-db, so no write lands on a deleted database.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.device.PairGuideListActivity;
import com.wellelio.nutapp.ui.settings.NotificationCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import tracker.NutTracker;

/**
 * The home list of each target (nut, fusion, find) with a tracker stored in the database, for a
 * user who granted the permissions, with BLEService and the stand-in tracker running. The target
 * is the app_target setting, changed here the way a build of another target changes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = {Host.TargetSetting.class, HomeListTest.Geocoding.class})
public class HomeListTest {
    private static final String MAC = "C0:00:00:00:00:01";
    // The MAC's twelve hex digits taken as one long and printed in decimal, the device id
    // storeTracker saves.
    private static final String ID = String.valueOf(0xC00000000001L);

    /** The platform geocoder's answer for any point. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the thoroughfare is set, and the coordinates and maxResults are ignored, so
            // every row shows the same street.
            Address address = new Address(java.util.Locale.ENGLISH);
            address.setThoroughfare("Unter den Linden");
            return Collections.singletonList(address);
        }
    }

    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Room's create callback looks the database up again on its own thread; let it run first.
        for (int i = 0; i < 1000 && !Boolean.TRUE.equals(AppDatabase.instance.getReadyState().getValue()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A tracker's view model writes on its own thread; let its last write land before the database goes.
        if (main != null) main.obtainNutViewModel(ID).getExecutor().submit(() -> { }).get();
        // Reset so the next test starts without a target left from this one.
        Host.TargetSetting.target = null;
        Host.stop();
        app.deleteDatabase("nut-db");
    }

    // The position is 600 seconds old at 52.52, 13.40, giving the row an address to geocode;
    // product id 1 matches the NutTracker built in the find test.
    private void storeTracker() {
        Nut nut = new Nut();
        nut.uuid = "uuid-1";
        nut.deviceId = ID;
        nut.name = "Keys";
        nut.productId = 1;
        nut.lastPosition = new PositionRecord();
        nut.lastPosition.createTime = System.currentTimeMillis() / 1000 - 600;
        nut.lastPosition.latitude = 52.52;
        nut.lastPosition.longitude = 13.40;
        app.getDatabaseManager().saveNutEntity(nut);
    }

    // The target must be set before the build, since setup runs the activity through create and
    // resume.
    private void start(String target, Intent intent) {
        Host.TargetSetting.target = target;
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the clock until the list shows all the texts, in that order. */
    private String awaitList(String... texts) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 150; i++) {
            StringBuilder out = new StringBuilder();
            collect(main.findViewById(R.id.rv_list), out);
            shown = out.toString();
            int at = 0;
            for (String text : texts) {
                // Each text is searched from where the previous one was found, and one miss keeps
                // at at -1: for "Tip\nKeys\nOffline\n" and texts Keys, Offline, at goes 4 then 9
                // and the list counts as shown.
                at = at < 0 ? -1 : shown.indexOf(text, at);
            }
            if (at >= 0) {
                return shown;
            }
            // Up to 150 rounds of 100 ms of clock and 10 ms of sleep before it fails, printing
            // what the list last showed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        throw new AssertionError("list shows: " + shown);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree; every visible TextView adds one
        // line, depth first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void nutTargetListsTheTrackerWithItsStateAndAddressAndFollowsTheService() throws Exception {
        storeTracker();

        start("nut", null);
        // The first tip not yet dismissed heads the list.
        awaitList(main.getString(R.string.permission_setting_title), "Keys", main.getString(R.string.home_nut_status_offline));

        // BLEService's scan and RSSI reports reach the row through MainActivity's broadcasts.
        main.refreshNearbyNut(ID, -70);
        // The nearby report must also bring up the geocoded street.
        awaitList("Keys", main.getString(R.string.home_nut_status_nearby), "Unter den Linden");
        // A connected-device report with its RSSI moves the row on to online.
        main.refreshMyNut(ID, -60);
        awaitList("Keys", main.getString(R.string.home_nut_status_online));
    }

    @Test
    public void fusionTargetListsTrackersAndGroupMembersInSections() throws Exception {
        // The access token makes the user count as logged in, which the drawer and login bar
        // checks below depend on.
        User user = new User();
        user.uuid = "user-1";
        user.accessToken = "token-1";
        user.userName = "Alice";
        MyUserManager.getInstance().setUser(user);
        DatabaseManager db = app.getDatabaseManager();
        Group group = new Group();
        group.groupCode = "group-1";
        db.saveGroup(group);
        Member member = new Member();
        member.memberCode = "member-2";
        member.userCode = "user-2";
        member.groupCode = "group-1";
        member.name = "Anna";
        member.type = "2";
        db.saveMember(Collections.singletonList(member));
        storeTracker();

        start("fusion", null);
        awaitList(main.getString(R.string.global_device), "Keys", main.getString(R.string.global_people), "Anna");
        // A scan report redraws the tracker's row, not the section title above it.
        main.refreshNearbyNut(ID, -70);
        awaitList("Keys", main.getString(R.string.home_nut_status_nearby));
        // Logged in: the drawer header names the user and the login bar is gone.
        assertEquals("Alice", main.nameView.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fl_frame_bottom).getVisibility());
    }

    @Test
    public void findTargetListsTheTrackerAndTheScanMarksItNearby() throws Exception {
        storeTracker();
        // The tracker is in range before the activity starts, so the scan started below can find
        // it.
        new NutTracker(MAC, 1).comeInRange();

        start("find", null);
        awaitList("Keys", main.getString(R.string.home_nut_status_offline));
        String guide = main.getString(R.string.guide_list_find_button);
        assertTrue(screenText().contains(guide));
        // The tracker service puts BLEService in the foreground, which starts its scan.
        Message foreground = Message.obtain(null, 5);
        Bundle state = new Bundle();
        state.putBoolean("bluetooth_service_extra_state", false);
        foreground.setData(state);
        main.serviceMessenger.send(foreground);
        awaitList("Keys", main.getString(R.string.home_nut_status_nearby));

        // The newbie guide shows once.
        start("find", null);
        awaitList("Keys");
        assertFalse(screenText().contains(guide));
    }

    private String screenText() {
        // Reads the whole content view, not only the list, because the guide button lies outside
        // it.
        StringBuilder out = new StringBuilder();
        collect(main.findViewById(android.R.id.content), out);
        return out.toString();
    }

    @Test
    public void drawerMessageEntryOpensTheUsersNotices() {
        User user = new User();
        user.uuid = "user-1";
        user.accessToken = "token-1";
        MyUserManager.getInstance().setUser(user);
        start("nut", null);
        NavigationView drawer = main.findViewById(R.id.main_nav_view);
        // The message entry must open NotificationCenterActivity for a result; the page must then
        // load Config.noticesUrl with the user's token appended.
        drawer.getMenu().performIdentifierAction(R.id.nav_menu_message, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent notices = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NotificationCenterActivity.class.getName(), notices.getComponent().getClassName());

        NotificationCenterActivity page = Robolectric.buildActivity(NotificationCenterActivity.class, notices).setup().get();
        assertEquals(com.wellelio.nutapp.Config.noticesUrl + "token-1", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void emptyListAndWidgetOfferAddingATracker() throws Exception {
        start("nut", null);
        // With no tracker stored the list offers adding one, and its button must open the pair
        // guide.
        awaitList(main.getString(R.string.home_add_bind));
        main.findViewById(R.id.btn_add_nut).performClick();
        assertEquals(PairGuideListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The widget's add action must open the same pair guide; 700 ms of clock lets the activity
        // start it.
        start("nut", new Intent(app, MainActivity.class)
                .setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(PairGuideListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
