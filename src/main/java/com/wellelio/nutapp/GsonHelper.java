/*
 * Turns JSON strings into app objects through one lazily created, shared Gson instance that also
 * serializes nulls. Each parse method returns null for null or empty input, otherwise hands a
 * class or a TypeToken-captured list type to fromJsonType. That method catches syntax errors,
 * prints them and returns null, so callers see null both for missing input and for malformed JSON
 * and must check for it.
 */
package com.wellelio.nutapp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentPeriod;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.entity.HelpCenter;
import com.wellelio.nutapp.entity.HelpSetting;
import com.wellelio.nutapp.entity.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GsonHelper {
    /**
     * Public and mutable; getGson builds only while this is null, so assigning it replaces the
     * shared instance for every caller.
     */
    public static Gson gson;

    private GsonHelper() {
    }

    /**
     * T is unchecked: a mismatch between typeOfT and the caller's variable type shows up as a
     * ClassCastException where the result is used. Only JsonSyntaxException is caught; any other
     * runtime exception propagates.
     */
    public static <T> T fromJsonType(String json, Type typeOfT) {
        T t = null;
        try {
            t = getGson().fromJson(json, typeOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Same as fromJsonType with the class used as the Type.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return fromJsonType(json, classOfT);
    }

    public static CommonPushMsg parseCommonPushMsg(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, CommonPushMsg.class);
    }

    public static List<Group> parseGroups(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds Group
        // objects instead of generic maps.
        return fromJsonType(json, new TypeToken<List<Group>>() {
        }.getType());
    }

    public static List<HelpCenter> parseHelpCenters(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<HelpCenter>>() {
        }.getType());
    }

    /**
     * synchronized so two threads calling first at the same time still create only one instance;
     * every later call also takes the lock.
     */
    public synchronized static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .serializeNulls()//允许序列化空值对象
                    .create();
        }
        return gson;
    }

    public static List<LocationRecord> parseLocationRecords(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<LocationRecord>>() {
        }.getType());
    }

    public static List<Member> parseMembers(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<Member>>() {
        }.getType());
    }

    public static List<Nut> parseNuts(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<Nut>>() {
        }.getType());
    }

    public static ArrayList<Product> parseProducts(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The token says List but the method returns ArrayList; this works because Gson creates an
        // ArrayList for a List type, and the cast is checked at the return.
        return fromJsonType(json, new TypeToken<List<Product>>() {
        }.getType());
    }

    public static List<HelpSetting> parseHelpSettings(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<HelpSetting>>() {
        }.getType());
    }

    public static List<ShareUserInfo> parseShareUserInfos(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<ShareUserInfo>>() {
        }.getType());
    }

    public static List<SilentPeriod> parseSilentPeriods(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<SilentPeriod>>() {
        }.getType());
    }

    public static List<SilentWiFiRegion> parseSilentWiFiRegions(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJsonType(json, new TypeToken<List<SilentWiFiRegion>>() {
        }.getType());
    }

}
