/*
 * Base class for push-service clients: subclasses register and unregister with their service. This
 * class keeps the shared state in preferences, namely whether the token has been synced and the
 * last token, stored together with the type of client that saved it.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

import com.wellelio.nutapp.util.PrefUtils;

import timber.log.Timber;

public abstract class PushClient {
    /**
     * 客户端注册推送服务
     */
    public abstract void register(Context context);

    /**
     * 客户端反注册推送接口
     */
    public abstract void unregister(Context context);

    public abstract String getType();

    public boolean isPushSynced(Context context) {
        if (context != null) {
            return PrefUtils.getBoolean(context, "push_sync_state", false);
        }
        return false;
    }

    /**
     * Returns the stored token only if a client of the same type saved it. For example, a token
     * saved under another type yields null and a log line. A null context also gives null.
     */
    public String getPushToken(Context context) {
        if (context != null) {
            String type = PrefUtils.getString(context, "push_type", "");
            if (type.equals(getType())) {
                return PrefUtils.getString(context, "push_token", "");
            }
            Timber.w("push token type is different, need to update");
        }
        return null;
    }

    public void setPushSynced(Context context, boolean synced) {
        if (context != null) {
            PrefUtils.saveBoolean(context, "push_sync_state", synced);
        }
    }

    public void savePushToken(Context context, String token) {
        if (context != null) {
            PrefUtils.saveString(context, "push_type", getType());
            PrefUtils.saveString(context, "push_token", token);
        }
    }
}
