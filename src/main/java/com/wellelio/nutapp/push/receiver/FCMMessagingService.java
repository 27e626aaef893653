/*
 * Receives Firebase messages and tokens. A message's data map is turned into one JSON string and
 * passed to PushMsgUtils, and each new token goes to setPushToken.
 */
package com.wellelio.nutapp.push.receiver;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;

import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class FCMMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null) {
            JSONObject jsonObject = new JSONObject(data);
            // 把转义字符去掉
            String str = jsonObject.toString().replace("\\", "");
            // After the backslashes are removed, dropping the quotes around braces turns a string
            // value that holds JSON into a nested object: {"p":"{\"a\":1}"} becomes {"p":{"a":1}}.
            // A backslash in any other value is dropped too.
            str = str.replace("\"{", "{");
            str = str.replace("}\"", "}");
            PushMsgUtils.sendPushMessage(this, str);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Timber.d("FCM push register success token = %s", s);

        final NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (application != null) {
            application.setPushToken(s);
        }
    }
}
