/*
 * Receives Xiaomi push callbacks. Pass-through messages carry URL-encoded content, which is
 * decoded as UTF-8 and passed to PushMsgUtils. Notification arrival and click are left wholly to
 * the base class. From the registration result, the first command argument is taken as the id and
 * passed to setPushToken.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.push.PushMsgUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        try {
            // URL decoding turns %7B into { and + into a space, so a literal + in the content
            // survives only if it was sent as %2B. UTF-8 is a charset every Java platform
            // supports, so the catch is not reached for this encoding.
            String content = URLDecoder.decode(miPushMessage.getContent(), "UTF-8");
            PushMsgUtils.sendPushMessage(context, content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void notificationMessageHandler(Context context, MiPushMessage miPushMessage) {
        try {
            Map<String, String> extra = miPushMessage.getExtra();
            String data = extra.get("data");
            String content = URLDecoder.decode(data, "UTF-8");
            PushMsgUtils.sendPushMessage(context, content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Timber.d("xiaomi push register result %s", miPushCommandMessage.toString());
        List<String> cmdArg = miPushCommandMessage.getCommandArguments();
        // The result code is not read; the first argument is used whatever the outcome. Arguments
        // ["abc"] give "abc"; an empty or null list gives null, and that null is still passed to
        // setPushToken.
        String regId = (cmdArg != null && cmdArg.size() > 0) ? cmdArg.get(0) : null;
        NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (application != null) {
            application.setPushToken(regId);
        }
    }
}
