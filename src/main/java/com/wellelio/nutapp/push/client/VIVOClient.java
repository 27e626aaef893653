/*
 * Turns vivo push on and off for the application context. register initializes the client and then
 * turns push on. Whenever the state changes, it reads the current regId and passes a non-empty one
 * to setPushToken. VIVOPushMessageReceiver.onReceiveRegId passes ids on in the same way.
 * Exceptions, including the one from a null context, are caught and logged.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.text.TextUtils;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushClient;
import com.vivo.push.IPushActionListener;

import timber.log.Timber;

public class VIVOClient extends PushClient {
    @Override
    public void register(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            com.vivo.push.PushClient.getInstance(appContext).initialize();
            com.vivo.push.PushClient.getInstance(appContext).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int code) {
                    Timber.i("vivo push turnOn state changed code=%d", code);
                    // regId is read whatever the code is. Only an empty id or a null application
                    // stops it from being passed on.
                    String regId = com.vivo.push.PushClient.getInstance(appContext).getRegId();
                    final NutTrackerApplication application = NutTrackerApplication.getInstance();
                    if (application != null && !TextUtils.isEmpty(regId)) {
                        Timber.i("vivo push register success token = %s", regId);
                        application.setPushToken(regId);
                    }
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    @Override
    public void unregister(Context context) {
        try {
            // The turnOff result is only logged; nothing is cleared from the application.
            com.vivo.push.PushClient.getInstance(context.getApplicationContext())
                    .turnOffPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int code) {
                    Timber.i("vivo push turnOff state changed code=%d", code);
                }
            });
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    @Override
    public String getType() {
        return "8";
    }
}
