/*
 * Tests DatabaseManager's save, replace and query methods, and one view model write, against the
 * database the Robolectric application opens. Writes complete asynchronously, so every check waits
 * for the observed LiveData value or callback result. It idles the main looper between short
 * sleeps while waiting. After each test the database is closed and the AppDatabase and
 * DataRepository singletons are cleared, so the next test opens a fresh one.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.viewmodel.SilentSceneListViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Records go in through the app's DatabaseManager (or a view model) and come back through
 * DataRepository's LiveData, on the database NutTrackerApplication opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private NutTrackerApplication app;
    private DatabaseManager manager;
    private DataRepository repository;

    @Before
    public void setUp() {
        app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        manager = app.getDatabaseManager();
        repository = app.getDataRepository();
    }

    @After
    public void tearDown() {
        // The open database is closed before its reference is dropped. Nulling both singletons
        // makes the next test build a new database and repository instead of seeing this test's
        // records.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
        AppDatabase.instance = null;
        DataRepository.instance = null;
    }

    /**
     * Waits, running the main looper, for the LiveData to hold a value the check accepts.
     */
    private static <T> T await(LiveData<T> liveData, Predicate<T> check) throws InterruptedException {
        List<T> values = new ArrayList<>();
        // Every emitted value is kept, so a value the check accepts is still found if a later
        // emission replaced it.
        Observer<T> observer = values::add;
        // observeForever is used because there is no lifecycle owner here. The finally block
        // removes the observer whether the wait returns or fails.
        liveData.observeForever(observer);
        try {
            // Waits up to 250 rounds of looper idling and 20 ms sleeps, about five seconds. Null
            // emissions are skipped, so a source that starts out null keeps the wait going.
            for (int i = 0; i < 250; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (T value : values) {
                    if (value != null && check.test(value)) {
                        return value;
                    }
                }
                Thread.sleep(20);
            }
        } finally {
            liveData.removeObserver(observer);
        }
        fail("LiveData never held the expected value; last " + values);
        // This line is never reached because fail throws, but the compiler needs a return.
        return null;
    }

    private static BatteryRecord battery(String deviceId, long time, int level) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = deviceId;
        record.createTime = time;
        record.batteryLevel = level;
        return record;
    }

    private static Nut nut(String deviceId, int syncState) {
        Nut nut = new Nut();
        nut.deviceId = deviceId;
        nut.syncState = syncState;
        return nut;
    }

    @Test
    public void databaseOpensAndReportsReady() throws Exception {
        // A DAO query is issued first; the database's ready-state LiveData must then report true.
        manager.getNutDao().getUnsyncedNutList();
        assertTrue(await(app.getAppDatabase().getReadyState(), ready -> ready));
    }

    @Test
    public void trackerSavedIsObservedWithItsSettings() throws Exception {
        Nut nut = nut("AA:01", 0);
        nut.name = "Keys";
        // The second argument is the one stored as devicePasswordLsb.
        nut.setDevicePassword("msb", "lsb");
        manager.saveNut(nut);

        Nut stored = await(repository.getNut("AA:01"), n -> true);
        assertEquals("Keys", stored.name);
        assertEquals("lsb", stored.devicePasswordLsb);
        // alertPeriodStart was never set, yet the stored nut carries Nut.DEFAULT_PERIOD_START.
        assertEquals(Nut.DEFAULT_PERIOD_START, stored.alertPeriodStart);
        assertEquals(1, await(repository.getNuts(), list -> !list.isEmpty()).size());
    }

    @Test
    public void batteryRecordIsObservedForItsDevice() throws Exception {
        manager.saveBatteryRecord(battery("AA:02", 100, 87));

        List<BatteryRecord> records = await(repository.getBatteryRecords("AA:02"), list -> !list.isEmpty());
        assertEquals(87, records.get(0).batteryLevel);
    }

    @Test
    public void locationRecordIsObservedForItsDevice() throws Exception {
        LocationRecord record = new LocationRecord();
        record.deviceId = "AA:03";
        record.createTime = 200;
        record.latitude = 31.2;
        manager.saveLocationRecord(record);

        List<LocationRecord> records = await(repository.getRecentLocationRecords("AA:03", 400), list -> !list.isEmpty());
        assertEquals(31.2, records.get(0).latitude, 0);
    }

    @Test
    public void memberKeepsItsLocationAndLocationsAreObserved() throws Exception {
        MemberLocation location = new MemberLocation();
        location.deviceCode = "phone-1";
        location.createTime = 300;
        location.latitude = 22.5;
        Member member = new Member();
        member.memberCode = "m-1";
        member.location = location;
        manager.saveMember(Collections.singletonList(member));
        // The member is saved with its location embedded, and the location is also saved on its
        // own under device code phone-1. getMember returns the embedded latitude, and
        // getRecentMemberLocations finds the separate record.
        manager.saveMemberLocation(location);

        assertEquals(22.5, await(repository.getMember("m-1"), m -> true).location.latitude, 0);
        assertEquals(1, await(repository.getRecentMemberLocations("phone-1", 10), list -> !list.isEmpty()).size());
    }

    @Test
    public void groupIsObserved() throws Exception {
        Group group = new Group();
        group.groupCode = "g-1";
        manager.saveGroup(group);

        assertEquals("g-1", await(repository.getGroups(), list -> !list.isEmpty()).get(0).groupCode);
    }

    @Test
    public void silentSceneAddedByViewModelIsObserved() throws Exception {
        SilentScene scene = new SilentScene();
        scene.uuid = "scene-1";
        scene.gpsRegion = new SilentGPSRegion();
        scene.gpsRegion.latitude = 30.1;
        scene.gpsRegion.radius = 200;
        // The scene goes in through SilentSceneListViewModel rather than the manager, yet it shows
        // up in the repository's silent-scene LiveData.
        new SilentSceneListViewModel(app, repository).addScene(scene);

        SilentScene stored = await(repository.getSilentScenes(), list -> !list.isEmpty()).get(0);
        // With latitude 30.1 and radius 200 stored, isValid holds and the radius reads back
        // unchanged.
        assertTrue(stored.gpsRegion.isValid());
        assertEquals(200, stored.gpsRegion.radius);
    }

    @Test
    public void nullItemsAreDroppedBeforeAnyTaskIsQueued() {
        manager.saveNut(null);
        manager.saveNutEntity(null);
        manager.saveGroup(null);
        manager.saveMemberLocation(null);
        manager.saveLocationRecord(null);
        manager.saveBatteryRecord(null);
        manager.replaceNut(null);

        // Each of the seven calls drops its null argument without queuing work, so the manager's
        // executor field is still null afterwards.
        assertNull(manager.executor);
    }

    @Test
    public void replaceRemovesListedRecordsAndNullClearsAll() throws Exception {
        BatteryRecord first = battery("AA:04", 1, 50);
        manager.saveBatteryRecords(Arrays.asList(first, battery("AA:04", 2, 49)));
        // The test waits until both records are visible before replacing, so the list it picks
        // from is complete.
        List<BatteryRecord> stored = await(repository.getBatteryRecords("AA:04"), list -> list.size() == 2);

        // replaceBatteryRecords is given one of the two stored records. Afterwards exactly one
        // record remains for the device, the one created at time 2.
        manager.replaceBatteryRecords(Collections.singletonList(stored.get(1)));
        assertEquals(2, await(repository.getBatteryRecords("AA:04"), list -> list.size() == 1).get(0).createTime);

        // A null list clears every battery record, so the device's list ends up empty.
        manager.replaceBatteryRecords(null);
        await(repository.getBatteryRecords("AA:04"), List::isEmpty);
    }

    @Test
    public void batteryQueryReturnsNewestRecordsUpToTheLimit() throws Exception {
        manager.saveBatteryRecords(Arrays.asList(battery("AA:05", 1, 60), battery("AA:05", 3, 58),
                battery("AA:05", 2, 59)));
        await(repository.getBatteryRecords("AA:05"), list -> list.size() == 3);

        List<BatteryRecord> result = new ArrayList<>();
        // With a limit of 2, the callback gets the two newest records, newest first: times 3 and
        // then 2.
        manager.queryBatteryRecords("AA:05", 2, new BatteryListDBCallback() {
            @Override
            public void onBatteryRecordsLoaded(List<BatteryRecord> records) {
                result.addAll(records);
            }

            @Override
            public void onFailure() {
            }
        });
        // The loop runs up to 250 rounds of looper idling and 20 ms sleeps until the callback has
        // filled the list.
        for (int i = 0; i < 250 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, result.size());
        assertEquals(3, result.get(0).createTime);
        assertEquals(2, result.get(1).createTime);
    }

    @Test
    public void deletedNutsLeaveTheListsButStayQueuedForSync() throws Exception {
        // syncState values 0, 1 and 2 split these nuts. getNuts and getAllNuts leave out the one
        // in state 1, while queryNutsFiltered returns states 1 and 2 and omits state 0.
        manager.queueNuts(Arrays.asList(nut("AA:06", 0), nut("AA:07", 1), nut("AA:08", 2)));
        await(repository.getNuts(), list -> list.size() == 2);

        List<String> shown = new ArrayList<>();
        for (Nut nut : manager.getAllNuts()) {
            shown.add(nut.deviceId);
        }
        // getAllNuts returns its list directly, without the state-1 nut.
        assertEquals(Arrays.asList("AA:06", "AA:08"), shown);

        List<String> toSync = new ArrayList<>();
        manager.queryNutsFiltered(new NutListDBCallback() {
            @Override
            public void onNutsLoaded(List<Nut> nuts) {
                for (Nut nut : nuts) {
                    toSync.add(nut.deviceId);
                }
            }

            @Override
            public void onFailure() {
            }
        });
        for (int i = 0; i < 250 && toSync.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("AA:07", "AA:08"), toSync);
    }
}
