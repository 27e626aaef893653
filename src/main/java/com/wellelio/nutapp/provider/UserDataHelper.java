/*
 * Stores each User as one row holding its uuid and the whole object serialized to JSON in
 * user_info, and rebuilds users from that JSON when reading. Reads go through query with the
 * two-column projection and hand the first matching row to fromCursor. saveUser first looks the
 * user up by uuid, then either inserts a new row or rewrites the existing one. The single shared
 * instance comes from getInstance.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataHelper extends BaseDataHelper {


    /**
     * fromCursor reads only user_info, so this projection must keep that column.
     */
    public static final String[] projection = new String[]{
            "uuid",
            "user_info"
    };

    /**
     * Synchronized so that concurrent first calls create only one instance here.
     */
    public static synchronized UserDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UserDataHelper();
        }
        return sInstance;
    }

    public static UserDataHelper sInstance;

    @Override
    public Uri getContentUri() {
        return Data.User.CONTENT_URI;
    }

    public ContentValues toContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.uuid);
        values.put("user_info", GsonHelper.getGson().toJson(user));
        return values;
    }

    public User fromCursor(Cursor cursor) {
        String userJson = cursor.getString(cursor.getColumnIndex("user_info"));
        if (!TextUtils.isEmpty(userJson)) {
            User user = GsonHelper.fromJson(userJson, User.class);
            // silenceTime is rebuilt by parsing the safeTime string field of the decoded user.
            user.silenceTime = GsonHelper.fromJson(user.safeTime, SilenceTime.class);
            /**
             * accessToken 为空时，从原始 JSON 中补取
             */
            if (!TextUtils.isEmpty(user.uuid) && TextUtils.isEmpty(user.accessToken)) {
                // This runs only when a uuid is present but the decoded accessToken is empty. If
                // the raw JSON has no accessToken key, getString throws, the error is only
                // printed, and the token stays empty.
                try {
                    JSONObject jsonObject = new JSONObject(userJson);
                    user.accessToken = jsonObject.getString("accessToken");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (user.hasMissingPushSettings(userJson)) {
                user.initDefaults();
            }
            return user;
        }
        // A null or empty user_info gives null rather than an empty User.
        return null;
    }

    public void clearAll() {
        delete(null, null);
    }

    /**
     * Takes whichever row the query returns first, with no selection or sort order. The cursor is
     * closed in finally even if fromCursor throws.
     */
    public synchronized User getFirstUser() {
        User firstUser = null;
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = query(projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    firstUser = fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return firstUser;
    }

    public User getUserByUuid(String uuid) {
        // A null or empty uuid returns null without querying.
        if (TextUtils.isEmpty(uuid))
            return null;
        User user = null;
        String selection = "uuid = ? ";
        String[] selectionArgs = new String[]{uuid};
        Cursor cursor = query(projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    user = fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return user;
    }

    public void saveUser(User user) {
        // This acts as an upsert keyed on uuid. For example, saving a user whose uuid already has
        // a row replaces that row's whole user_info JSON.
        if (getUserByUuid(user.uuid) == null) {
            insert(toContentValues(user));
        } else {
            String where = "uuid = ? ";
            String[] params = new String[]{user.uuid};
            update(toContentValues(user), where, params);
        }
    }

}
