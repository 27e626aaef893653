/*
 * Connects to Umeng push. register gets the PushAgent for the application context and registers a
 * callback that passes the device token to setPushToken. It then routes incoming messages to
 * UmengPushIntentService and calls onAppStart. unregister disables the agent and only logs the
 * outcome. Both results arrive later through callbacks, so neither method knows at return whether
 * it succeeded.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.receiver.UmengPushIntentService;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import timber.log.Timber;

public class UMClient extends PushClient {
    @Override
    public void register(Context context) {
        try {
            PushAgent instance = PushAgent.getInstance(context.getApplicationContext());
            // The callback fires later, so register returns before the token is known; a failure
            // only logs the two strings.
            instance.register(new IUmengRegisterCallback() {
                @Override
                public void onFailure(String s, String s1) {
                    Timber.d("umeng push register failure %s %s", s, s1);
                }

                @Override
                public void onSuccess(String deviceToken) {
                    Timber.i("umeng push register is %s", deviceToken);
                    NutTrackerApplication.getInstance().setPushToken(deviceToken);
                }
            });
            // Incoming messages are handled by UmengPushIntentService, which forwards the custom
            // field to PushMsgUtils.
            instance.setPushIntentServiceClass(UmengPushIntentService.class);
            instance.setPushCheck(false);
            // Called last, after the callback and the service class are set.
            instance.onAppStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregister(Context context) {
        // Unlike register, a null context is checked here rather than thrown and caught.
        if (context != null) {
            PushAgent instance = PushAgent.getInstance(context.getApplicationContext());
            instance.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Timber.i("Umeng push disable success");
                }

                @Override
                public void onFailure(String s, String s1) {
                    Timber.d("Umeng push disable failure %s %s", s, s1);
                }
            });
        }
    }

    @Override
    public String getType() {
        return "4";
    }
}
