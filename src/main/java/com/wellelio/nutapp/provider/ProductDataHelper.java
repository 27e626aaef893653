/*
 * The product catalogue: one row per product id holding the product as JSON. It is seeded from
 * the asset productIdList.json and replaced by each catalogue the server sends; a product's
 * firmware record (with the downloaded file) is updated in place.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.Product;

import java.util.List;

public class ProductDataHelper extends BaseDataHelper {
    public static final String[] projection = new String[]{
            "product_id",
            "product_info"
    };

    public static ProductDataHelper sInstance;

    public static synchronized ProductDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ProductDataHelper();
        }
        return sInstance;
    }

    @Override
    public Uri getContentUri() {
        return Data.Product.CONTENT_URI;
    }

    public ContentValues toContentValues(Product product) {
        ContentValues values = new ContentValues();
        values.put("product_id", product.id);
        values.put("product_info", GsonHelper.getGson().toJson(product));
        return values;
    }

    public boolean isEmpty() {
        Cursor cursor = query(projection, null, null, null);
        if (cursor == null) {
            return true;
        }
        try {
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Null when the catalogue has no such product.
     */
    public Product getProduct(int productId) {
        Cursor cursor = query(projection, "product_id = ?", new String[]{String.valueOf(productId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("product_info"));
                return TextUtils.isEmpty(json) ? null : GsonHelper.fromJson(json, Product.class);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Replaces the whole catalogue in one transaction.
     */
    public void saveProducts(List<Product> products) {
        android.database.sqlite.SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            delete(null, null);
            for (Product product : products) {
                if (product != null) {
                    insert(toContentValues(product));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the product's firmware record; nothing happens for a product not in the catalogue.
     */
    public void updateFirmware(int productId, Firmware firmware) {
        Product product = getProduct(productId);
        if (product != null) {
            product.firmware = firmware;
            update(toContentValues(product), "product_id = ?", new String[]{String.valueOf(productId)});
        }
    }

    public void saveFirmware(int productId, Firmware firmware) {
        updateFirmware(productId, firmware);
    }
}
