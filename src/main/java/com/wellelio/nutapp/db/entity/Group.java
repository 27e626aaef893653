/*
 * Defines one member group as a Room row in table_groups, filled from the server's group list by
 * Gson. groupCode is the group's code on the server: members are fetched by it and the join link
 * carries it.
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity
public class Group {
    @PrimaryKey
    public int groupId;

    @SerializedName("createTime")
    public long createTime;

    @SerializedName("updateTime")
    public long updateTime;

    @SerializedName("code")
    @ColumnInfo
    public String groupCode;

    @SerializedName("type")
    public String type;

    @SerializedName("name")
    public String name;

    @SerializedName("status")
    public String status;

    @SerializedName("userCode")
    public String userCode;

    public Group() {
    }

    public int getId() {
        return groupId;
    }

    public void setId(int id) {
        this.groupId = id;
    }
}
