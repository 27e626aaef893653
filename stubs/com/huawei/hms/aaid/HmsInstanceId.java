/*
 * Stand-in for com.huawei.hms.aaid.HmsInstanceId (Huawei HMS Core is not served by any registry,
 * and no HMS push runs here): gives this install a push token per app id and scope, kept in
 * preferences until deleteToken.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class HmsInstanceId {
    private static final String PREFS = "hms_push_stand_in";

    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws Exception {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
            throw new IllegalArgumentException("appId and scope must not be empty.");
        }
        String key = appId + "/" + scope;
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }

    public void deleteToken(String appId, String scope) throws Exception {
        prefs.edit().remove(appId + "/" + scope).apply();
    }
}
