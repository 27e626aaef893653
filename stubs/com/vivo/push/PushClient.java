/*
 * Stand-in for com.vivo.push.PushClient (vivo's push SDK is not served by any registry, and no
 * vivo push service runs here). turnOnPush gives this install a registration id, kept in
 * preferences, reports state 0 to the listener and delivers the id to the app's
 * OpenClientPushMessageReceiver by broadcast, as the push service would.
 */
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private static final String PREFS = "vivo_push_stand_in";
    private static final String KEY_REG_ID = "reg_id";
    private static PushClient instance;

    private final Context context;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            throw new IllegalStateException("PushClient.initialize must be called first.");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REG_ID, regId).apply();
        }
        if (listener != null) {
            listener.onStateChanged(0);
        }
        OpenClientPushMessageReceiver.deliverRegId(context, regId);
    }

    public void turnOffPush(IPushActionListener listener) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        if (listener != null) {
            listener.onStateChanged(0);
        }
    }

    public String getRegId() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
    }
}
