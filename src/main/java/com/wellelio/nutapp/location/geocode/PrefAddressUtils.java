/*
 * Persists MixAddress objects as JSON strings in one private preferences file, one entry per
 * caller-chosen key. saveAddress and getAddress are symmetric, so an address saved under a key is
 * read back with that same key, and both do nothing when the context is null.
 */
package com.wellelio.nutapp.location.geocode;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.wellelio.nutapp.GsonHelper;

public class PrefAddressUtils {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("nut_disconnect_address", Context.MODE_PRIVATE);
    }

    public static void saveAddress(Context context, String key, MixAddress address) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        Gson gson = GsonHelper.getGson();
        String json = gson.toJson(address);
        editor.putString(key, json);
        // commit writes synchronously, so a getAddress that follows immediately sees the new
        // value.
        editor.commit();
    }

    public static MixAddress getAddress(Context context, String key) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = getPrefs(context);
        // A missing key yields the empty default, which makes the method return null without
        // parsing.
        String json = prefs.getString(key, "");
        if (!TextUtils.isEmpty(json)) {
            return GsonHelper.fromJson(json, MixAddress.class);
        }
        return null;
    }
}
