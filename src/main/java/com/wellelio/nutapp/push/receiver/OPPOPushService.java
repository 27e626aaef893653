/*
 * Receives OPPO data messages and passes their content string unchanged to PushMsgUtils, with this
 * service as the context.
 */
package com.wellelio.nutapp.push.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.wellelio.nutapp.push.PushMsgUtils;

import timber.log.Timber;

public class OPPOPushService extends DataMessageCallbackService {
    private void notificationMessageHandler(Context context, DataMessage message) {
        try {
            Timber.i("oppo push received appMessage %s", message.getContent());
            PushMsgUtils.sendPushMessage(this, message.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        // The base class handles the message first. A null message or empty content is then
        // dropped, so PushMsgUtils never gets an empty string from here.
        super.processMessage(context, dataMessage);
        if (dataMessage != null && !TextUtils.isEmpty(dataMessage.getContent())) {
            String content = dataMessage.getContent();
            Timber.i("oppo push received DataMessage %s", content);
            PushMsgUtils.sendPushMessage(this, content);
        }
    }
}
