/*
 * Room access to table_group_member: list insert, update, deletes, lookups by member code or type
 * (type 1 is the user's own entry), the member count and all members as LiveData.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.wellelio.nutapp.db.entity.Member;

import java.util.List;

@Dao
public interface MemberDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Member> members);

    @Update
    void update(Member member);

    @Delete
    void delete(Member member);

    @Query("DELETE FROM table_group_member")
    void deleteAll();

    @Query("SELECT * FROM table_group_member WHERE member_code = :memberCode LIMIT 1")
    Member findByUuid(String memberCode);

    @Query("SELECT * FROM table_group_member WHERE member_code = :memberCode LIMIT 1")
    LiveData<Member> observeByUuid(String memberCode);

    @Query("SELECT * FROM table_group_member WHERE type = :type LIMIT 1")
    Member findByType(String type);

    @Query("SELECT COUNT(*) FROM table_group_member")
    int getCount();

    @Query("SELECT * FROM table_group_member")
    LiveData<List<Member>> getAll();
}
