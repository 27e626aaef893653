/*
 * Registers with Huawei push by asking HMS for a token and hands a non-empty token to the
 * application's setPushToken; unregister deletes that token. Both run on a fresh thread because
 * HMS getToken and deleteToken block. Every failure, a null context included, is caught and logged
 * inside that thread, so the caller is never told of it. HWMessagingService.onNewToken passes
 * tokens to setPushToken as well.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.aaid.HmsInstanceId;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;

import timber.log.Timber;

public class HWClient extends PushClient {
    @Override
    public void register(Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = context.getString(R.string.push_id_hw);
                    // The same "HCM" scope is passed to deleteToken in unregister. A null or empty
                    // token is ignored here.
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        Timber.d("huawei push getToken success. token=%s", token);
                        NutTrackerApplication.getInstance().setPushToken(token);
                    }
                } catch (Exception e) {
                    Timber.d("huawei push getToken failed. error=%s", e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void unregister(Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = context.getString(R.string.push_id_hw);
                    HmsInstanceId.getInstance(context).deleteToken(appId, "HCM");
                } catch (Exception e) {
                    Timber.d("huawei push deleteToken failed. error=%s", e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public String getType() {
        return "6";
    }
}
