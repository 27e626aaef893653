/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushClient (Xiaomi's push SDK is not served by any
 * registry, and no Xiaomi push service runs here). registerPush gives this install a
 * registration id, kept in preferences, and delivers the register result to the app's
 * PushMessageReceiver by broadcast, as the push service would.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    private static final String PREFS = "mipush_stand_in";

    /** MIUI push is used on Xiaomi's own phones only. */
    public static boolean shouldUseMIUIPush(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appId, regId).apply();
        }
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(regId);
        PushMessageReceiver.deliver(context, PushMessageReceiver.TYPE_COMMAND, COMMAND_REGISTER, arguments);
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
