/*
 * Adapts Firebase Cloud Messaging to PushClient. register turns Firebase auto-init on. unregister
 * deletes the instance ID on a background task and then turns auto-init off. The token itself is
 * never read here; it comes in through FCMMessagingService.onNewToken.
 */
package com.wellelio.nutapp.push.client;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellelio.nutapp.push.PushClient;

import java.io.IOException;

public class FCMClient extends PushClient {
    @Override
    public void register(Context context) {
        enableAutoInit(context);
    }

    @Override
    public void unregister(Context context) {
        deleteInstanceId();
    }

    public final void deleteInstanceId() {
        // Deleting the instance ID does blocking I/O, so it runs in doInBackground. A new task
        // object is made per call because an AsyncTask can execute only once.
        new DeleteInstanceTask().execute();
    }

    public static class DeleteInstanceTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, even when deletion threw and
            // was only printed, so auto-init always ends up off.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        }
    }

    public final void enableAutoInit(Context context) {
        // context is only null-checked and never used; a null context skips enabling, and any
        // Firebase exception is caught and printed.
        if (context != null) {
            try {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                FirebaseInstanceId.getInstance().getInstanceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getType() {
        return "3";
    }
}
