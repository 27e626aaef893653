package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.device.PairGuideListActivity;
import com.wellelio.nutapp.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The home list of each target (nut, fusion, find) with trackers stored in the database. The
 * target is the app_target setting, changed here the way a build of another target changes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeListTest.TargetSetting.class)
public class HomeListTest {

    @Implements(Resources.class)
    public static class TargetSetting extends ShadowResources {
        static String target;
        @RealObject
        Resources resources;

        @Implementation
        protected String getString(int id) {
            return id == R.string.app_target && target != null ? target : resources.getText(id).toString();
        }
    }

    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ServiceController<BLEService> ble;

    @Before
    public void setUp() {
        MyUserManager.sInstance = null;
        PrefUtils.setPermissionGuideSkipped(app, true);
        ble = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
    }

    @After
    public void tearDown() {
        ble.destroy();
        TargetSetting.target = null;
        AppDatabase.instance.close();
        AppDatabase.instance = null;
        DataRepository.instance = null;
    }

    private static Nut tracker(String name, String deviceId) {
        Nut nut = new Nut();
        nut.uuid = "uuid-" + deviceId;
        deviceId = String.valueOf(Long.parseLong(deviceId.replace(":", ""), 16));
        nut.deviceId = deviceId;
        nut.name = name;
        nut.productId = 1;
        nut.lastPosition = new PositionRecord();
        nut.lastPosition.createTime = System.currentTimeMillis() / 1000 - 600;
        nut.lastPosition.latitude = 52.52;
        nut.lastPosition.longitude = 13.40;
        return nut;
    }

    private String showList(String target, Intent intent) throws InterruptedException {
        TargetSetting.target = target;
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_list);
        StringBuilder texts = new StringBuilder();
        waitFor(() -> {
            texts.setLength(0);
            collect(list, texts);
            System.out.println("DBG " + list.getChildCount() + " " + list.getAdapter().getItemCount() + " " + list.getWidth() + "x" + list.getHeight() + " lr=" + list.isLayoutRequested() + " att=" + list.isAttachedToWindow() + " decor=" + main.getWindow().getDecorView().getWidth() + "x" + main.getWindow().getDecorView().getHeight() + " c=" + main.findViewById(R.id.fl_frame_container).getHeight() + " root=" + main.getWindow().getDecorView().isLayoutRequested() + " " + texts);
            return texts.indexOf("Keys") >= 0;
        });
        return texts.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void nutTargetListsTheTrackerWithItsStateAndAddressAndFollowsTheService() throws Exception {
        Address address = new Address(Locale.ENGLISH);
        address.setThoroughfare("Unter den Linden");
        address.setSubThoroughfare("5");
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
        app.getDatabaseManager().saveNutEntity(tracker("Keys", "C0:00:00:00:00:01"));

        String texts = showList("nut", null);
        assertTrue(texts, texts.contains(main.getString(R.string.home_nut_status_offline)));
        RecyclerView list = main.findViewById(R.id.rv_list);
        waitFor(() -> {
            StringBuilder now = new StringBuilder();
            collect(list, now);
            return now.indexOf("Unter den Linden 5") >= 0;
        });

        // BLEService's RSSI reply (command 52) reaches the row through MainActivity's broadcast.
        main.refreshMyNut(String.valueOf(0xC00000000001L), -60);
        waitFor(() -> {
            StringBuilder now = new StringBuilder();
            collect(list, now);
            return now.indexOf(main.getString(R.string.home_nut_status_online)) >= 0;
        });
    }

    @Test
    public void fusionTargetListsTrackersAndGroupMembersInSections() throws Exception {
        User user = new User();
        user.uuid = "user-1";
        user.accessToken = "token-1";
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
        db.saveMember(Collections.singletonList(member));
        db.saveNutEntity(tracker("Keys", "C0:00:00:00:00:02"));

        String[] texts = {showList("fusion", null)};
        waitFor(() -> {
            StringBuilder now = new StringBuilder();
            collect(main.findViewById(R.id.rv_list), now);
            texts[0] = now.toString();
            return texts[0].contains("Anna");
        });
        assertTrue(texts[0], texts[0].indexOf(main.getString(R.string.global_device)) < texts[0].indexOf("Keys"));
        assertTrue(texts[0], texts[0].indexOf("Keys") < texts[0].indexOf(main.getString(R.string.global_people)));
        assertTrue(texts[0], texts[0].indexOf(main.getString(R.string.global_people)) < texts[0].indexOf("Anna"));
    }

    @Test
    public void findTargetListsTheTrackerAndANearbyReportUpdatesIt() throws Exception {
        app.getDatabaseManager().saveNutEntity(tracker("Keys", "C0:00:00:00:00:03"));

        String texts = showList("find", null);
        assertTrue(texts, texts.contains(main.getString(R.string.home_nut_status_offline)));

        main.refreshNearbyNut(String.valueOf(0xC00000000003L), -70);
        RecyclerView list = main.findViewById(R.id.rv_list);
        waitFor(() -> {
            StringBuilder now = new StringBuilder();
            collect(list, now);
            return now.indexOf(main.getString(R.string.home_nut_status_nearby)) >= 0;
        });
    }

    @Test
    public void emptyListAndWidgetOfferAddingATracker() throws Exception {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent widget = new Intent(app, MainActivity.class)
                .setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE");
        TargetSetting.target = "nut";
        main = Robolectric.buildActivity(MainActivity.class, widget).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertEquals(PairGuideListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_add_nut).performClick();
        assertEquals(PairGuideListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
