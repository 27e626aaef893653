/*
 * Stand-in for com.heytap.msp.push.HeytapPushManager (OPPO's push SDK is not served by any
 * registry, and no OPPO push service runs here). register gives this install a registration id,
 * kept in preferences, and reports it through the callback's onRegister with code 0, as the push
 * service would; unRegister reports onUnRegister.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static final String PREFS = "heytap_push_stand_in";
    private static Context appContext;
    private static ICallBackResultService callback;

    /** Push is supported on the brands that ship ColorOS. */
    public static boolean isSupportPush(Context context) {
        String brand = Build.BRAND;
        return "OPPO".equalsIgnoreCase(brand) || "OnePlus".equalsIgnoreCase(brand) || "realme".equalsIgnoreCase(brand);
    }

    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService resultService) {
        if (appContext == null) {
            throw new IllegalStateException("HeytapPushManager.init must be called first.");
        }
        callback = resultService;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registerId = prefs.getString(appKey, null);
        if (registerId == null) {
            registerId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appKey, registerId).apply();
        }
        if (callback != null) {
            callback.onRegister(0, registerId);
        }
    }

    public static void unRegister() {
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
        if (callback != null) {
            callback.onUnRegister(0);
        }
    }
}
