/*
 * Covers do-not-disturb as seen from the drawer and from the scene list. It checks time periods
 * that cross midnight, Wi-Fi groups that exclude each other, and silent scenes stored in the app
 * database. Each test signs in a fresh user and reaches its screen by building MainActivity and
 * clicking a drawer entry. Child screens are built from the intents their parents started, and
 * their result intents are fed back by hand. The GPS test finally starts the location service via
 * ServiceHost and inspects the fences it registers; tearDown closes that service.
 */
package com.wellelio.nutapp.ui.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.location.ServiceHost;
import com.wellelio.nutapp.location.geofence.client.AMapGeoFenceClient;
import com.wellelio.nutapp.map.MapViewFragment;
import com.wellelio.nutapp.ui.fragment.dialog.SilentModeSettingBLDialog;
import java.time.Duration;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.Host;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.settings.SettingActivity;
import com.wellelio.nutapp.db.AppDatabase;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

/** Do-not-disturb by Wi-Fi and by time, from the drawer's "disturb" entry. */
@RunWith(RobolectricTestRunner.class)
public class SilentTest {
    /**
     * The Robolectric application of the running test; system services are faked through it and
     * broadcasts are sent through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private User user;
    /**
     * Only the GPS test sets this; tearDown closes it when present, before the Host stops.
     */
    private ServiceHost service;

    @Before
    public void signedIn() {
        Host.start();
        // Opened on this test's application, or screens reach it through the first test's one and its file.
        ((NutTrackerApplication) app).getAppDatabase();
        // The user has no alert or silence fields set, so each test builds its own do-not-disturb
        // state from empty.
        user = new User();
        user.uuid = "silent-user";
        user.accessToken = "token";
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.close();
        Host.stop();
    }

    /**
     * Builds a fresh MainActivity, opens the disturb entry, and builds SilentModeSettingsActivity
     * from the intent it started. The main looper is idled so work the screen posts at start-up
     * has run before tests read its views.
     */
    private SilentModeSettingsActivity openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemClick(R.id.nav_menu_disturb);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SilentModeSettingsActivity settings = Robolectric.buildActivity(SilentModeSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Returns a Calendar in the current week with the given weekday, hour and minute; seconds and
     * milliseconds are left as they are now. For example, at(Calendar.MONDAY, 23, 30) is Monday
     * 23:30 of this week.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    @Test
    public void periodOverMidnightIsAddedAndHoldsAlertsBack() {
        SilentModeSettingsActivity settings = openFromDrawer();
        settings.findViewById(R.id.tv_add_silence_time).performClick();
        ShadowActivity.IntentForResult add = shadowOf(settings).getNextStartedActivityForResult();
        // Adding a period is started with request code 1.
        assertEquals(1, add.requestCode);
        SilenceAddOrEditActivity edit = Robolectric.buildActivity(SilenceAddOrEditActivity.class, add.intent).setup().get();
        assertEquals(View.GONE, edit.findViewById(R.id.btn_delete_silence).getVisibility());   // nothing to delete yet
        // The new period runs 22:00 to 07:00; Mondays only (bit 0) from the repeat page.
        edit.findViewById(R.id.fl_silence_repeat).performClick();
        ShadowActivity.IntentForResult repeat = shadowOf(edit).getNextStartedActivityForResult();
        // Replies to the repeat page with repeat_time 1, i.e. only the Monday bit set.
        shadowOf(edit).receiveResult(repeat.intent, Activity.RESULT_OK, new Intent().putExtra("repeat_time", 1));
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_finish));
        // The edit screen's own result intent is handed to the settings screen, as if it had
        // returned normally.
        shadowOf(settings).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        User saved = MyUserManager.getInstance().getUser();
        assertEquals(1, saved.silenceTime.enabled);
        // 79200 is 22 × 3600, the period's 22:00 start counted in seconds from midnight.
        assertTrue(saved.safeTime.contains("79200"));
        assertEquals(1, ((LinearLayout) settings.findViewById(R.id.ll_silence_time_container)).getChildCount());
        Silence period = saved.silenceTime.silences.get(0);
        assertTrue(MyUserManager.isInSilence(period, at(Calendar.MONDAY, 23, 30)));
        // Tuesday 06:30 is still silent because Monday's 22:00 period runs past midnight into the
        // next day.
        assertTrue(MyUserManager.isInSilence(period, at(Calendar.TUESDAY, 6, 30)));
        // Monday 06:30 is not silent: the period before it would have started on Sunday, and only
        // Monday is set. Monday noon lies outside 22:00–07:00.
        assertFalse(MyUserManager.isInSilence(period, at(Calendar.MONDAY, 6, 30)));
        assertFalse(MyUserManager.isInSilence(period, at(Calendar.MONDAY, 12, 0)));

