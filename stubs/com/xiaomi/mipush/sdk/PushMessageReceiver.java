/*
 * Stand-in for com.xiaomi.mipush.sdk.PushMessageReceiver (Xiaomi's push SDK is not served by any
 * registry): the app's receiver gets ACTION_RECEIVE_MESSAGE broadcasts (manifest entry with that
 * action) and this base class turns them into the callbacks: a command result (register) or a
 * pass-through message whose content is in EXTRA_CONTENT.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "mipush_type";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_ARGUMENTS = "mipush_arguments";
    public static final String EXTRA_CONTENT = "mipush_content";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_PASS_THROUGH = "pass_through";

    static void deliver(Context context, String type, String command, ArrayList<String> arguments) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putStringArrayListExtra(EXTRA_ARGUMENTS, arguments);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        if (TYPE_COMMAND.equals(intent.getStringExtra(EXTRA_TYPE))) {
            MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                    intent.getStringArrayListExtra(EXTRA_ARGUMENTS));
            // Only the register command reaches a callback here. Xiaomi's receiver also reports
            // every command result through onCommandResult, which this stub lacks.
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
        } else if (TYPE_PASS_THROUGH.equals(intent.getStringExtra(EXTRA_TYPE))) {
            onReceivePassThroughMessage(context,
                    new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT), new HashMap<String, String>()));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    /**
     * onReceive here never calls this or onNotificationMessageClicked, unlike Xiaomi's receiver,
     * which calls them when a notification arrives or is tapped.
     */
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
