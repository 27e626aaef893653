/*
 * Wraps the application's Room database with lazily created DAOs and a small thread pool for
 * writes. Writes go through three layers. Public save/replace/clear methods drop null single
 * items. The *Async wrappers submit a task to the pool and return at once. Private helpers call
 * the DAO and swallow any exception. Reads come in two kinds. Find methods block on the calling
 * thread. Query methods run an RxJava Maybe on the IO scheduler and call a listener on the Android
 * main thread. Every DAO and the executor are cached in fields on first use, so callers should go
 * through the getters.
 */
package com.wellelio.nutapp.service;

import androidx.annotation.NonNull;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.GroupListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.util.CalendarUtils;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseManager {
    /**
     * Only read in the constructor here, to obtain the database.
     */
    public final NutTrackerApplication application;
    /**
     * May be null if the application supplies none; each DAO getter then returns null instead of
     * throwing.
     */
    public final AppDatabase database;
    /**
     * DAO fields start null and are filled by their getters on first call; code in this class
     * reads them only through those getters.
     */
    public NutDao nutDao;
    public GroupDao groupDao;
    public MemberDao memberDao;
    public MemberLocationDao memberLocationDao;
    public LocationRecordDao locationRecordDao;
    public BatteryRecordDao batteryRecordDao;
    public SmartRegionWiFiDao smartRegionWiFiDao;
    public AppLocationDao appLocationDao;
    public DeviceStatusDao deviceStatusDao;
    public FoundDeviceDao foundDeviceDao;
    public SilentSceneDao silentSceneDao;
    public SmartRegionGPSDao smartRegionGpsDao;
    /**
     * Created on the first getExecutor call and shared by every async write.
     */
    public ExecutorService executor;

    public DatabaseManager(NutTrackerApplication application) {
        // Fails fast because the database can only be obtained from the application.
        if (application == null) {
            throw new IllegalArgumentException("DatabaseManager init fail, application is null.");
        }
        this.application = application;
        // Read once here; the DAO getters depend on this value never changing.
        database = application.getAppDatabase();
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public GroupDao getGroupDao() {
        // Each DAO getter caches the DAO on first call. With a null database it returns null, and
        // the insert and replace helpers then hit a NullPointerException that their catch prints
        // and drops.
        if (groupDao == null && database != null) {
            groupDao = database.groupDao();
        }
        return groupDao;
    }

    public AppLocationDao getAppLocationDao() {
        if (appLocationDao == null && database != null) {
            appLocationDao = database.appLocationDao();
        }
        return appLocationDao;
    }

    public NutDao getNutDao() {
        if (nutDao == null && database != null) {
            nutDao = database.nutDao();
        }
        return nutDao;
    }

    public MemberDao getMemberDao() {
        if (memberDao == null && database != null) {
            memberDao = database.memberDao();
        }
        return memberDao;
    }

    public MemberLocationDao getMemberLocationDao() {
        if (memberLocationDao == null && database != null) {
            memberLocationDao = database.memberLocationDao();
        }
        return memberLocationDao;
    }

    public BatteryRecordDao getBatteryRecordDao() {
        if (batteryRecordDao == null && database != null) {
            batteryRecordDao = database.batteryRecordDao();
        }
        return batteryRecordDao;
    }

    public SmartRegionWiFiDao getSmartRegionWiFiDao() {
        if (smartRegionWiFiDao == null && database != null) {
            smartRegionWiFiDao = database.smartRegionWiFiDao();
        }
        return smartRegionWiFiDao;
    }

    public SmartRegionGPSDao getSmartRegionGpsDao() {
        if (smartRegionGpsDao == null && database != null) {
            smartRegionGpsDao = database.smartRegionGpsDao();
        }
        return smartRegionGpsDao;
    }

    public DeviceStatusDao getDeviceStatusDao() {
        if (deviceStatusDao == null && database != null) {
            deviceStatusDao = database.deviceStatusDao();
        }
        return deviceStatusDao;
    }

    public FoundDeviceDao getFoundDeviceDao() {
        if (foundDeviceDao == null && database != null) {
            foundDeviceDao = database.foundDeviceDao();
        }
        return foundDeviceDao;
    }

    public final LocationRecordDao getLocationRecordDao() {
        if (locationRecordDao == null && database != null) {
            locationRecordDao = database.locationRecordDao();
        }
        return locationRecordDao;
    }

    public final SilentSceneDao getSilentSceneDao() {
        if (silentSceneDao == null && database != null) {
            silentSceneDao = database.silentSceneDao();
        }
        return silentSceneDao;
    }

    public final ExecutorService getExecutor() {
        // Three worker threads run tasks concurrently. A save followed at once by a replace or
        // clear of the same table therefore has no guaranteed order of completion.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        return executor;
    }

    /**
     * Runs the given runnable on the executor's thread pool.
     */
    public final void runAsync(Runnable runnable) {
        // The Future from submit is dropped, so an exception escaping the runnable would stay
        // inside it unseen. The helpers below catch their own exceptions for that reason.
        getExecutor().submit(runnable);
    }

    private void insertNuts(List<Nut> nuts) {
        // Null or empty input is a no-op, so no empty batch reaches the DAO.
        if (nuts == null || nuts.isEmpty()) return;

        try {
            getNutDao().insertNuts(nuts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertNut(Nut nut) {
        if (nut == null) return;

        try {
            // Uses the single-row insert, whereas saveNutEntity reaches the same table through
            // insertNuts with a one-item list.
            getNutDao().insertNut(nut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertGroups(List<Group> groups) {
        if (groups == null || groups.isEmpty()) return;

        try {
            getGroupDao().insertAll(groups);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertMembers(List<Member> members) {
        if (members == null || members.isEmpty()) return;

        try {
            getMemberDao().insertAll(members);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertMemberLocations(List<MemberLocation> memberLocations) {
        if (memberLocations == null || memberLocations.isEmpty()) return;

        try {
            getMemberLocationDao().insertAll(memberLocations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertLocationRecords(List<LocationRecord> locationRecords) {
        if (locationRecords == null || locationRecords.isEmpty()) return;

        try {
            getLocationRecordDao().insertAll(locationRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertBatteryRecords(List<BatteryRecord> batteryRecords) {
        if (batteryRecords == null || batteryRecords.isEmpty()) return;

        try {
            // Battery, WiFi, app-location and device-status DAOs take the whole list through
            // insert rather than insertAll.
            getBatteryRecordDao().insert(batteryRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertSmartRegionWiFis(List<SmartRegionWiFi> smartRegionWiFis) {
        if (smartRegionWiFis == null || smartRegionWiFis.isEmpty()) return;

        try {
            getSmartRegionWiFiDao().insert(smartRegionWiFis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertAppLocations(List<AppLocation> appLocations) {
        if (appLocations == null || appLocations.isEmpty()) return;

        try {
            getAppLocationDao().insert(appLocations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertDeviceStatuses(List<DeviceStatus> deviceStatuses) {
        if (deviceStatuses == null || deviceStatuses.isEmpty()) return;

        try {
            getDeviceStatusDao().insert(deviceStatuses);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null nut empties the whole nut table; any other nut is passed to dao.deleteNut. clearNuts
     * relies on the null branch.
     */
    private void replaceNutNow(Nut nut) {
        try {
            NutDao dao = getNutDao();
            if (nut != null) {
                dao.deleteNut(nut);
            } else {
                dao.deleteAllNuts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceMembers(List<Member> list) {
        try {
            MemberDao dao = getMemberDao();
            // With a non-empty list, each listed member row is deleted one at a time. With null or
            // an empty list, every member row is deleted, which is how clearMembers works.
            if (list != null && !list.isEmpty()) {
                for (Member item : list) {
                    dao.delete(item);
                }
            } else {
                dao.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceGroups(List<Group> list) {
        try {
            GroupDao dao = getGroupDao();
            // Same branches as replaceMembers: listed groups are deleted one by one, and null or
            // empty clears the table.
            if (list != null && !list.isEmpty()) {
                for (Group item : list) {
                    dao.delete(item);
                }
            } else {
                dao.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceBatteryRecordsNow(List<BatteryRecord> records) {
        try {
            BatteryRecordDao dao = getBatteryRecordDao();
            // Listed records are deleted individually; null or empty deletes every battery record.
            if (records != null && !records.isEmpty()) {
                for (BatteryRecord item : records) {
                    dao.delete(item);
                }
            } else {
                dao.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearFoundDevicesNow() {
        try {
            // Unconditional; there is no list form for found devices.
            getFoundDeviceDao().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveNutAsync(Nut nut) {
        // Each *Async wrapper captures its argument in a lambda and runs the matching helper on
        // the pool. It returns before any row is written, and later changes to a passed list may
        // still be seen by the task.
        runAsync(() -> insertNut(nut));
    }

    public final void queueNutsAsync(List<Nut> nuts) {
        runAsync(() -> insertNuts(nuts));
    }

    public final void saveGroupsAsync(List<Group> groups) {
        runAsync(() -> insertGroups(groups));
    }

    public final void saveMembersAsync(List<Member> members) {
        runAsync(() -> insertMembers(members));
    }

    public final void saveMemberLocationsAsync(List<MemberLocation> memberLocations) {
        runAsync(() -> insertMemberLocations(memberLocations));
    }

    public final void saveLocationRecordsAsync(List<LocationRecord> locationRecords) {
        runAsync(() -> insertLocationRecords(locationRecords));
    }

    public final void saveBatteryRecordsAsync(List<BatteryRecord> batteryRecords) {
        runAsync(() -> insertBatteryRecords(batteryRecords));
    }

    public final void saveSmartRegionWiFisAsync(List<SmartRegionWiFi> smartRegionWiFis) {
        runAsync(() -> insertSmartRegionWiFis(smartRegionWiFis));
    }

    public final void saveAppLocationsAsync(List<AppLocation> appLocations) {
        runAsync(() -> insertAppLocations(appLocations));
    }

    public final void saveDeviceStatusesAsync(List<DeviceStatus> deviceStatuses) {
        runAsync(() -> insertDeviceStatuses(deviceStatuses));
    }

    public final void replaceNutAsync(Nut nut) {
        runAsync(() -> replaceNutNow(nut));
    }

    public final void replaceMembersAsync(List<Member> members) {
        runAsync(() -> replaceMembers(members));
    }

    public final void replaceGroupsAsync(List<Group> groups) {
        runAsync(() -> replaceGroups(groups));
    }

    public final void replaceBatteryRecordsAsync(List<BatteryRecord> batteryRecords) {
        runAsync(() -> replaceBatteryRecordsNow(batteryRecords));
    }

    public final void clearFoundDevicesAsync() {
        // A method reference works here because the helper takes no argument.
        runAsync(this::clearFoundDevicesNow);
    }

    public void saveNut(Nut nut) {
        // The null check returns early on the caller's thread, so no task is queued for nothing.
        if (nut == null) {
            return;
        }
        saveNutAsync(nut);
    }

    public void saveNutEntity(Nut nut) {
        if (nut == null) {
            return;
        }
        // Collections.singletonList wraps one row so the list-based insert path is reused. The
        // wrapper list is immutable, which is fine because the helpers only read it.
        queueNuts(Collections.singletonList(nut));
    }

    public void queueNuts(List<Nut> nuts) {
        // No null check: a null or empty list still queues a task, which insertNuts then ignores.
        queueNutsAsync(nuts);
    }

    public void saveGroup(Group group) {
        if (group == null) {
            return;
        }
        saveGroups(Collections.singletonList(group));
    }

    public void saveGroups(List<Group> data) {
        saveGroupsAsync(data);
    }

    public void saveMember(List<Member> data) {
        // Takes a list; null or empty is ignored only once the task runs, by insertMembers.
        saveMembersAsync(data);
    }

    public void saveMemberLocation(MemberLocation memberLocation) {
        if (memberLocation == null) {
            return;
        }
        saveMemberLocations(Collections.singletonList(memberLocation));
    }

    public void saveMemberLocations(List<MemberLocation> memberLocations) {
        saveMemberLocationsAsync(memberLocations);
    }

    public void saveLocationRecord(LocationRecord locationRecord) {
        if (locationRecord == null) {
            return;
        }
        saveLocationRecords(Collections.singletonList(locationRecord));
    }

    public void saveLocationRecords(List<LocationRecord> locationRecords) {
        saveLocationRecordsAsync(locationRecords);
    }

    public void saveBatteryRecord(BatteryRecord battery) {
        if (battery == null) {
            return;
        }
        saveBatteryRecords(Collections.singletonList(battery));
    }

    public void saveSmartRegionWiFi(SmartRegionWiFi wiFi) {
        if (wiFi == null) {
            return;
        }
        saveSmartRegionWiFis(Collections.singletonList(wiFi));
    }

    public void saveSmartRegionWiFis(List<SmartRegionWiFi> list) {
        saveSmartRegionWiFisAsync(list);
    }

    public void saveAppLocation(AppLocation location) {
        if (location == null) {
            return;
        }
        saveAppLocations(Collections.singletonList(location));
    }

    public void saveAppLocations(List<AppLocation> list) {
        saveAppLocationsAsync(list);
    }

    public void saveDeviceStatus(DeviceStatus deviceStatus) {
        if (deviceStatus == null) {
            return;
        }
        // Goes straight to the async wrapper, since no public list method exists for device
        // statuses.
        saveDeviceStatusesAsync(Collections.singletonList(deviceStatus));
    }

    public void saveBatteryRecords(List<BatteryRecord> list) {
        saveBatteryRecordsAsync(list);
    }

    public void clearMembers() {
        // Passing null makes replaceMembers take its delete-all branch.
        replaceMembersAsync(null);
    }

    public void clearNuts() {
        // Reaches deleteAll by passing null directly to the async wrapper. replaceNut below
        // refuses null, so replaceNut(null) does nothing rather than clearing.
        replaceNutAsync(null);
    }

    public void replaceNut(Nut nut) {
        if (nut == null) {
            return;
        }
        replaceNutAsync(nut);
    }

    public void clearGroups() {
        replaceGroupsAsync(null);
    }

    public void replaceBatteryRecords(List<BatteryRecord> records) {
        // Null or an empty list empties the battery table; otherwise only the listed records are
        // removed.
        replaceBatteryRecordsAsync(records);
    }

    public void deleteBatteryRecords(List<BatteryRecord> records) {
        // Removes only the listed records: an empty list removes nothing.
        if (records == null || records.isEmpty()) {
            return;
        }
        replaceBatteryRecordsAsync(records);
    }

    public void clearFoundDevices() {
        // Queued like the other writes, so it may still be running when the caller's next line
        // executes.
        clearFoundDevicesAsync();
    }

    public Nut findNutByAddress(String address) {
        // Runs on the calling thread and blocks until the DAO answers; it returns null when no
        // database is available. The second getNutDao call returns the cached DAO.
        return getNutDao() != null ? getNutDao().findNutByUuid(address) : null;
    }

    public Nut findNutByIdentifier(String identifier) {
        return getNutDao() != null ? getNutDao().findNutByDeviceId(identifier) : null;
    }

    public List<Nut> getAllNuts() {
        // The list comes straight from the DAO and is null only when there is no DAO.
        return getNutDao() != null ? getNutDao().getUnsyncedNutList() : null;
    }

    public Member getDefaultMember() {
        // Looks up the member whose type is the string "1" (the user's own entry) through the same
        // blocking path as the find methods.
        return getMemberDao() != null ? getMemberDao().findByType(String.valueOf(1)) : null;
    }

    public Member findMemberById(String uuid) {
        return getMemberDao() != null ? getMemberDao().findByUuid(uuid) : null;
    }

    public DeviceStatus getOrCreateDeviceStatus(String deviceId) {
        // Unlike the find methods, the DAO is not null-checked here, and the query blocks the
        // calling thread.
        DeviceStatus deviceStatus = getDeviceStatusDao().getStatus(deviceId);
        if (deviceStatus == null) {
            // A missing status is built only in memory, with the given id and the current time in
            // seconds. Nothing is stored until the caller passes it to saveDeviceStatus.
            deviceStatus = new DeviceStatus();
            deviceStatus.deviceId = deviceId;
            deviceStatus.createTime = CalendarUtils.currentTimeSeconds();
        }
        return deviceStatus;
    }

    public void queryGroups(GroupListDBCallback listener) {
        GroupDao groupDao = getGroupDao();
        // With no DAO the method returns silently, and the listener gets neither a result nor
        // onFailure.
        if (groupDao != null) {
            // The query runs on the IO scheduler and its result is delivered on the Android main
            // thread, so listener code runs on the UI thread.
            groupDao.getAll()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Group>>() {
                        // The Disposable is not kept, so nothing here can cancel the query; the
                        // listener is called whenever it finishes.
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull List<Group> groups) {
                            if (listener != null) {
                                listener.onGroupsLoaded(groups);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Any query error reaches the listener only as onFailure, without the
                            // Throwable.
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }

                        // A Maybe that completes with no value ends here, and neither listener
                        // method is called.
                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public void queryNuts(NutListDBCallback listener) {
        NutDao nutDao = getNutDao();
        if (nutDao != null) {
            // Same subscribe pattern as queryGroups, reporting to onNutsLoaded.
            nutDao.getUnsyncedNuts()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Nut>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull List<Nut> nuts) {
                            if (listener != null) {
                                listener.onNutsLoaded(nuts);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public void queryFoundDevices(FoundDeviceListDBCallback listener) {
        // The DAO is not null-checked. With no database this throws on the calling thread instead
        // of reaching onFailure.
        getFoundDeviceDao().getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<FoundDevice>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onSuccess(@NonNull List<FoundDevice> list) {
                        if (listener != null) {
                            listener.onFoundDevicesLoaded(list);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void queryBatteryRecords(String deviceId, int limit, BatteryListDBCallback listener) {
        // deviceId and limit go unchanged to getRecentRecords, which decides the order and the
        // cap. As in queryFoundDevices, a null DAO throws rather than reporting failure.
        getBatteryRecordDao().getRecentRecords(deviceId, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<BatteryRecord>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onSuccess(@NonNull List<BatteryRecord> list) {
                        if (listener != null) {
                            listener.onBatteryRecordsLoaded(list);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void querySilentScenes(SilentSceneListDBCallback listener) {
        SilentSceneDao dao = getSilentSceneDao();
        if (dao != null) {
            // Follows the null-checked pattern: no DAO means no callback at all.
            dao.getAllScenes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<SilentScene>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull List<SilentScene> list) {
                            if (listener != null) {
                                listener.onSilentScenesLoaded(list);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public void queryNutsFiltered(NutListDBCallback listener) {
        NutDao nutDao = getNutDao();
        if (nutDao != null) {
            // Reads getSyncedNuts but reports through the same onNutsLoaded as queryNuts. A
            // listener shared by both queries cannot tell which one answered.
            nutDao.getSyncedNuts()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Nut>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onSuccess(@NonNull List<Nut> nuts) {
                            if (listener != null) {
                                listener.onNutsLoaded(nuts);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }
}
