/*
 * Registers with OPPO push and handles its asynchronous results through one shared resultCallback.
 * register reads the key and secret from resources, initializes the SDK, and then registers with
 * that callback. On success the SDK calls onRegister with the token, which goes to setPushToken.
 * unregister reports back through onUnRegister of the same callback. All SDK and resource failures
 * are caught and logged rather than thrown, so neither method signals failure to its caller.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.push.PushClient;

import timber.log.Timber;

public class OPPOClient extends PushClient {
    /**
     * One callback object per client, passed to every register call. In each method a code of 0 is
     * treated as success, and any other code is only logged.
     */
    public ICallBackResultService resultCallback = new ICallBackResultService() {
        @Override
        public void onRegister(int code, String msg) {
            // On success msg carries the token rather than a message text. The application
            // singleton may be null, in which case the token is dropped.
            if (code == 0) {
                Timber.i("oppo push register success code=%d token=%s", code, msg);
                NutTrackerApplication application = NutTrackerApplication.getInstance();
                if (application != null) {
                    application.setPushToken(msg);
                }
            } else {
                Timber.d("oppo push register failure code=%d msg=%s", code, msg);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                Timber.i("oppo push unregister success code=%d", code);
            } else {
                Timber.d("oppo push unregister failure code=%d", code);
            }
        }

        @Override
        public void onSetPushTime(int code, String s) {
            Timber.i("oppo push onSetPushTime code=" + code + ", result=" + s);
        }

        @Override
        public void onError(int code, String msg) {
            Timber.d("oppo push onError code=" + code + ", message=" + msg);
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            // Healthy only when both code and status are 0; code 0 with status 1, for example,
            // takes the error branch.
            if (code == 0 && status == 0) {
                Timber.i("oppo push 状态正常 code=" + code + ",status=" + status);
            } else {
                Timber.d("oppo push 状态错误 code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            if (code == 0 && status == 0) {
                Timber.i("oppo push 通知状态正常 code=" + code + ",status=" + status);
            } else {
                Timber.d("oppo push 通知状态错误 code=" + code + ",status=" + status);
            }
        }
    };

    @Override
    public void register(Context context) {
        try {
            String appId = context.getString(R.string.push_id_oppo);
            String appKey = context.getString(R.string.push_key_oppo);
            String appSecret = context.getString(R.string.push_secret_oppo);
            // init runs before register on every call. A null context throws at the first
            // getString and is caught below, so nothing is registered.
            HeytapPushManager.init(context, true);
            HeytapPushManager.register(context, appKey, appSecret, resultCallback);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    @Override
    public void unregister(Context context) {
        try {
            // Takes no context, so the context argument plays no part; the outcome comes back
            // through onUnRegister.
            HeytapPushManager.unRegister();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    @Override
    public String getType() {
        return "7";
    }
}
