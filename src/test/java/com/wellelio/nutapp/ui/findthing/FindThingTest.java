/*
 * Drives the find-target tracker screens under Robolectric with a real BLEService wired into the
 * shadow application. setUp grants the Bluetooth and location permissions, enables the default
 * adapter, creates the service and registers its binder so binding to BLEService connects to it,
 * then signs in a user. reset clears the singletons and deletes the database so each test starts
 * empty. The static helpers pump the main looper until a condition holds, click a grid row by its
 * title, and check which activity was started next. The two tests walk a saved tracker's detail
 * grid and the add flow from the empty list through scan and pairing into the list.
 */
package com.wellelio.nutapp.ui.findthing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.BaseDataHelper;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.device.AboutNutActivity;
import com.wellelio.nutapp.ui.device.FindDeviceActivity;
import com.wellelio.nutapp.ui.device.MapLocationActivity;
import com.wellelio.nutapp.ui.device.ShareManageActivity;
import com.wellelio.nutapp.ui.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import tracker.NutTracker;

/** The find target's tracker screens, with BLEService bound and the stand-in tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TargetSetting.class)
public class FindThingTest {
    /**
     * Set from the application singleton in setUp; its shadow holds the granted permissions and
     * the service binding used by every test.
     */
    NutTrackerApplication app;
    /**
     * Created fresh for each test and destroyed in reset; its onBind result is what a bind to
     * BLEService returns.
     */
    ServiceController<BLEService> ble;

    @Before
    public void setUp() {
        app = NutTrackerApplication.getInstance();
        // Granted before any activity is built, so permission checks made while screens start
        // already see them held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks the shadow default adapter as enabled, so isEnabled checks in the code under test
        // return true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble = Robolectric.buildService(BLEService.class).create();
        // Any bindService call with this intent connects to the binder from the already created
        // service, so activities talk to this same ble instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(null));
        // A user with uuid finder is set before the tests; reset removes it by nulling the
        // manager's instance.
        User user = new User();
        user.uuid = "finder";
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void reset() throws InterruptedException {
        Host.settle();
        ble.destroy();
        // Each static instance is nulled so the next test builds a fresh manager, helper, database
        // and repository instead of reusing this test's objects.
        MyUserManager.sInstance = null;
        BaseDataHelper.sDBHelper = null;
        // The database is closed only if one was opened, and before its nut-db file is deleted
        // below.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
        AppDatabase.instance = null;
        DataRepository.instance = null;
        // Clears the target the shadow reports; the add test sets it to find.
        Host.TargetSetting.target = null;
        app.deleteDatabase("nut-db");
    }

    /**
     * Polls up to 1000 times: each turn advances the main looper clock by 100 ms and sleeps 10 ms
     * of real time so background threads can post back. That allows up to 100 s of looper time and
     * about 10 s of wall time; if done is still false afterwards, the assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Lays the grid out at 1000 by 3000 so the RecyclerView creates its child rows, then clicks
     * the first child whose tv_title text equals title. Only laid-out children are searched, so a
     * row that falls outside that height ends in the AssertionError.
     */
    static void clickRow(RecyclerView grid, String title) {
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Takes the next started intent from the activity's shadow and compares its class name; each
     * call consumes one intent, so calls must follow the clicks in the same order.
     */
    static void assertOpened(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDetailGridOpensEachRowAndTheButtonRingsAConnectedTracker() {
        // The tracker is stored as connected and also passed to FindSettingActivity as the nut
        // extra.
        Nut nut = new Nut();
        nut.deviceId = "211179820762214";
        nut.name = "Keys";
        nut.state = Nut.STATE_CONNECTED;
        app.getDatabaseManager().getNutDao().insertNut(nut);
        FindSettingActivity detail = Robolectric.buildActivity(FindSettingActivity.class,
                new Intent(app, FindSettingActivity.class).putExtra("nut", nut)).setup().get();
        RecyclerView grid = detail.findViewById(R.id.rv_list);
        // Each row click is checked right away, before the next click records another intent.
        clickRow(grid, detail.getString(R.string.title_location_record));
        assertOpened(detail, MapLocationActivity.class);
        clickRow(grid, detail.getString(R.string.settings_share_manage));
        assertOpened(detail, ShareManageActivity.class);
        clickRow(grid, detail.getString(R.string.title_about_nut));
        assertOpened(detail, AboutNutActivity.class);
        TextView action = detail.findViewById(R.id.bt_action);
        assertEquals(detail.getString(R.string.home_btn_call_device), action.getText().toString());
        // The button's label is checked first; clicking it should start FindDeviceActivity.
        action.performClick();
        assertOpened(detail, FindDeviceActivity.class);
    }

    @Test
    public void theEmptyListAddsATrackerByScanAndBindAndListsIt() throws Exception {
        // Selects the find target, then calls comeInRange on a NutTracker at this address before
        // the main screen is built.
        Host.TargetSetting.target = "find";
        NutTracker tracker = new NutTracker("C0:11:22:33:44:88", 5);
        tracker.comeInRange();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add button may not exist right after setup, so the test polls for it instead of
        // reading it at once.
        waitFor(() -> main.findViewById(R.id.btn_add_find) != null);
        main.findViewById(R.id.btn_add_find).performClick();
        // Idling runs the click's posted work, so the scan intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanFindActivity.class.getName(), scanIntent.getComponent().getClassName());

        ScanFindActivity scan = Robolectric.buildActivity(ScanFindActivity.class, scanIntent).setup().get();
        waitFor(() -> !scan.deviceIds.isEmpty());
        // The expected id is the decimal string of the address's six bytes read as one hex number,
        // the form that deviceIds holds.
        String id = String.valueOf(0xC01122334488L);
        assertEquals(List.of(id), scan.deviceIds);
        // Pairing finishes the scan screen and starts PairFindActivity with the same id as its
        // deviceId extra.
        scan.startPairing(id);
        waitFor(scan::isFinishing);
        Intent pairIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals(PairFindActivity.class.getName(), pairIntent.getComponent().getClassName());
        assertEquals(id, pairIntent.getStringExtra("deviceId"));

        ActivityController<PairFindActivity> pairing = Robolectric.buildActivity(PairFindActivity.class, pairIntent).setup();
        RecyclerView categories = pairing.get().findViewById(R.id.rv_list);
        // Layout is needed so the category rows exist as children before one is clicked.
        categories.measure(0, 0);
        categories.layout(0, 0, 1000, 3000);
        categories.getChildAt(1).performClick();   // Wallet
        PairFindActivity pair = pairing.recreate().get();   // e.g. turned: the choice stays
        ((EditText) pair.findViewById(R.id.et_name)).setText("Bag");
        // The finish menu item saves the tracker; the save is not checked at once but awaited by
        // polling findNutByIdentifier.
        shadowOf(pair).clickMenuItem(R.id.action_finish);
        waitFor(() -> app.getDatabaseManager().findNutByIdentifier(id) != null);
        assertEquals("Bag", app.getDatabaseManager().findNutByIdentifier(id).name);
        assertEquals("Wallet", app.getDatabaseManager().findNutByIdentifier(id).category);
        // The tracker must report itself bound once pairing has saved.
        assertTrue(tracker.isBound());
        // The list fragment is found by its tag in the main activity built at the start; it must
        // come to hold exactly the new tracker, named Bag.
        FindListFragment list = (FindListFragment) main.getSupportFragmentManager().findFragmentByTag(FindListFragment.TAG);
        waitFor(() -> list.nuts.size() == 1 && "Bag".equals(list.nuts.get(0).name));
    }
}
