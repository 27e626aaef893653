/*
 * Room access to the nuts table: inserts and deletes of single nuts or lists, lookups by article
 * uuid or device id, and the nut lists filtered by sync state (sync_state 1 marks a nut deleted
 * here and waiting to be deleted on the server, 0 a nut in step with the server).
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.Nut;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface NutDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNut(Nut nut);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNuts(List<Nut> nuts);

    @Delete
    void deleteNut(Nut nut);

    @Query("DELETE FROM nuts")
    void deleteAllNuts();

    @Query("SELECT * FROM nuts WHERE uuid=:uuid")
    Nut findNutByUuid(String uuid);

    @Query("SELECT * FROM nuts WHERE device_id=:deviceId")
    Nut findNutByDeviceId(String deviceId);

    @Query("SELECT * FROM nuts WHERE device_id=:deviceId")
    LiveData<Nut> observeNutByDeviceId(String deviceId);

    /**
     * Every nut not deleted here.
     */
    @Query("SELECT * FROM nuts WHERE sync_state!=1")
    Maybe<List<Nut>> getUnsyncedNuts();

    @Query("SELECT * FROM nuts WHERE sync_state!=1")
    LiveData<List<Nut>> observeUnsyncedNuts();

    /**
     * Every nut with a change the server has not had yet.
     */
    @Query("SELECT * FROM nuts WHERE sync_state!=0")
    Maybe<List<Nut>> getSyncedNuts();

    @Query("SELECT * FROM nuts WHERE sync_state!=1")
    List<Nut> getUnsyncedNutList();
}
