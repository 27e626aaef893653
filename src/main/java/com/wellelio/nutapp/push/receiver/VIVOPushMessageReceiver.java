/*
 * Receives vivo push callbacks. Only the registration id is acted on: it goes to setPushToken,
 * as VIVOClient does with the id it reads after turning push on. A click on a notification does
 * nothing in this receiver.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import timber.log.Timber;

public class VIVOPushMessageReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    private void notificationMessageHandler(Context context, UPSNotificationMessage message) {
        try {
            Timber.i("vivo push received message %s", message.getSkipContent());
            PushMsgUtils.sendPushMessage(context, message.getSkipContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        Timber.i("vivo push register success token = %s", s);

        // When the application singleton is null, the id is only logged and not stored.
        final NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (application != null) {
            application.setPushToken(s);
        }
    }
}
