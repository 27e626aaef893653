/*
 * Receives Huawei push callbacks. A message with non-empty data has its data string logged and
 * passed unchanged to PushMsgUtils. Each new token goes to setPushToken, the same place
 * HWClient.register puts tokens it fetches itself.
 */
package com.wellelio.nutapp.push.receiver;

import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;

import timber.log.Timber;

public class HWMessagingService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // super runs first; a null message or empty data is dropped after that.
        super.onMessageReceived(message);
        if (message != null && !TextUtils.isEmpty(message.getData())) {
            Timber.i("huawei push received message %s", message.getData());
            PushMsgUtils.sendPushMessage(this, message.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Timber.i("huawei push register success token = %s", token);
        NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (application != null) {
            application.setPushToken(token);
        }

    }
}
