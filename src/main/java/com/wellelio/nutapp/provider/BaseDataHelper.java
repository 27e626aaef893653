/*
 * Base of the table helpers: insert, update, delete and query on the table named by the helper's
 * content URI, in the app's own database "nut_data.db". The database is opened on the running
 * application and reopened when the application instance changes.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.wellelio.nutapp.NutTrackerApplication;

public abstract class BaseDataHelper {
    public static final String DATABASE_NAME = "nut_data.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * One helper is shared by all table helpers. It is tied to the context it was built with.
     */
    public static DataDBHelper sDBHelper;

    public abstract Uri getContentUri();

    public String getTableName() {
        return getContentUri().getLastPathSegment();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = NutTrackerApplication.getInstance();
        // The helper is compared by reference, so a new application instance gets a new helper.
        if (sDBHelper == null || sDBHelper.context != context) {
            sDBHelper = new DataDBHelper(context);
        }
        // SQLiteOpenHelper keeps the opened database, so repeated calls return the same open
        // database.
        return sDBHelper.getWritableDatabase();
    }

    public long insert(ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getDatabase().insert(getTableName(), null, values);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        return getDatabase().update(getTableName(), values, where, whereArgs);
    }

    public int delete(String where, String[] whereArgs) {
        return getDatabase().delete(getTableName(), where, whereArgs);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getDatabase().query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    public static class DataDBHelper extends SQLiteOpenHelper {
        public final Context context;

        public DataDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This runs only when the database file is first created, and it creates both tables.
            db.execSQL(Data.User.CREATE_TABLE);
            db.execSQL(Data.Product.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Because of IF NOT EXISTS, existing tables are kept unchanged and only missing ones
            // are created; columns are not migrated.
            onCreate(db);
        }
    }
}
