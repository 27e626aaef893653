/*
 * Declares Room operations on table_groups: a list insert, a clear, a single-group delete, and two
 * reads of every row, one as a Maybe and one as LiveData.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.Group;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface GroupDao {
    @Insert
    void insertAll(List<Group> groups);

    @Query("DELETE FROM table_groups")
    void deleteAll();

    @Query("SELECT * FROM table_groups")
    Maybe<List<Group>> getAll();

    @Query("SELECT * FROM table_groups")
    LiveData<List<Group>> getAllLiveData();

    @Delete
    void delete(Group device);
}