        ((LinearLayout) settings.findViewById(R.id.ll_silence_time_container)).getChildAt(0).performClick();
        SilenceAddOrEditActivity again = Robolectric.buildActivity(SilenceAddOrEditActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_delete_silence).getVisibility());   // editing offers delete
    }

    @Test
    public void wifiGroupsAreExclusiveAndSilenceTheirNetwork() {
        // The saved Wi-Fi regions are switched on and hold HomeNet in the "home" group; "company"
        // and "other" are empty.
        user.setSafeRegionAndroid("{\"open\":\"1\",\"home\":[\"HomeNet\"],\"company\":[],\"other\":[]}");
        MyUserManager.getInstance().saveUser(user);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes an active, connected Wi-Fi network with the SSID "Office". The SSID is quoted, as
        // Android reports it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Office\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        SilentModeSettingsActivity settings = openFromDrawer();
        settings.findViewById(R.id.rl_not_disturb_company).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The company group is picked with request code 3.
        assertEquals(3, pick.requestCode);
        SelectWiFiActivity select = Robolectric.buildActivity(SelectWiFiActivity.class, pick.intent).setup().get();
        ListView list = select.findViewById(R.id.lv_wifi_list);
        assertEquals("HomeNet", select.wifiList.get(0).getSsid());
        // HomeNet is listed first and disabled here because it already belongs to "home".
        assertEquals(select.disabledState, select.getWifiState("HomeNet"));
        list.performItemClick(null, 0, 0);   // greyed out: stays in "home" only
        list.performItemClick(null, 1, 1);   // "Office" joins "company"
        // Each click saves at once: the stored user changes before any result goes back to the
        // settings screen.
        assertEquals(select.checkedState, select.getWifiState("Office"));
        User saved = MyUserManager.getInstance().getUser();
        assertFalse(saved.getWifiRegionItems("company").contains("HomeNet"));
        assertTrue(saved.getWifiRegionItems("company").contains("Office"));

        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.not_disturb_tap_added),
                ((TextView) settings.findViewById(R.id.tv_company_wifi_status)).getText().toString());
        // The phone is on "Office", which is now in the company group, so the user counts as being
        // in a silent region.
        assertTrue(MyUserManager.getInstance().isInSilentRegion(app));
        shadowOf(Looper.getMainLooper()).idle();   // the clicks' own refreshes are over
        shadowOf(info).setSSID("\"Cafe\"");   // the phone joins another network
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The Wi-Fi list is still open and registered for the broadcast, and now shows three
        // entries.
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Opens the scene list through settings. The smart-alert label is tapped ten times before the
     * geofence test tool entry is clicked, and the activity that entry started is built as the
     * scene list.
     */
    private SilentModeListActivity openSceneList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemClick(R.id.nav_menu_setting);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        for (int i = 0; i < 10; i++) settings.findViewById(R.id.tv_phone_smart_alert).performClick();
        settings.findViewById(R.id.tv_geofence_test_tool).performClick();
        return Robolectric.buildActivity(SilentModeListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * measure(0, 0) passes an unspecified zero-size spec, and layout then gives 1000×1000, which
     * makes the RecyclerView create its rows. Each call lays out again, so the row returned
     * reflects the latest data.
     */
    private static View firstRow(SilentModeListActivity list) {
        RecyclerView rows = list.findViewById(R.id.rv_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows.getChildAt(0);
    }

    @Test
    public void scenesAreAddedEnabledEditedAndDeleted() throws Exception {
        SilentModeListActivity list = openSceneList();
        list.onTypeSelected("silent_mode_3", null);   // the add dialog's time-period entry
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        SilentPeriodActivity page = Robolectric.buildActivity(SilentPeriodActivity.class, add.intent).setup().get();
        shadowOf(page).clickMenuItem(R.id.action_confirm);
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        // The scene is saved asynchronously, so the test polls the list instead of asserting
        // straight away.
        Host.waitFor(() -> list.scenes.size() == 1);
        // A period confirmed without changes repeats on all seven days: 127 is bits 0 to 6, Monday
        // to Sunday.
        assertEquals(127, list.scenes.get(0).silentPeriods.get(0).repeatDays);

        firstRow(list).findViewById(R.id.cb_silent_scene_enable).performClick();
        firstRow(list).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // Editing the first row passes its position as the "index" extra, 0 here.
        assertEquals(0, edit.intent.getIntExtra("index", -1));
        page = Robolectric.buildActivity(SilentPeriodActivity.class, edit.intent).setup().get();
        // The name is set on the page's period object directly, bypassing the text field.
        page.period.name = "Night";
        shadowOf(page).clickMenuItem(R.id.action_confirm);
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        // Both the enable click and the rename must have reached the first scene before the test
        // goes on.
        Host.waitFor(() -> list.scenes.get(0).isEnabled() && "Night".equals(list.scenes.get(0).silentPeriods.get(0).name));

        list.removeScene(list.scenes.get(0));   // what the long-press dialog's confirm does
        // Deletion is checked in the database itself, not only in the list's memory.
        Host.waitFor(() -> storedScenes().isEmpty());
    }

    @Test
    public void aGpsAreaPickedOnTheMapAndNamedIsStoredAndGetsItsFence() throws Exception {
        SilentModeListActivity list = openSceneList();
        shadowOf(list).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        ((SilentModeSettingBLDialog) list.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog"))
                .getView().findViewById(R.id.tv_silent_mode_gps).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // The GPS entry of the bottom sheet starts the area picker with request code 100.
        assertEquals(100, add.requestCode);
        SilentGPSRegionActivity picker = Robolectric.buildActivity(SilentGPSRegionActivity.class, add.intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);   // the phone's fix seeds the centre
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Two seconds of main-looper time let the picker react to the simulated 48.85, 2.35 fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((MapViewFragment) picker.mapFragment).getMapView().moveCamera(48.86, 2.36, 16);   // a drag ends there
        ((SeekBar) picker.findViewById(R.id.sb_region_radius)).setProgress(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The "next" item only becomes enabled once the picker has a centre and radius, so the
        // test waits for it.
        Host.waitFor(() -> picker.optionsMenu.findItem(R.id.action_next).isEnabled());
        shadowOf(picker).clickMenuItem(R.id.action_next);

        ShadowActivity.IntentForResult next = shadowOf(picker).getNextStartedActivityForResult();
        SilentGPSRegionNameActivity naming = Robolectric.buildActivity(SilentGPSRegionNameActivity.class, next.intent).setup().get();
        ((EditText) naming.findViewById(R.id.et_silent_wifi_region_name)).setText("Home");
        shadowOf(naming).clickMenuItem(R.id.action_confirm);
        shadowOf(picker).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(naming).getResultIntent());
        // Results are fed back in order: naming screen to picker, then picker to list.
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.waitFor(() -> list.scenes.size() == 1);
        SilentGPSRegion stored = list.scenes.get(0).gpsRegion;
        assertEquals("Home", stored.name);
        // The stored centre is where the camera was moved (48.86, 2.36), not the 48.85, 2.35 fix.
        assertEquals(48.86, stored.latitude, 1e-9);
        assertEquals(2.36, stored.longitude, 1e-9);
        assertEquals(350, stored.radius);

        // A new scene is stored switched off; switching it on asks the service to refresh the fences.
        shadowOf((Application) app).clearStartedServices();
        firstRow(list).findViewById(R.id.cb_silent_scene_enable).performClick();
        Host.waitFor(() -> storedScenes().get(0).isEnabled());
        Intent refresh = shadowOf((Application) app).getNextStartedService();
        assertEquals("com.wellelio.action.geofence.refresh", refresh.getAction());
        // Starts the location service for real from the refresh intent, so its geofence client can
        // be inspected; tearDown closes it.
        service = new ServiceHost(refresh);
        AMapGeoFenceClient fences = (AMapGeoFenceClient) service.service().getGeoFenceClient();
        // The fence is registered under the scene's uuid, with the stored centre and radius.
        Host.waitFor(() -> fences.fenceIds.contains(list.scenes.get(0).uuid));
        assertEquals(48.86, fences.fences.get(0).point.getLatitude(), 1e-9);
        assertEquals(350, fences.fences.get(0).radius, 0);
    }

    /**
     * Reads every stored scene by running the DAO query on a new single-thread executor and
     * blocking on its future, instead of on the test thread. Any failure is rethrown as an
     * AssertionError, so a waitFor that polls this fails the test.
     */
    private static List<SilentScene> storedScenes() {
        try {
            return Executors.newSingleThreadExecutor().submit(() ->
                    AppDatabase.instance.silentSceneDao().getAllScenes().blockingGet()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
