/*
 * Lets Room store list and object fields as JSON text columns. Each pair turns a value into a JSON
 * string with GsonHelper's Gson and turns it back with a GsonHelper read method. The write and
 * read methods for a type must stay paired, since Room chooses converters by their parameter and
 * return types.
 */
package com.wellelio.nutapp.db.converter;

import androidx.room.TypeConverter;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentPeriod;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;

import java.util.List;

public class Converters {
    @TypeConverter
    public static String toShareUserInfoJson(List<ShareUserInfo> shareUsers){
        return GsonHelper.getGson().toJson(shareUsers);
    }

    /**
     * Lists are read back through dedicated GsonHelper parsers, because a List's element type
     * cannot be passed as a plain class argument.
     */
    @TypeConverter
    public static List<ShareUserInfo> toShareUserInfoList(String gsonStr){
        return GsonHelper.parseShareUserInfos(gsonStr);
    }

    @TypeConverter
    public static String toSilentWiFiRegionsJson(List<SilentWiFiRegion> regions){
        return GsonHelper.getGson().toJson(regions);
    }

    @TypeConverter
    public static List<SilentWiFiRegion> toSilentWiFiRegionList(String gsonStr){
        return GsonHelper.parseSilentWiFiRegions(gsonStr);
    }

    @TypeConverter
    public static String toSilentPeriodsJson(List<SilentPeriod> periods) {
        return GsonHelper.getGson().toJson(periods);
    }

    @TypeConverter
    public static List<SilentPeriod> toSilentPeriodList(String gsonStr) {
        return GsonHelper.parseSilentPeriods(gsonStr);
    }

    @TypeConverter
    public static String toDeviceJson(MemberDevice memberDevice) {
        return GsonHelper.getGson().toJson(memberDevice);
    }

    /**
     * A single object needs only its class, so reading goes through fromJson with
     * MemberDevice.class.
     */
    @TypeConverter
    public static MemberDevice toMemberDevice(String gsonStr) {
        return GsonHelper.fromJson(gsonStr,MemberDevice.class);
    }

    @TypeConverter
    public static String toLocationJson(MemberLocation memberLocation) {
        return GsonHelper.getGson().toJson(memberLocation);
    }

    @TypeConverter
    public static MemberLocation toMemberLocation(String gsonStr) {
        // Same pattern as toMemberDevice, with MemberLocation.class as the target.
        return GsonHelper.fromJson(gsonStr,MemberLocation.class);
    }
}
