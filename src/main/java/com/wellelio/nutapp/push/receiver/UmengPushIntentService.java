/*
 * Handles Umeng messages. The intent's "body" extra is parsed as a UMessage, a click is recorded
 * for it, and its custom field goes to PushMsgUtils.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;
import android.content.Intent;

import com.wellelio.nutapp.push.PushMsgUtils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UmengPushIntentService extends UmengMessageService {
    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String stringExtra = intent.getStringExtra("body");
            UMessage message = new UMessage(new JSONObject(stringExtra));
            // Tracking comes before forwarding. A body that is not valid JSON throws before
            // either, only its stack trace is printed, and the log line below is skipped.
            UTrack.getInstance(context).trackMsgClick(message);
            PushMsgUtils.sendPushMessage(context, message.custom);
            Timber.i("umeng push received message: %s", stringExtra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
