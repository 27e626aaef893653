/*
 * The tables of the app's own small database (DataDBHelper): each has a content URI whose last
 * segment is the table name, which is how BaseDataHelper finds the table of a helper.
 */
package com.wellelio.nutapp.provider;

import android.net.Uri;

public class Data {
    public static final String AUTHORITY = "com.wellelio.nutapp.provider";

    private Data() {
    }

    public static class User {
        public static final String TABLE_NAME = "user";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, user_info TEXT)";
    }

    public static class Product {
        public static final String TABLE_NAME = "product";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER UNIQUE, product_info TEXT)";
    }
}
