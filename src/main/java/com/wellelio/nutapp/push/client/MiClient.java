/*
 * Registers and unregisters with Xiaomi push, using the id and key from string resources. A null
 * context makes either call a no-op. Registration results arrive later in
 * XiaomiPushMessageReceiver.onReceiveRegisterResult, not here.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiClient extends PushClient {
    @Override
    public void register(Context context) {
        if (context != null) {
            String id = context.getString(R.string.push_id_mi);
            String key = context.getString(R.string.push_key_mi);
            MiPushClient.registerPush(context.getApplicationContext(), id, key);
        }
    }

    @Override
    public void unregister(Context context) {
        if (context != null) {
            MiPushClient.unregisterPush(context);
        }
    }

    @Override
    public String getType() {
        return "5";
    }
}
