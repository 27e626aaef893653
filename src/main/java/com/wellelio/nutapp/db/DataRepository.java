/*
 * Single access point that forwards reads from the rest of the app to AppDatabase's DAOs and
 * returns their LiveData unchanged. Each getter fetches its DAO from the database on every call
 * and adds no caching or mapping, so observers see whatever the DAO's LiveData emits. getInstance
 * keeps the first database it is given; later calls that pass another database still get the
 * repository built on the first one.
 */
package com.wellelio.nutapp.db;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

public class DataRepository {

    public final AppDatabase database;
    /**
     * Assigned by the first getInstance call only.
     */
    public static DataRepository instance;

    public DataRepository(final AppDatabase database) {
        this.database = database;
    }

    /**
     * The database argument matters only on the first call, when instance is still null.
     */
    public static DataRepository getInstance(final AppDatabase database) {
        if (instance == null) {
            synchronized (DataRepository.class) {
                if (instance == null) {
                    instance = new DataRepository(database);
                }
            }
        }
        return instance;
    }

    /**
     * days is passed straight to the DAO query unchanged.
     */
    public LiveData<List<MemberLocation>> getRecentMemberLocations(String memberCode, int days) {
        return database.memberLocationDao().observeByMemberCodeAndLimit(memberCode, days);
    }

    public LiveData<List<LocationRecord>> getRecentLocationRecords(String nutId, int days) {
        return database.locationRecordDao().getRecords(nutId, days);
    }

    public LiveData<List<BatteryRecord>> getBatteryRecords(String nutId) {
        return database.batteryRecordDao().getRecordsByDevice(nutId);
    }

    public LiveData<Member> getMember(String userId) {
        return database.memberDao().observeByUuid(userId);
    }

    public LiveData<List<LocationRecord>> getAllLocationRecords() {
        return database.locationRecordDao().getAll();
    }

    public LiveData<List<Group>> getGroups() {
        return database.groupDao().getAllLiveData();
    }

    /**
     * Unlike getRecentMemberLocations, this is not narrowed to one member; only days is forwarded.
     */
    public LiveData<List<MemberLocation>> getMemberLocations(int days) {
        return database.memberLocationDao().observeRecent(days);
    }

    public LiveData<List<Member>> getMembers() {
        return database.memberDao().getAll();
    }

    public LiveData<Nut> getNut(String nutId) {
        return database.nutDao().observeNutByDeviceId(nutId);
    }

    public LiveData<List<Nut>> getNuts() {
        return database.nutDao().observeUnsyncedNuts();
    }

    public LiveData<List<SilentScene>> getSilentScenes() {
        return database.silentSceneDao().observeAllScenes();
    }
}
