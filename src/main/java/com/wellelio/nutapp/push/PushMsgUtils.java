/*
 * Passes push data on in two directions: incoming messages are rebroadcast inside the app, and a
 * new push token is sent to the server through modifyProfile. Both act only while a user is logged
 * in. The upload's outcome is reported to the application through updatePushSetting.
 */
package com.wellelio.nutapp.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.ModifyProfileRequestBody;
import com.wellelio.nutapp.util.FileUtils;

import timber.log.Timber;

public class PushMsgUtils {

    /** 通过本地广播转发推送消息 */
    public static void sendPushMessage(Context context, String message) {
        // Messages arriving while logged out are dropped. Listeners receive the text under the
        // message extra of a local broadcast with the push message action.
        if (MyUserManager.getInstance().isLoggedIn()) {
            Timber.i("send push message = " + message);
            Intent intent = new Intent();
            intent.setAction("com.wellelio.action.push.message");
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * 上传推送 token 到服务器
     *
     * @param type
     * @param token
     */
    public static void uploadPushToken(String type, String token) {
        // An empty token or a logged-out user means no request, no log entry and no
        // updatePushSetting call, so the current push setting state is left as it was.
        if(!TextUtils.isEmpty(token) &&MyUserManager.getInstance().isLoggedIn()){
            Timber.i("Try to send push token type = %s  %s ", type, token);
            String log = String.format("UpdatePushToken: type:%s token:%s", type, token);
            FileUtils.writeLog(NutTrackerApplication.getInstance(), log);
            AppRetrofit.getApiService().modifyProfile(ModifyProfileRequestBody.createRequestBody(type, token))
                    .enqueue(new ResultCallback() {
                        @Override
                        public void onError(ApiError error) {
                            // A transport or API error marks push as not set up, and only
                            // errorCode is written to the log file.
                            NutTrackerApplication.getInstance().updatePushSetting(false);
                            FileUtils.writeLog(NutTrackerApplication.getInstance(), "PushToken error=" + error.errorCode);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // A response can arrive yet still report failure. That case goes to
                            // handleResultError and is treated like an error, with
                            // updatePushSetting(false).
                            if (!AppRetrofit.isSuccess(result)) {
                                AppRetrofit.handleResultError(result, true);
                                NutTrackerApplication.getInstance().updatePushSetting(false);
                                FileUtils.writeLog(NutTrackerApplication.getInstance(), "PushToken Fail.");
                                return;
                            }
                            Timber.i("Send push token success.");
                            FileUtils.writeLog(NutTrackerApplication.getInstance(), "PushToken Success.");
                            NutTrackerApplication.getInstance().updatePushSetting(true);
                        }

                        @Override
                        public boolean isErrorCheckEnabled() {
                            return false;
                        }
                    });
        }

    }

}
