/*
 * Declares inserting, deleting and reading every SilentScene row, as a Maybe or as LiveData.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.SilentScene;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface SilentSceneDao {

    @Insert
    void insert(SilentScene silent);

    @Delete
    void delete(SilentScene deviceRegisterInfo);

    /**
     * Both queries return every row of silentscenes, with no filter and no order.
     */
    @Query("SELECT * FROM silentscenes")
    Maybe<List<SilentScene>> getAllScenes();

    @Query("SELECT * FROM silentscenes")
    LiveData<List<SilentScene>> observeAllScenes();

}
